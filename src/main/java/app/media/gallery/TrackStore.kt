package app.media.gallery

import androidx.lifecycle.LiveData
import com.fenriro.sdk.core.data.TrackData

/**
 * Current music track, where null means none; TrackStoreImpl keeps it in the serialized session.
 */
interface TrackStore {
    /**
     * @return current music track or null
     */
    fun getTrack(): TrackData?

    /**
     * @return livedata holding the current track data or null
     */
    fun getTrackLiveData(): LiveData<TrackData?>

    /**
     * Stores the given track and publishes it to [getTrackLiveData]
     */
    fun setTrack(data: TrackData?)
}
