/*
 * Exposes the editor's sticker API key and URL as values.
 */
package app.giphy

import app.editor2.EditorConfig

class EditorConfigValue(
    editorConfig: EditorConfig
) {
    val configValue: String = editorConfig.stickersApiKey

    val apiUrl: String = editorConfig.stickersApiUrl
}
