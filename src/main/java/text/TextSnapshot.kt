package text

import android.widget.EditText
import java.util.WeakHashMap

/**
 * The last text each field held before an edit, kept while the field lives.
 */
object TextSnapshot {
    private val snapshots = WeakHashMap<EditText, String>()

    fun save(editText: EditText, text: CharSequence?) {
        snapshots[editText] = text?.toString().orEmpty()
    }

    fun get(editText: EditText): String? = snapshots[editText]
}
