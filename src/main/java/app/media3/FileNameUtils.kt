package app.media3

fun String.getFileNameWithoutExtension(): String {
    // For "effects/mask.zip" or "http://host/effects/mask.zip" this gives "mask". With no slash, it starts at index 0. A name with
    // no dot throws.
    return substring(lastIndexOf("/") + 1, lastIndexOf("."))
}
