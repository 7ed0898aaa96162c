/*
 * Single-method callback that receives the EditorData whenever it changes.
 */
package app.effects

import app.editor.EditorData

internal fun interface DataListener {
	fun onDataChanged(data: EditorData)
}
