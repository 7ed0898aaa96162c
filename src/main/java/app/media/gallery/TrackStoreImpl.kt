/*
 * Keeps the current track in the session serializer and rebuilds TrackData from the stored camera
 * track parameters on each read. Every change is mirrored into LiveData, and the constructor posts
 * the stored track so observers get a value at once.
 */
package app.media.gallery

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.media2.CameraTrackParams
import com.fenriro.sdk.core.data.TrackData

class TrackStoreImpl(
    private val sessionSerializer: SessionSerializer
) : TrackStore {

    private val trackLiveDataImpl = MutableLiveData<TrackData?>()

    init {
        postTrack(getTrack())
    }

    override fun getTrackLiveData(): LiveData<TrackData?> = trackLiveDataImpl
    override fun getTrack(): TrackData? = sessionSerializer.getSession()?.run {
        TrackData(id, title, localUri, artist)
    }

    override fun setTrack(data: TrackData?) {
        val session = sessionSerializer.getSession()
        sessionSerializer.setSession(
            when {
                data == null -> null

                // A matching id keeps the stored params unchanged instead of rebuilding them,
                // while null data clears the session.
                data.id == session?.id -> session
                else -> CameraTrackParams(data.id, data.localUri, data.title, data.artist)
            }
        )
        postTrack(data)
    }

    private fun postTrack(data: TrackData?) {
        // On the main thread the value is set at once, so the LiveData value is current right
        // after the call. Other threads use postValue, which applies the value later on the main
        // thread.
        when (Thread.currentThread().id) {
            Looper.getMainLooper().thread.id -> trackLiveDataImpl.value = data
            else -> trackLiveDataImpl.postValue(data)
        }
    }
}
