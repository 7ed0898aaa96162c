/*
 * Finds fragments in an activity's support fragment manager, either by a fixed tag and class or by
 * position on the back stack. A null activity yields null instead of failing.
 */
package app.export.draft

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.transitions.VideoTrimmerFragment
import camera.viewmodel.CameraFragment
import com.fenriro.sdk.ve.flow.VideoCreationActivity
import editor.EditorFragment

internal fun VideoCreationActivity?.editorFragment(): EditorFragment? {
    return this?.findFragment(
        tag = "EditorFragment",
        clazz = EditorFragment::class.java
    )
}

fun VideoCreationActivity?.cameraFragment(): CameraFragment? {
    return this?.findFragment(
        tag = "CameraFragment",
        clazz = CameraFragment::class.java
    )
}


fun VideoCreationActivity?.trimmerFragment(): VideoTrimmerFragment? {
    return this?.findFragment(
        tag = "VideoTrimmerFragment",
        clazz = VideoTrimmerFragment::class.java
    )
}

/**
 * Returns null when no fragment has the tag; a fragment of another type makes clazz.cast throw
 * ClassCastException.
 */
fun <T : Fragment> AppCompatActivity.findFragment(tag: String, clazz: Class<T>): T? {
    return supportFragmentManager.findFragmentByTag(tag)?.let { clazz.cast(it) }
}


/**
 * Takes the newest back stack entry and finds the fragment whose tag equals that entry's name; an
 * empty back stack or an unmatched name gives null.
 */
fun AppCompatActivity?.currentFragment(): Fragment? {
    var currentFragmentTag: String? = null
    var currentFragment: Fragment? = null
    this?.run {
        supportFragmentManager?.run {
            if (backStackEntryCount > 0) {
                val entry = getBackStackEntryAt(backStackEntryCount - 1)
                currentFragmentTag = entry.name
                currentFragment = findFragmentByTag(currentFragmentTag)
            }
        }
    }

    return currentFragment
}

/**
 * Same lookup one entry below the top, so it needs at least two entries; with three entries it
 * reads index 1.
 */
fun AppCompatActivity?.previousFragment(): Fragment? {
    var currentFragmentTag: String? = null
    var currentFragment: Fragment? = null
    this?.run {
        supportFragmentManager?.run {
            if (backStackEntryCount > 1) {
                val entry = getBackStackEntryAt(backStackEntryCount - 2)
                currentFragmentTag = entry.name
                currentFragment = findFragmentByTag(currentFragmentTag)
            }
        }
    }

    return currentFragment
}
