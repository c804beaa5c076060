/*
 * Describes one video as a record that LitePal can store in a database and that Android can pass
 * between components as a Parcelable. The constructor defaults let every field be omitted.
 * writeToParcel flattens the fields in a fixed order, and ParcelCreator rebuilds a VideoInfo by
 * reading them back in that same order. Any field added or reordered must be changed in both
 * places.
 */
package com.ralvivo.pad.android.download

import android.os.Parcel
import android.os.Parcelable
import org.litepal.crud.LitePalSupport

data class VideoInfo(
        val assetId: String = "",
        val key: String = "",
        val posterUrl: String = "",
        val seasonId: String = "",
        val contentId: String = "",
        var drmLicenseUrl: String = "",
        var drmKey: String = "",
        val videoName: String = "",
        var episodeName: String? = "",
        val playUrl: String = "",
        val aesCookie: String = "",
        var encryptionType: String = "",
        var parentId: String? = "",
        var qualityName: String? = "",
        var playTracks: String? = "",
        var playSort: String? = "",
        var elementInfo: String = "",
        var percent: Float = 0f,
        var playProgress: Long = 0,
        var id: Long = 0,
        var state: Int = 4
) : LitePalSupport(), Parcelable {

    /**
     * Returning 0 marks that the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order matches the constructor's parameter order, because createFromParcel passes
     * each value straight in by position.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(assetId)
        out.writeString(key)
        out.writeString(posterUrl)
        out.writeString(seasonId)
        out.writeString(contentId)
        out.writeString(drmLicenseUrl)
        out.writeString(drmKey)
        out.writeString(videoName)
        out.writeString(episodeName)
        out.writeString(playUrl)
        out.writeString(aesCookie)
        out.writeString(encryptionType)
        out.writeString(parentId)
        out.writeString(qualityName)
        out.writeString(playTracks)
        out.writeString(playSort)
        out.writeString(elementInfo)
        // The 17 strings are followed by a float, two longs and an int, and the reader must
        // consume them with the matching typed reads.
        out.writeFloat(percent)
        out.writeLong(playProgress)
        out.writeLong(id)
        out.writeInt(state)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VideoInfo> = ParcelCreator()
    }

    private class ParcelCreator : Parcelable.Creator<VideoInfo> {
        /**
         * The `!!` reads hold because their fields are non-null and were written non-null.
         * Nullable fields such as episodeName are read without `!!`.
         */
        override fun createFromParcel(parcel: Parcel): VideoInfo {
            return VideoInfo(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString()!!,
                    parcel.readFloat(),
                    parcel.readLong(),
                    parcel.readLong(),
                    parcel.readInt()
            )
        }

        /**
         * This creates an array of the requested size filled with nulls, for Android to fill in.
         */
        override fun newArray(i: Int): Array<VideoInfo?> {
            return arrayOfNulls(i)
        }
    }
}
