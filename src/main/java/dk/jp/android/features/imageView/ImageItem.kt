/*
 * Holds an image's thumbnail address, full-size address and caption, and flattens them into a
 * Parcel and back so an item can travel in a Bundle. Writing and reading use the same fixed field
 * order.
 */
package dk.jp.android.features.imageView

import android.os.Parcel
import android.os.Parcelable

class ImageItem(var thumbnailUrl: String?,
                var imageUrl: String?,
                var caption: String?) : Parcelable {

    /** The address to show: the full-size image, else the thumbnail. */
    val url: String?
        get() = imageUrl ?: thumbnailUrl

    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString()) {
    }

    /**
     * Writes the fields in the order the Parcel constructor reads them; reordering either side
     * would swap values.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(thumbnailUrl)
        parcel.writeString(imageUrl)
        parcel.writeString(caption)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ImageItem> {
        override fun createFromParcel(parcel: Parcel): ImageItem = ImageItem(parcel)

        override fun newArray(size: Int): Array<ImageItem?> = arrayOfNulls(size)
    }
}
