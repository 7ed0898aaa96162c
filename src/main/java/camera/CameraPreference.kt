/*
 * Persists the last used camera facing as one boolean in a private shared preferences file.
 */
package camera

import android.content.Context
import app.android.getPreference
import app.android.putPreference

class CameraPreference(context: Context) {

    companion object {
        private const val PREFERENCE_NAME = "CAMERA_PREFERENCE"
        private const val PREFERENCE_FACING = "PREFERENCE_FACING"
    }

    private val preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)

    /**
     * defValue is handed to the helper as the default for when nothing is stored; true means
     * front.
     */
    fun isFrontFacing(defValue: Boolean) = preferences.getPreference(PREFERENCE_FACING, defValue)

    fun setFrontFacing(value: Boolean) = preferences.putPreference(PREFERENCE_FACING, value)
}
