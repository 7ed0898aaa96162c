/*
 * Request modes passed to the picker through MediaPickerContract.createArgs.
 */
package app.media2

enum class MediaRequestMode {
    NORMAL, FEATURE_BACKGROUND, ADD_TO_TRIMMER;
}
