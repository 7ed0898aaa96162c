package app.ui.util

import android.content.Context
import android.view.inputmethod.InputMethodManager

/**
 * The system input method service, or null where the context has none.
 */
fun Context.inputMethodManager(): InputMethodManager? =
    getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

object KeyboardUtils {

    @JvmStatic
    fun getInputMethodManager(context: Context): InputMethodManager? = context.inputMethodManager()
}
