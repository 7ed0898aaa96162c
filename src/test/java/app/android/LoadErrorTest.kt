/*
 * Checks TrackValidationResult.toErrorMessage against the app's strings, using a Robolectric
 * application context.
 */
package app.android

import android.content.Context
import app.media.gallery.TrackValidationResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LoadErrorTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun acceptedTrackShowsNoError() {
        // The one accepted result maps to null rather than to a message.
        assertNull(TrackValidationResult.ACCEPTABLE.toErrorMessage(context))
    }

    @Test
    fun eachRejectionReasonShowsItsOwnMessage() {
        // The rejection reasons are taken from values(), so any reason added to the enum is
        // checked automatically.
        val rejected = TrackValidationResult.values().filter { it != TrackValidationResult.ACCEPTABLE }
        // The messages stay nullable here. The count below drops nulls and blanks before
        // deduplicating, so one missing message or shared text makes the sizes differ.
        val messages = rejected.map { it.toErrorMessage(context) }

        // These exact English texts come from the default-locale resources that Robolectric loads.
        assertEquals("The file is damaged and cannot be opened", TrackValidationResult.BROKEN_FILE.toErrorMessage(context))
        assertEquals("Files from the network cannot be used", TrackValidationResult.NETWORK_URL.toErrorMessage(context))
        // every rejection has a non-blank message, and no two reasons share one
        assertEquals(rejected.size, messages.filterNotNull().filter { it.isNotBlank() }.toSet().size)
    }
}
