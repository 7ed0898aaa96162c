// Stand-in for com.fenriro.sdk.types.Touch of the native face-AR SDK: one touch point of an effect.
package com.fenriro.sdk.types

data class Touch(val x: Float, val y: Float, val id: Long)
