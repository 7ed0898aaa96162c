// Stand-in for the result type of the native face-AR SDK's EffectPlayer.processImage: the
// processed image's bytes.
package com.fenriro.sdk.types

import java.nio.ByteBuffer

class Data(val data: ByteBuffer)
