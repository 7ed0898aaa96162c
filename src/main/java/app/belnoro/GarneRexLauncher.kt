/*
 * Opens the track-browser bottom sheet for a host fragment, following a request-then-launch
 * contract. createRequest only packs the caller's extras into a blank Intent. launch reads them
 * back through TrackPickerContract.parseParams and turns them into GarneRexArgs. A license check
 * runs before anything is shown.
 */
package app.belnoro

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import garnerex.ui.GarneRexFragment
import app.extensions.showToastText
import app.license.FenriroLicenseManager as LicenseManager
import app.ui.ActiveTrackObserver
import app.media2.TrackPickerContract
import app.resources.R
import app.ui.UiRequestContract
import com.fenriro.sdk.garnerex.ui.GarneRexArgs
import com.fenriro.sdk.core.data.TrackData
import java.lang.ref.WeakReference

class GarneRexLauncher : UiRequestContract<TrackData, Fragment> {

    override fun createRequest(context: Context, extras: Bundle): UiRequestContract.RequestResult<TrackData> {
        val intent = Intent().also {
            it.putExtras(extras)
        }
        return UiRequestContract.RequestResult.RequestUi(intent)
    }

    override fun launch(
        hostComponent: WeakReference<Fragment>,
        intent: Intent,
        block: (TrackData) -> Unit
    ) {
        // Without the license flag, the user gets a toast if the host is still alive and attached
        // to a context, and launch returns without showing the sheet.
        if (!LicenseManager.licenseInfo.supportsGarneRex) {
            hostComponent.get()?.context?.let { context ->
                context.showToastText(context.getString(R.string.not_supported_audio_browser))
            }
            return
        }
        // Nothing is shown when the intent has no extras or the weak host reference has been
        // cleared; showing through childFragmentManager ties the sheet to the host fragment.
        intent.extras?.let { extras ->
            TrackPickerContract.parseParams(extras).let { trackPickerArgs ->
                hostComponent.get()?.let { host ->
                    val bottomSheet = GarneRexFragment.newInstance(
                        GarneRexArgs(
                            observeActiveAudioTrack = host is ActiveTrackObserver,
                            lastTrack = trackPickerArgs.lastProvidedTrackData,
                            trackType = trackPickerArgs.type,
                            minTrackDurationMs = trackPickerArgs.minDuration
                        )
                    )
                    // observeActiveAudioTrack is on only when the host is an ActiveTrackObserver.
                    bottomSheet.show(host.childFragmentManager, "GarneRexBottomSheet")
                }
            }
        }
    }
}
