/*
 * Holds one page of a show's episodes and the address of the next page. To cross a Parcel, the
 * whole object is written as a single JSON string with Gson and rebuilt from that string, so only
 * what Gson serializes survives the trip.
 */
package dk.jp.android.features.mediaPlayer.podcast.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/** One page of a show's episodes from the Spreaker API; it travels in a Parcel as its JSON. */
class SpreakerShowEpisodes(val response: Response? = null) : Parcelable {

    class Response(
        val items: List<SpreakerEpisode>? = null,
        @SerializedName("next_url") val nextUrl: String? = null,
    )

    /**
     * Never null: a missing response or item list reads as an empty list.
     */
    val episodes: List<SpreakerEpisode>
        get() = response?.items.orEmpty()

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(Gson().toJson(this))
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SpreakerShowEpisodes> {
            // A null string in the parcel makes Gson return null, which falls back to an empty
            // object.
            override fun createFromParcel(source: Parcel): SpreakerShowEpisodes =
                Gson().fromJson(source.readString(), SpreakerShowEpisodes::class.java) ?: SpreakerShowEpisodes()

            override fun newArray(size: Int) = arrayOfNulls<SpreakerShowEpisodes>(size)
        }
    }
}
