/*
 * Carries one localized text between components through a Parcel. writeToParcel writes text,
 * locale, then default as 1 or 0, and createFromParcel reads them back in that same order, so any
 * added field has to be written and read at the same position in both.
 */
package com.bravolor.mainmodel.utilities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * A text in one locale; default marks the text used when no locale matches.
 */
data class LocalItem(
    @SerializedName("text") val text: String?,
    @SerializedName("locale") val locale: String?,
    @SerializedName("default") val default: Boolean = false
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(text)
        dest.writeString(locale)
        dest.writeInt(if (default) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<LocalItem> {
        /**
         * The int is read third, matching its write position; any non-zero value restores default
         * as true.
         */
        override fun createFromParcel(parcel: Parcel): LocalItem =
            LocalItem(parcel.readString(), parcel.readString(), parcel.readInt() != 0)

        override fun newArray(size: Int): Array<LocalItem?> = arrayOfNulls(size)
    }
}
