/*
 * Describes a zoom effect by a flip flag and a mode, and builds a ZoomEffect renderer for a given
 * size on request. Each instance gets its own random UUID, but getCacheKey joins class name, mode
 * and flip flag, so descriptors with equal settings share a key. The params provider always
 * supplies null.
 */
package app.effects.zoom;

import android.util.Size;

import com.fenriro.sdk.core.effects.EffectRenderer;
import com.fenriro.sdk.core.effects.RenderParamsProvider;
import com.fenriro.sdk.core.effects.RenderableEffect;

import java.nio.FloatBuffer;
import java.util.UUID;

public class EffectDescriptor implements RenderableEffect {

	private final UUID uuid = UUID.randomUUID();
	private final boolean flipped;
	private final int mode;

	public EffectDescriptor(boolean isFlipped, int mode) {
		this.flipped = isFlipped;
		this.mode = mode;
	}

	@Override
	public EffectRenderer createEffectRenderer(Size renderSize) {
		return new ZoomEffect(flipped, mode, renderSize);
	}

	@Override
	public UUID getUuid() {
		return uuid;
	}

	@Override
	public RenderParamsProvider getRenderParamsProvider() {
		return () -> createEmptyParams();
	}

	private static FloatBuffer createEmptyParams() {
		return null;
	}

	@Override
	public String getCacheKey() {
		return this.getClass().getName() + mode + flipped;
	}

	@Override
	public int getType() {
		return 1;
	}
}
