package com.bravolor.mainmodel.utilities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * One prompt of a PromptItem and the word languages it is meant for.
 */
data class PromptData(
    @SerializedName("languages") val languages: List<Int>?
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // A presence flag, then the size and the items.
        languages?.let {
            dest.writeInt(1)
            dest.writeInt(it.size)
            it.forEach { lang -> dest.writeInt(lang) }
        } ?: dest.writeInt(0)
    }

    companion object CREATOR : Parcelable.Creator<PromptData> {
        override fun createFromParcel(parcel: Parcel): PromptData {
            val languages = if (parcel.readInt() == 0) null
            else List(parcel.readInt()) { parcel.readInt() }
            return PromptData(languages)
        }

        override fun newArray(size: Int): Array<PromptData?> = arrayOfNulls(size)
    }
}
