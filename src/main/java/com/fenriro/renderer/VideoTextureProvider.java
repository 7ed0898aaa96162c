/*
 * Keeps a process-wide registry, keyed by GL texture id, of SurfaceTexture and Surface pairs that
 * a video producer draws into. createSurfaceTexture makes each holder the listener for its own
 * texture. onFrameAvailable only marks a frame as pending, and update or updateAll later latch it
 * into the texture with updateTexImage, after which the holder reports a ready frame.
 * removeSurfaceTexture releases both objects and drops the entry.
 */
package com.fenriro.renderer;

import android.graphics.SurfaceTexture;
import android.util.SparseArray;
import android.view.Surface;

import androidx.annotation.Keep;

@Keep
public class VideoTextureProvider {

    /**
     * Static, so all texture ids share one map for the life of the process, and an entry stays
     * until removeSurfaceTexture is called for its id.
     */
    private static SparseArray<TextureHolder> currentTextures = new SparseArray<>();

    /**
     * True only when every registered holder has latched at least one frame; with nothing
     * registered the loop never runs and the result is true.
     */
    public static boolean checkValidAll() {
        int texCount = currentTextures.size();
        boolean res = true;
        for(int i = 0; i < texCount; i++) {
            int key = currentTextures.keyAt(i);
            res &= currentTextures.get(key).isTextureUpdated();
        }

        return res;
    }

    public static Surface createSurfaceTexture(int textureId) {
        TextureHolder holder = new TextureHolder();
        holder.surfaceTexture = new SurfaceTexture(textureId);
        holder.surface = new Surface(holder.surfaceTexture);
        holder.surfaceTexture.setOnFrameAvailableListener(holder);
        currentTextures.append(textureId, holder);
        return holder.surface;
    }

    public static boolean isReadyOnGPU(int textureId) {
        TextureHolder holder = currentTextures.get(textureId);
        if (holder == null) return false;
        return holder.hasFrame();
    }

    public static void removeSurfaceTexture(int textureId) {
        TextureHolder holder = currentTextures.get(textureId);
        if (holder != null) {
            holder.surface.release();
            holder.surfaceTexture.release();
            currentTextures.remove(textureId);
        }
    }

    public static void update(int textureId) {
        TextureHolder holder = currentTextures.get(textureId);
        if(holder != null) {
            holder.updateTexture();
        }
    }

    public static void updateAll() {
        int texCount = currentTextures.size();
        for (int i = 0; i < texCount; i++) {
            int key = currentTextures.keyAt(i);
            TextureHolder holder = currentTextures.get(key);
            holder.updateTexture();
        }
    }

    private static class TextureHolder implements SurfaceTexture.OnFrameAvailableListener {
        SurfaceTexture surfaceTexture;
        Surface surface;
        private boolean frameReady = false;
        private boolean pendingUpdate = false;

        public void updateTexture() {
            synchronized (this) {
                // Skips updateTexImage when no new frame has arrived, so calling this on every
                // draw is cheap. updateTexImage must run on the thread whose GL context owns the
                // texture, while onFrameAvailable may arrive on another thread, so both sides take
                // this lock.
                if(pendingUpdate) {
                    surfaceTexture.updateTexImage();
                    pendingUpdate = false;
                    frameReady = true;
                }
            }
        }

        /**
         * Also counts a frame that has arrived but is not yet latched, so isReadyOnGPU can be true
         * before the first update; isTextureUpdated counts only latched frames.
         */
        public boolean hasFrame() {
            synchronized (this) {
                return frameReady || pendingUpdate;
            }
        }

        public boolean isTextureUpdated() {
            synchronized (this) {
                return frameReady;
            }
        }

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            synchronized (this) {
                pendingUpdate = true;
            }
        }
    }
}
