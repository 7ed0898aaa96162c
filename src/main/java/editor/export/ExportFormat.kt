/*
 * Names the two layouts an export can take, either a ZIP archive or a folder.
 */
package editor.export

enum class ExportFormat {
    ZIP,
    FOLDER
}
