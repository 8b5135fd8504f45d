/*
 * Dictionary entry holding an id, a title, body bytes, favorite and history timestamps, bookmark
 * data and edit flags. Equality and the hash code use the id alone. getBody turns the stored bytes
 * into display text: it decompresses when Configuration reports compressed storage and the entry
 * is neither edited nor added, otherwise it decodes the bytes as plain text, and then runs
 * non-blank text through a DSL converter. Each failure is recorded and falls back to the text
 * already in hand.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;

import com.bravolor.mainmodel.screen.bookmark.Bookmark;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ja.lingo.readers.dsl.DslConverter;

import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class DictItem {
    public static String ITEM_ID = "item_id";
    public static byte TYPE_FROMDB = 0;
    public static byte TYPE_ALPHA = 1;
    public static byte TYPE_CATEGORY = 2;
    public static byte TYPE_HISTORY = 3;
    public int id;
    public String title;
    public String searchTitle;
    public int favorite;
    public int processDate;
    public int favoriteDate;
    public int lang;
    public int lastSeen;
    public byte[] body;
    public String description;
    public String rawDescription;
    public boolean hasNote = false;
    public boolean isEdited = false;
    public boolean isAdded = false;
    public CategoryItem categoryItem;
    public int type;
    public List<Bookmark> bookmarkList;
    public int bookmarkCount = 0;
    public int bookmarkColor;
    public int bookmarkItemId;
    public int bookmarkDate;

    public DictItem(int id) {
        this.id = id;
    }

    public DictItem() {
    }

    public DictItem(int id, String title, int favorite, int lastSeen) {
        this.id = id;
        this.title = title;
        this.favorite = favorite;
        this.lastSeen = lastSeen;
    }

    /**
     * Compares ids only, so entries with different titles or bodies but the same id are equal, and
     * the instanceof check also matches subclasses such as CategoryItem.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof DictItem)) return false;
        DictItem other = (DictItem) obj;
        return this.id == other.id;
    }

    public String getBody(Context context) {
        boolean stringCompress = Configuration.isUsingCompressing(context);
        String result = "";
        Timber.v("usedCompressor: " + stringCompress);
        Timber.v("body: " + body);
        Timber.v("isEdited: " + isEdited);
        Timber.v("isAdded: " + isAdded);
        Timber.v("title: " + title);
        // Edited and added entries are decoded as plain bytes even when compression is in use.
        if (stringCompress && !isEdited && !isAdded) {
            try {
                // If decompression throws, result stays empty and the conversion below is skipped.
                result = Helper.decompress(body);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            // new String(byte[]) decodes with the platform default charset.
            result = new String(body);
        }

        Timber.v("body: " + result);
        try {
            DslConverter dslConverter = new DslConverter(context);
            // A new converter is built on each call; blank text is returned as it is.
            if (!result.trim().isEmpty()) {
                result = dslConverter.convertBody(title, result);
            }
        } catch (Exception e) {
            // conversion failures fall back to the unconverted body
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // Returns the converted text, the unconverted text if conversion threw, or an empty string
        // if decompression failed.
        return result;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "DictItem{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", favorite=" + favorite +
                ", processDate=" + processDate +
                ", favoriteDate=" + favoriteDate +
                ", lang=" + lang +
                ", lastSeen=" + lastSeen +
                ", body=" + Arrays.toString(body) +
                ", description='" + description + '\'' +
                ", rawDescription='" + rawDescription + '\'' +
                ", bookmarkItemId=" + bookmarkItemId +
                ", bookmarkDate=" + bookmarkDate +
                ", hasNote=" + hasNote +
                ", isEdited=" + isEdited +
                ", isAdded=" + isAdded +
                ", categoryItem=" + categoryItem +
                ", type=" + type +
                ", bookmarkList=" + bookmarkList +
                ", bookmarkCount=" + bookmarkCount +
                ", bookmarkColor=" + bookmarkColor +
                '}';
    }
}
