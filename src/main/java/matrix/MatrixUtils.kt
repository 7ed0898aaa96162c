package matrix

import android.opengl.Matrix

object MatrixUtils {

    /** A new 4x4 identity matrix in the column-major layout of android.opengl.Matrix. */
    @JvmStatic
    fun identity(): FloatArray = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
}
