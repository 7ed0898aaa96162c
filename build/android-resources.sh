#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (exec-maven-plugin), from the project root.
# 1. Mirrors src/main/java and stubs/ into target/src-included, less the files on the staged list
#    (build/compile-excludes.txt): both compilers compile that mirror.
# 2. Puts the classes of every AAR dependency into target/classes.
# 3. Links src/main/res with the AARs' resources through Debian's aapt; writes R for the app, for
#    each package in build/r-packages.txt and for the libraries, compiles them into target/classes,
#    and tells Robolectric where the resource apk is.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
t=$root/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

# --- 1. source mirror -------------------------------------------------------------------------
rm -rf "$t/src-included"
mkdir -p "$t/src-included"
cp -rs "$root/src/main/java/." "$t/src-included/"
[ -d "$root/stubs" ] && cp -rs "$root/stubs/." "$t/src-included/"
while IFS= read -r line || [ -n "$line" ]; do
  entry=${line%%#*}
  entry=$(echo "$entry" | sed 's/[[:space:]]*$//')
  [ -z "$entry" ] && continue
  if [ -e "$t/src-included/$entry" ] || [ -L "$t/src-included/$entry" ]; then
    rm -rf "$t/src-included/${entry%/}"
  else
    echo "compile-excludes: no such file: $entry" >&2
  fi
done < "$root/build/compile-excludes.txt"

# stale project classes from earlier builds would hide missing sources: drop them (R stays)
rm -rf "$t/kotlin-classes"
find "$t/test-classes" -name '*.class' -delete 2>/dev/null || true
(cd "$root/src/main/java" && find . -type d; if [ -d "$root/stubs" ]; then cd "$root/stubs" && find . -type d; fi) | sort -u |
  while IFS= read -r d; do
    if [ -d "$t/classes/$d" ]; then
      find "$t/classes/$d" -maxdepth 1 -name "*.class" ! -name "R.class" ! -name "R\$*.class" -delete
    fi
  done

# --- 2. AAR classes ---------------------------------------------------------------------------
stamp=$t/aar-unpacked/.stamp
aars=$(ls "$t"/aar/main/*.aar "$t"/aar/test/*.aar 2>/dev/null | sort)
sig=$(echo "$aars" | md5sum | cut -d' ' -f1)
if [ ! -f "$stamp" ] || [ "$(cat "$stamp")" != "$sig" ]; then
  rm -rf "$t/aar-unpacked"
  mkdir -p "$t/aar-unpacked"
  for aar in $aars; do
    name=$(basename "$aar" .aar)
    [ -d "$t/aar-unpacked/$name" ] && continue
    dir=$t/aar-unpacked/$name
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -q -o "$jar" -x 'META-INF/*.kotlin_module' -d "$t/classes"
      # keep each library's Kotlin module file (top-level functions) under its own name
      for km in $(unzip -Z1 "$jar" 'META-INF/*.kotlin_module' 2>/dev/null); do
        mkdir -p "$t/classes/META-INF"
        unzip -p "$jar" "$km" > "$t/classes/META-INF/$name-$(basename "$km")"
      done
    done
    # aapt 1 can't read some aapt2-era resource forms
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -pi -e \
        's{<id name="([^"]*)"\s*/>}{<item type="id" name="$1"/>}g; s{<attr format="[^"]*" name="(android:[^"]*)"}{<attr name="$1"}g; s{<attr name="(android:[^"]*)" format="[^"]*"}{<attr name="$1"}g'
      find "$dir/res" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r perl -pi -e 's{"\@id/}{"\@+id/}g'
    fi
  done
  echo "$sig" > "$stamp"
fi

# --- parcelize compiler plugin, un-shaded for kotlin-maven-plugin 1.9 ---------------------------
kp=$t/kotlin-plugins
if [ ! -f "$kp/kotlin-parcelize-compiler.jar" ]; then
  cp_asm="$kp/asm.jar:$kp/asm-commons.jar:$kp/asm-tree.jar"
  java -cp "$cp_asm" "$root/build/UnshadeKotlinPlugin.java" \
    "$kp/kotlin-parcelize-compiler-shaded.jar" "$kp/kotlin-parcelize-compiler.jar"
fi

# --- 3. resources -----------------------------------------------------------------------------
res_args=(-S "$root/src/main/res")
packages=()
for dir in "$t"/aar-unpacked/*/; do
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -f "$dir/AndroidManifest.xml" ]; then
    pkg=$(perl -ne 'print $1 if /package="([^"]+)"/' "$dir/AndroidManifest.xml")
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
while IFS= read -r p; do [ -n "$p" ] && packages+=("$p"); done < "$root/build/r-packages.txt"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
mkdir -p "$t/assets"
assets=$root/src/main/assets
[ -d "$assets" ] || assets=$t/assets

rm -rf "$t/r-new" && mkdir -p "$t/r-new"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$assets" \
  -I "$framework" -J "$t/r-new" --custom-package app --extra-packages "$extra" \
  -F "$t/resources.ap_"

# compile R only when it changed
newsum=$(find "$t/r-new" -name R.java | sort | xargs cat | md5sum | cut -d' ' -f1)
oldsum=$(cat "$t/generated-sources/r/.sum" 2>/dev/null || true)
if [ "$newsum" != "$oldsum" ] || [ ! -f "$t/classes/app/R.class" ]; then
  rm -rf "$t/generated-sources/r" && mv "$t/r-new" "$t/generated-sources/r"
  find "$t/generated-sources/r" -name R.java > "$t/r-sources.txt"
  javac -nowarn --release 8 -J-Xmx2g -d "$t/classes" @"$t/r-sources.txt"
  echo "$newsum" > "$t/generated-sources/r/.sum"
else
  rm -rf "$t/r-new"
fi

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$assets
android_resource_apk=$t/resources.ap_
android_custom_package=app
PROPS

# --- 4. native library stand-ins ------------------------------------------------------------------
# The app loads the SDK's native libraries with System.loadLibrary; their Java sides are stand-ins
# in stubs/, so each library named in build/native-stubs.txt is an empty shared object here
# (target/native, on the tests' java.library.path) for the loader to find.
mkdir -p "$t/native"
while IFS= read -r lib || [ -n "$lib" ]; do
  lib=${lib%%#*}; lib=$(echo "$lib" | tr -d '[:space:]')
  [ -z "$lib" ] && continue
  [ -f "$t/native/lib$lib.so" ] || cc -shared -o "$t/native/lib$lib.so" -x c /dev/null
done < "$root/build/native-stubs.txt"
