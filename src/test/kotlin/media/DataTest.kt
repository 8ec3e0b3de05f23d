/*
 * Checks that PrivateFrame and UrlFrame survive a write to and a read from a Parcel and compare by
 * contents, and that ByteData.copyOf keeps its own copy and prints as hex.
 */
package media

import android.os.Parcel
import android.os.Parcelable

import app.bytes.ByteData

import media.id3.PrivateFrame
import media.id3.UrlFrame

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The ID3 frames and ByteData: copies, equality and the forms they travel in. */
@RunWith(RobolectricTestRunner::class)
class DataTest {
    private fun <T : Parcelable> roundTrip(value: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        // Rewinds to the start, so the creator reads what the write just put there; without this,
        // the read starts past the written data.
        parcel.setDataPosition(0)
        // The parcel is recycled only after the frame is built, because the creator reads from it.
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun framesComeBackFromAParcelAndCompareByContents() {
        val priv = PrivateFrame("owner", byteArrayOf(1, 2))
        val url = UrlFrame("WXXX", "home", "http://example.org")
        assertEquals(priv, roundTrip(priv, PrivateFrame.CREATOR))
        assertEquals(url, roundTrip(url, UrlFrame.CREATOR))

        val same = PrivateFrame("owner", byteArrayOf(1, 2))
        assertEquals(priv, same)
        assertEquals(priv.hashCode(), same.hashCode())
        assertNotEquals(priv, PrivateFrame("owner", byteArrayOf(1, 3)))
        assertEquals(UrlFrame("WXXX", "home", "http://example.org").hashCode(), url.hashCode())
        assertNotEquals(url, UrlFrame("WOAR", "home", "http://example.org"))
    }

    @Test
    fun byteDataKeepsItsOwnCopyAndShowsHex() {
        val source = byteArrayOf(10, -1)
        val bytes = ByteData.copyOf(source)
        // After the source is changed, bytes still equals a fresh copy of 10, -1, so copyOf took
        // its own array.
        source[0] = 0
        assertEquals(ByteData.copyOf(byteArrayOf(10, -1)), bytes)
        assertEquals(ByteData.copyOf(byteArrayOf(10, -1)).hashCode(), bytes.hashCode())
        assertNotEquals(ByteData.copyOf(byteArrayOf(10)), bytes)
        // 10 and -1 print as 0a and ff, two lowercase hex digits per byte.
        assertEquals("Bytes(0aff)", bytes.toString())
    }
}
