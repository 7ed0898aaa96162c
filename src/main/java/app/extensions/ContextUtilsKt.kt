/*
 * Helpers that read dimensions and ints or floats from themes and styles, show toasts anchored to
 * the top, show snackbars, and check sets of runtime permissions. Style lookups first turn a theme
 * attribute into a style resource id. Each TypedArray is recycled before its value is returned.
 * All toasts share one module-level weak reference, so a new toast cancels the one before it.
 */
package app.extensions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.annotation.AttrRes
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import androidx.annotation.StyleableRes
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import app.ui.DimenRes
import com.google.android.material.snackbar.Snackbar
import java.lang.ref.WeakReference

/**
 * Resolves the attribute through the current theme and follows references; if the theme does not
 * define it, resourceId stays 0.
 */
fun Context.getResourceIdFromAttr(
    @AttrRes attr: Int
): Int {
    val typedValue = TypedValue()
    theme.resolveAttribute(attr, typedValue, true)
    return typedValue.resourceId
}

fun Context.getDimenFromStyleAttr(
    @StyleableRes styleResAttr: Int,
    @AttrRes dimenAttr: Int,
    defValue: Int
): Int {
    // Works in two steps: the theme attribute gives a style id, then the dimension attribute is
    // read from that style, falling back to defValue.
    return getDimenFromStyle(getResourceIdFromAttr(styleResAttr), dimenAttr, defValue)
}

fun Context.getDimenFromStyle(@StyleRes style: Int, @AttrRes attr: Int, defValue: Int): Int {
    val typedValue = TypedValue()
    ContextThemeWrapper(this, style).theme.resolveAttribute(attr, typedValue, true)
    // Index 0 is the only attribute in the one-element array, and the TypedArray is recycled
    // before the return from inside run.
    obtainStyledAttributes(style, intArrayOf(attr)).run {
        val dimen = getDimensionPixelSize(0, defValue)
        recycle()
        return dimen
    }
}

fun Context.getFloatFromAttr(@AttrRes attribute: Int, defValue: Float): Float {
    var value: Float
    obtainStyledAttributes(intArrayOf(attribute)).run {
        value = getFloat(0, defValue)
        recycle()
    }
    return value
}

fun Context.getIntFromAttr(@AttrRes attribute: Int, defValue: Int): Int {
    var value: Int
    obtainStyledAttributes(intArrayOf(attribute)).run {
        value = getInt(0, defValue)
        recycle()
    }
    return value
}
fun Context.getIntFromStyleAttr(@StyleableRes styleResAttr: Int, @AttrRes intAttr: Int, defValue: Int): Int {
    val style = getResourceIdFromAttr(styleResAttr)
    val ctx = ContextThemeWrapper(this, style)
    return ctx.getIntFromAttr(intAttr, defValue)
}
val Context.layoutInflater: LayoutInflater
    get() = LayoutInflater.from(this)

private var currentToast: WeakReference<Toast>? = null
fun Context.showToastRes(@StringRes textResId: Int, topOffsetPx: Int = 0) {
    getString(textResId).apply {
        showToastText(this, topOffsetPx)
    }
}

fun Context.showToastText(text: String, topOffsetPx: Int = 0) {
    makeToast(text = text, topOffsetPx = topOffsetPx).apply {
        // Cancelling the previous toast first means rapid calls replace the message instead of
        // queueing toasts.
        currentToast?.get()?.cancel()
        currentToast = WeakReference(this)
        show()
    }
}

private fun Context.makeToast(text: String, topOffsetPx: Int): Toast {
    // Offset from the top edge: a margin dimension of 48 px plus a topOffsetPx of 16 puts the
    // toast 64 px down.
    val topMargin = resources.getDimensionPixelSize(DimenRes.toastTopMargin) + topOffsetPx
    return Toast.makeText(this, text, Toast.LENGTH_SHORT).apply {
        setGravity(Gravity.TOP, 0, topMargin)
    }
}

fun View.showSnackbarRes(@StringRes textRes: Int, duration: Int = Snackbar.LENGTH_SHORT) {
    Snackbar.make(this, textRes, duration).apply {
        show()
    }
}

fun View.showSnackbarText(text: CharSequence, duration: Int = Snackbar.LENGTH_SHORT) {
    Snackbar.make(this, text, duration).apply {
        show()
    }
}



/**
 * Returns true if every one of the given permissions is granted.
 */
fun Context.hasPermissions(permissions: Array<String>): Boolean {
    // Maps each permission to granted or not and returns true only when none is false, so an empty
    // array yields true.
    return permissions.map {
        ContextCompat.checkSelfPermission(
            this,
            it
        ) == PackageManager.PERMISSION_GRANTED
    }.let { it.contains(false) }.not()
}

fun Activity.shouldShowRationale(permissions: Array<String>): Boolean {
    return permissions.map { permission ->
        permission.let { shouldShowRequestPermissionRationale(it) }
    }.contains(true)
}

/**
 * Built once, when the top-level values are initialised. API 33 and above get images and video,
 * older versions get external storage, and API 29 and above also get media location, so API 33
 * yields three entries, API 30 two and API 28 one.
 */
val storagePermissions: Array<String> = buildList {
    when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
            add(Manifest.permission.READ_MEDIA_IMAGES)
            add(Manifest.permission.READ_MEDIA_VIDEO)
        }
        else -> {
            add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
        add(Manifest.permission.ACCESS_MEDIA_LOCATION)
    }
}.toTypedArray()

// when camera is in use we need the following permissions
val cameraAndAudioPermissions: Array<String> =
    arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
