/*
 * Helpers that add, replace or clear fragments, each in a single transaction, and show an info
 * dialog. Adding and replacing commit asynchronously, while clearing commits at once. The tag both
 * names the fragment and, when requested, names its back-stack entry.
 */
package app.extensions

import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.ui.AlertDialogFragment

inline fun FragmentManager.addFragment(
    fragment: Fragment,
    tag: String,
    @IdRes containerViewId: Int,
    addToBackStack: Boolean
) {
    beginTransaction().apply {
        add(containerViewId, fragment, tag)
        // tag is passed to addToBackStack only when addToBackStack is true.
        if (addToBackStack) {
            addToBackStack(tag)
        }
    }.commit()
}

inline fun FragmentManager.removeAllFragments() {
   // commitNow applies the removals before returning, so the listed fragments are gone when this
   // call ends.
   beginTransaction().apply {
      fragments.forEach {fragment->
        remove(fragment)
     }
   }.commitNow()
}

inline fun FragmentManager.replaceFragment(
    fragment: Fragment,
    tag: String,
    @IdRes containerViewId: Int,
    addToBackStack: Boolean = false,
    allowStateLoss: Boolean = false
) {
    beginTransaction().apply {
        replace(containerViewId, fragment, tag)
        // Lets the manager reorder and optimise the operations of the transaction.
        setReorderingAllowed(true)
        if (addToBackStack) {
            addToBackStack(tag)
        }
    }.apply {
        // allowStateLoss picks commitAllowingStateLoss() over commit(). The default false uses
        // commit(), the same call addFragment ends with.
        if (allowStateLoss) commitAllowingStateLoss() else commit()
    }
}

/**
 * The dialog is shown under the fixed tag InfoAlertDialogFragment, and onNegative defaults to
 * doing nothing.
 */
fun FragmentManager.showInfoDialog(msg: String, btnTitle: String, cancelable: Boolean = true, onPositive: () -> Unit, onNegative: () -> Unit = {}) {
    AlertDialogFragment().apply {
        setMessage(msg)
        setButtonText(btnTitle)
        setOnConfirm(onPositive)
        setOnCancel(onNegative)
        setCancelableOnTouchOutside(cancelable)
    }.run {
        show(this@showInfoDialog, "InfoAlertDialogFragment")
    }
}
