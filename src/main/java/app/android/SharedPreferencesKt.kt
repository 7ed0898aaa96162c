/*
 * Reads and writes a preference through the typed getter or setter picked by the value's runtime
 * type. Only Boolean, Int, Long, Float and String are handled; any other type throws
 * IllegalArgumentException.
 */
package app.android

import android.content.SharedPreferences

fun <T> SharedPreferences.getPreference(key: String, defaultValue: T): T {
    return when (defaultValue) {
        is Boolean -> getBoolean(key, defaultValue)
        is Int -> getInt(key, defaultValue)
        is Long -> getLong(key, defaultValue)
        is Float -> getFloat(key, defaultValue)
        is String -> getString(key, defaultValue) ?: defaultValue
        else -> throw IllegalArgumentException("Not supported type")
    } as T
}

fun <T> SharedPreferences.putPreference(key: String, value: T) {
    val editor = edit()
    // A null value matches no branch and throws.
    when (value) {
        is Boolean -> editor.putBoolean(key, value)
        is Int -> editor.putInt(key, value)
        is Long -> editor.putLong(key, value)
        is Float -> editor.putFloat(key, value)
        is String -> editor.putString(key, value)
        else -> throw IllegalArgumentException("Not supported type")
    }
    // apply saves in the background.
    editor.apply()
}
