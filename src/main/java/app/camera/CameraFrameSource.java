/*
 * Presents one fixed GL texture as a picture-in-picture source that is always ready and has no
 * audio. Its draw data is built once and returned for every timestamp. All lifecycle methods do
 * nothing, so the texture's owner must manage it.
 */
package app.camera;

import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.audio.encode.AudioSource;
import app.audio.encode.BufferSink;
import gl.GlUtils;
import app.pip.PictureInPictureDrawData;
import app.pip.PictureInPictureSource;
import app.pip.PictureInPictureSourceParams;
import app.pip2.PipParamType;

import java.util.List;

public class CameraFrameSource implements PictureInPictureSource {
    /**
     * Built in the constructor with an identity texture matrix and the given size. Changing the
     * texture or the size needs a new instance.
     */
    private final PictureInPictureDrawData frame;

    public CameraFrameSource(int textureId, Size size) {
        frame = new PictureInPictureDrawData(textureId, false, true, GlUtils.identityMatrix(), size.getWidth(), size.getHeight());
    }

    @Override
    public boolean isReady() {
        // Always true because the texture exists from construction, so PreviewRenderer.isReady
        // never waits on this source.
        return true;
    }

    @NonNull
    @Override
    public PictureInPictureDrawData getDrawData(long timeUs) {
        return frame;
    }

    @Override
    public void start(@Nullable BufferSink bufferSink, long presentationTimeUs) {
    }

    @Override
    public void onFrameRendered() {
    }

    @Override
    public void seekTo(long timeUs) {
    }

    @Override
    public void stop() {
    }

    @Nullable
    @Override
    public AudioSource getAudioSource() {
        // No audio. PreviewRenderer.collectSurfaces skips null results, so this source adds
        // nothing to the recording's audio list.
        return null;
    }

    @NonNull
    @Override
    public PipParamType getType() {
        // The CAMERA type lets PreviewRenderer.findHolder match this source to camera layout
        // entries, and it is the source drawn when the layout is DEFAULT.
        return PipParamType.CAMERA;
    }

    @Override
    public void init() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void release() {
    }

    @Override
    public void setParams(@NonNull List<PictureInPictureSourceParams> params) {
    }
}
