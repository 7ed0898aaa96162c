package com.fenriro.sdk.core.effects;

import android.net.Uri;

/**
 * For effect with Uri
 */
public interface UriEffect extends RenderableEffect {

    /**
     * The Uri of the effect resource.
     */
    Uri getUri();
}
