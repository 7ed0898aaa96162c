/*
 * Round-trips a Draft whose parent is another Draft through a Parcel. The read copy must equal the
 * written one, including the nested parent and its preview rotation.
 */
package com.fenriro.sdk.core.data

import android.net.Uri
import android.os.Parcel
import com.fenriro.sdk.core.Rotation
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DraftParcelTest {

    @Test
    fun parcelKeepsTheWholeParentChain() {
        val original = Draft(0, 1_000L, Draft.Preview(Uri.parse("file:///drafts/0/preview.png"), Rotation.ROTATION_90),
            File("/drafts/0"), 4_000L, null)
        val copy = Draft(1, 2_000L, Draft.Preview.empty(), File("/drafts/1"), 6_500L, original)

        val parcel = Parcel.obtain()
        try {
            copy.writeToParcel(parcel, 0)
            // Writing leaves the position at the end of the data. Without this rewind the read
            // would start past everything written.
            parcel.setDataPosition(0)
            val read = Draft.CREATOR.createFromParcel(parcel)

            assertEquals(copy, read)
            assertEquals(original, read.parent)
            assertEquals(Rotation.ROTATION_90, read.parent!!.preview.rotation)
        } finally {
            // Returns the parcel to the pool even when an assertion fails.
            parcel.recycle()
        }
    }
}
