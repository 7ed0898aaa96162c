package app.extensions

import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.ui.AlertDialogFragment

inline fun FragmentManager.addFragment(
    fragment: Fragment,
    tag: String,
    @IdRes containerId: Int,
    addToBackStack: Boolean
) {
    p().apply {
        b(containerId, fragment, tag)
        // tag is passed to f only when addToBackStack is true.
        if (addToBackStack) {
            f(tag)
        }
    }.h()
}

inline fun FragmentManager.removeAllFragments() {
   p().apply {
      x0().forEach {fragment->
        p(fragment)
     }
   }.j()
}

inline fun FragmentManager.replaceFragment(
    fragment: Fragment,
    tag: String,
    @IdRes containerId: Int,
    addToBackStack: Boolean = false,
    allowStateLoss: Boolean = false
) {
    p().apply {
        r(containerId, fragment, tag)
        v(true)
        if (addToBackStack) {
            f(tag)
        }
    }.apply {
        // allowStateLoss picks i() over h(). The default false uses h(), the same call addFragment
        // ends with.
        if (allowStateLoss) i() else h()
    }
}

fun FragmentManager.showInfoDialog(msg: String, btnTitle: String, cancelable: Boolean = true, onBtnClick: () -> Unit, onBack: () -> Unit = {}) {
    AlertDialogFragment().apply {
        setMessage(msg)
        setButtonText(btnTitle)
        setOnConfirm(onBtnClick)
        setOnCancel(onBack)
        setCancelableOnTouchOutside(cancelable)
    }.run {
        // Every call passes the same fixed tag, so all info dialogs share it.
        U2(this@showInfoDialog, "InfoAlertDialogFragment")
    }
}
