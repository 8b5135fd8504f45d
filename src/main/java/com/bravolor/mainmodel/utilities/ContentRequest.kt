/*
 * Holds a required prompt, five optional strings and a cache flag, and implements Parcelable so
 * that a value can be written to a Parcel and rebuilt from one. The writer and the reading
 * constructor must handle the fields in the same order.
 */
package com.bravolor.mainmodel.utilities

import android.os.Parcel
import android.os.Parcelable

data class ContentRequest(
    val prompt: String,
    val packageId: String? = null,
    val word: String? = null,
    val langId: String? = null,
    val promptCode: String? = null,
    val rawPrompt: String? = null,
    val useCache: Boolean = true
) : Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing one order without
     * the other swaps values. A null prompt read here throws.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt() != 0
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(prompt)
        dest.writeString(packageId)
        dest.writeString(word)
        dest.writeString(langId)
        dest.writeString(promptCode)
        dest.writeString(rawPrompt)
        // The Boolean is stored as an Int and read back as true for any nonzero value.
        dest.writeInt(if (useCache) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ContentRequest> {
        override fun createFromParcel(parcel: Parcel): ContentRequest =
            ContentRequest(parcel)

        override fun newArray(size: Int): Array<ContentRequest?> =
            arrayOfNulls(size)
    }
}
