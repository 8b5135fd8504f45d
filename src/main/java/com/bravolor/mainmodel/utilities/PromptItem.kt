/*
 * A Gson-mapped, Parcelable prompt definition with localized title and description entries,
 * per-language prompt data and two boolean flags. The text lookups try the requested locale first,
 * then a fallback locale, then the entry marked default. Parcel reading must follow the exact
 * order of writing. That order is a presence flag and count for each nullable list, then a count
 * and items for promptData, then the two flags as ints.
 */
package com.bravolor.mainmodel.utilities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class PromptItem(
    @SerializedName("title") val title: List<LocalItem>?,
    @SerializedName("description") val description: List<LocalItem>?,
    @SerializedName("prompt") val promptData: List<PromptData>,
    @SerializedName("prevent_adding_as_note") val preventAddingAsNote: Boolean = false,
    @SerializedName("prevent_adding_as_description") val preventAddingAsDescription: Boolean = false
) : Parcelable {
    fun getPromptDataByLang(lang: Int): PromptData? {
        // Returns the first PromptData whose languages list contains lang. An entry with a null
        // languages list never matches, and the result is null when nothing matches.
        return promptData.find { it.languages?.contains(lang) == true }
    }
    private fun getDefaultTitle(): String? {
        return title?.find { it.default }?.text
    }

    private fun getEnglishTitle(): String? {
        return title?.find {
            it.locale.equals("en", ignoreCase = true)
        }?.text
    }

    fun getPromptCode(): String? {
        // Prefers the title entry flagged default and falls back to the "en" entry. Returns null
        // if neither exists or title itself is null.
        return getDefaultTitle() ?: getEnglishTitle()
    }

    fun getTitle(locale: String, defaultLocale: String): String? {
        // On a locale match, the item's text is returned as is, even if null. Otherwise the elvis
        // `return` exits early with the defaultLocale text, then the default entry's text, then
        // "". Example: with locale "fr", defaultLocale "en" and entries en and de(default), the en
        // text is returned.
        val item = title?.find { it.locale.equals(locale, ignoreCase = true) }
            ?: return title?.find { it.locale.equals(defaultLocale, ignoreCase = true) }?.text
                ?: title?.find { it.default }?.text
                ?: ""
        return item.text
    }

    fun getDescription(locale: String, defaultLocale: String): String? {
        // Same three-step fallback as getTitle, applied to the description list.
        val item = description?.find { it.locale.equals(locale, ignoreCase = true) }
            ?: return description?.find { it.locale.equals(defaultLocale, ignoreCase = true) }?.text
                ?: description?.find { it.default }?.text
                ?: ""
        return item.text
    }

    companion object CREATOR : Parcelable.Creator<PromptItem> {
        override fun createFromParcel(parcel: Parcel): PromptItem {
            // A leading 0 means the list was null; any other value means the next int is the item
            // count. This mirrors writeToParcel.
            val title = if (parcel.readInt() == 0) null
            else List(parcel.readInt()) { LocalItem.CREATOR.createFromParcel(parcel) }

            val description = if (parcel.readInt() != 0) {
                List(parcel.readInt()) { LocalItem.CREATOR.createFromParcel(parcel) }
            } else null

            // promptData is non-nullable, so it is written without a presence flag: only the
            // count, then the items.
            val promptData = List(parcel.readInt()) { PromptData.CREATOR.createFromParcel(parcel) }

            val preventAddingAsNote = parcel.readInt() != 0
            val preventAddingAsDescription = parcel.readInt() != 0

            return PromptItem(
                title,
                description,
                promptData,
                preventAddingAsNote,
                preventAddingAsDescription
            )
        }

        override fun newArray(size: Int): Array<PromptItem?> = arrayOfNulls(size)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // A non-null list writes 1, its size, then each item; a null list writes a single 0.
        title?.let {
            dest.writeInt(1)
            dest.writeInt(it.size)
            it.forEach { item -> item.writeToParcel(dest, flags) }
        } ?: dest.writeInt(0)

        description?.let {
            dest.writeInt(1)
            dest.writeInt(it.size)
            it.forEach { item -> item.writeToParcel(dest, flags) }
        } ?: dest.writeInt(0)

        dest.writeInt(promptData.size)
        promptData.forEach { it.writeToParcel(dest, flags) }

        // Booleans are written as 1 or 0 and read back as != 0.
        dest.writeInt(if (preventAddingAsNote) 1 else 0)
        dest.writeInt(if (preventAddingAsDescription) 1 else 0)
    }
}
