/*
 * Bundles a texture id, its external and vertical-flip flags, a float matrix and a pixel size into
 * one value. equals and hashCode are overridden as a pair so that instances that compare equal
 * also hash alike.
 */
package app.pip

import java.util.Arrays

data class PictureInPictureDrawData(
        val textureId: Int,
        val isTextureExternal: Boolean,
        val isFlipVertical: Boolean,
        val textureMatrix: FloatArray,
        val width: Int,
        val height: Int
) {

    // The texture matrix is compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PictureInPictureDrawData

        if (textureId != other.textureId) return false
        if (isTextureExternal != other.isTextureExternal) return false
        if (isFlipVertical != other.isFlipVertical) return false
        if (!Arrays.equals(textureMatrix, other.textureMatrix)) return false
        if (width != other.width) return false
        if (height != other.height) return false

        return true
    }

    override fun hashCode(): Int {
        var result = textureId
        result = 31 * result + isTextureExternal.hashCode()
        result = 31 * result + isFlipVertical.hashCode()
        // Arrays.hashCode reads the matrix contents, matching Arrays.equals above; the array's
        // default identity hash would give equal instances different hashes.
        result = 31 * result + Arrays.hashCode(textureMatrix)
        result = 31 * result + width
        result = 31 * result + height
        return result
    }
}
