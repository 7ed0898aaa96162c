/*
 * Finds fragments by tag with a typed cast and pops the back stack down through a named entry. A
 * missing tag gives null, and a fragment of another class makes the cast throw ClassCastException.
 */
package app.ui.util

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import editor.EditorFragment

fun <T : Fragment> FragmentManager.findFragment(tag: String, tClass: Class<T>): T? {
    return findFragmentByTag(tag)?.let { tClass.cast(it) }
}

internal fun FragmentManager.findEditorFragment(): EditorFragment? {
    return findFragment("EditorFragment", EditorFragment::class.java)
}

fun FragmentManager.popBackStackByTag(tag: String) =
    popBackStackImmediate(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
