/*
 * Lists the four right-angle frame rotations with their degree values, and can step any rotation
 * forward by a quarter turn.
 */
package com.fenriro.sdk.core

import androidx.annotation.Keep

/**
 * Types of frame rotation in degrees.
 */
@Keep
enum class Rotation(val angle: Int) {

    ROTATION_0(0),
    ROTATION_90(90),
    ROTATION_180(180),
    ROTATION_270(270);

    /**
     * Rotates by 90 degrees
     */
    fun rotate(): Rotation = when (this) {
        ROTATION_0 -> ROTATION_90
        ROTATION_90 -> ROTATION_180
        ROTATION_180 -> ROTATION_270
        // Wraps around, so four calls starting from ROTATION_0 return ROTATION_0 again.
        ROTATION_270 -> ROTATION_0
    }

    companion object
}
