package media;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.media2.ViewMode;

import com.fenriro.sdk.core.Rotation;

/**
 * A media clip as the player, trimmer and export read it: its content, type, rotation and the
 * part of it that is played.
 */
public interface MediaFile {

    long getSourceDurationMs();

    float getSpeed();

    @NonNull
    Uri getContentUri();

    @NonNull
    String getMimeType();

    long getPlayFromMs();

    long getPlayToMs();

    @NonNull
    Rotation getRotation();

    @NonNull
    ViewMode getType();

    /**
     * The file the clip was made from (e.g. the picture of a slideshow clip), if any.
     */
    @Nullable
    Uri getSourceUri();

    void setUri(@NonNull Uri uri);

    boolean isPipApplied();

    void setPlayFromMs(long timeMs);

    void setPlayToMs(long timeMs);

    void setRotation(@NonNull Rotation rotation);
}
