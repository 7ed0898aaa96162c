/*
 * Copies the jar named by the first argument into the second, entry by entry, and runs each .class
 * entry through ASM so that every internal name under org/jetbrains/kotlin/com/intellij/ loses its
 * org/jetbrains/kotlin/ prefix.
 */
import java.io.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/**
 * Rewrites a Kotlin compiler plugin built for kotlin-compiler-embeddable (relocated
 * org.jetbrains.kotlin.com.intellij.*) so that the plain kotlin-compiler that
 * kotlin-maven-plugin 1.9 runs can load it. Usage: UnshadeKotlinPlugin in.jar out.jar
 */
public class UnshadeKotlinPlugin {
    public static void main(String[] args) throws IOException {
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                // For example, org/jetbrains/kotlin/com/intellij/psi/PsiElement becomes
                // com/intellij/psi/PsiElement, and names outside that prefix come back unchanged.
                return name.startsWith("org/jetbrains/kotlin/com/intellij/")
                        ? name.substring("org/jetbrains/kotlin/".length()) : name;
            }
        };
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                if (e.getName().endsWith(".class")) {
                    // Flag 0 recomputes no frames or max sizes, which is enough here because
                    // remapping only renames types and the frames read in are copied across.
                    ClassWriter writer = new ClassWriter(0);
                    new ClassReader(data).accept(new ClassRemapper(writer, remapper), 0);
                    data = writer.toByteArray();
                }
                // The new entry carries only the name, so its size and CRC come from the rewritten
                // bytes rather than from the input entry.
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(data);
                out.closeEntry();
            }
        }
    }
}
