/*
 * Uploads YUV 4:2:0 frames from a codec output buffer into GLES 3 textures sized from the aligned
 * frame size. Planar frames use three single-channel textures (Y, U, V); every other format uses a
 * single-channel luma texture plus a two-channel texture of interleaved chroma. allocateTextures
 * must run first with the same params, because glTexStorage2D storage is immutable and uploadFrame
 * only writes into it; both need a current GL context.
 */
package com.fenriro.sdk.ve.media;

import android.media.MediaCodecInfo;
import android.opengl.GLES30;

import java.nio.ByteBuffer;

import static android.opengl.GLES30.GL_TEXTURE_2D;
import static android.opengl.GLES30.GL_UNPACK_ALIGNMENT;
import static android.opengl.GLES30.GL_UNSIGNED_BYTE;
import static android.opengl.GLES30.glBindTexture;
import static android.opengl.GLES30.glPixelStorei;
import static android.opengl.GLES30.glTexStorage2D;
import static android.opengl.GLES30.glTexSubImage2D;

public class TextureUploader {
    public static void allocateTextures(DecodeParams params, int[] textures) {
        int width = params.getAlignedWidth();
        int height = params.getAlignedHeight();
        // The planar branch needs at least three texture names in the array; the other branch uses
        // two.
        if (params.getColorFormat() == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
            glBindTexture(GL_TEXTURE_2D, textures[0]);
            glTexStorage2D(GL_TEXTURE_2D, 1, GLES30.GL_R8, width, height);
            glBindTexture(GL_TEXTURE_2D, textures[1]);
            glTexStorage2D(GL_TEXTURE_2D, 1, GLES30.GL_R8, width / 2, height / 2);
            glBindTexture(GL_TEXTURE_2D, textures[2]);
            glTexStorage2D(GL_TEXTURE_2D, 1, GLES30.GL_R8, width / 2, height / 2);
            glBindTexture(GL_TEXTURE_2D, 0);
        } else {
            glBindTexture(GL_TEXTURE_2D, textures[0]);
            glTexStorage2D(GL_TEXTURE_2D, 1, GLES30.GL_R8, width, height);
            glBindTexture(GL_TEXTURE_2D, textures[1]);
            glTexStorage2D(GL_TEXTURE_2D, 1, GLES30.GL_RG8, width / 2, height / 2);
            glBindTexture(GL_TEXTURE_2D, 0);
        }

    }

    public static void uploadFrame(DecodeParams params, int[] textures, ByteBuffer buffer) {
        int width = params.getAlignedWidth();
        int height = params.getAlignedHeight();
        // GL reads rows with 4-byte alignment by default, and chroma rows are width / 2 bytes
        // wide; e.g. width 1080 gives 540, a multiple of 4, but 1270 gives 635, so alignment drops
        // to 1 and is set back to 4 afterwards.
        boolean changePacking = width / 2 % 4 != 0;
        if (changePacking) {
            glPixelStorei(GL_UNPACK_ALIGNMENT, 1);
        }
        if (params.getColorFormat() == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
            // The V plane follows the Y plane (width * height) and the U plane (width * height /
            // 4), e.g. 1920x1088 puts U at 2088960 and V at 2611200.
            final int vBlockOffset = width * 5 * height / 4;

            glBindTexture(GL_TEXTURE_2D, textures[0]);
            // position() returns the same buffer with its position moved, and GL reads from there;
            // all offsets assume rows of aligned width and aligned height rows per plane.
            glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, width, height, GLES30.GL_RED, GL_UNSIGNED_BYTE, buffer.position(0));
            glBindTexture(GL_TEXTURE_2D, textures[1]);
            glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, width / 2, height / 2, GLES30.GL_RED, GL_UNSIGNED_BYTE, buffer.position(width * height));
            glBindTexture(GL_TEXTURE_2D, textures[2]);
            glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, width / 2, height / 2, GLES30.GL_RED, GL_UNSIGNED_BYTE, buffer.position(vBlockOffset));
            glBindTexture(GL_TEXTURE_2D, 0);
        } else {
            glBindTexture(GL_TEXTURE_2D, textures[0]);
            glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, width, height, GLES30.GL_RED, GL_UNSIGNED_BYTE, buffer.position(0));
            glBindTexture(GL_TEXTURE_2D, textures[1]);
            // Interleaved U/V pairs fill the two channels of each chroma texel; the buffer is left
            // positioned at the chroma plane.
            glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, width / 2, height / 2, GLES30.GL_RG, GLES30.GL_UNSIGNED_BYTE, buffer.position(width * height));
            glBindTexture(GL_TEXTURE_2D, 0);
        }
        if (changePacking) {
            glPixelStorei(GL_UNPACK_ALIGNMENT, 4);
        }
    }
}
