package com.bravolor.mainmodel.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.bravolor.mainmodel.helper.db.Enums;
import com.bravolor.mainmodel.screen.bookmark.Bookmark;
import com.bravolor.mainmodel.screen.note.NoteItem;
import com.bravolor.mainmodel.testing.EspressoConnection;
import com.bravolor.model.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.stream.JsonReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;

import timber.log.Timber;

public class DatabaseHelper extends SQLiteOpenHelper {


    public static int FAV_UPDATE = 1;
    public static int FAV_DELETE = 2;
    public static int FAV_FAULT = 3;

    static String TAG1 = "restore123";

    private Context context;
    private int oldVersion;
    private int newVersion;

    private boolean runningUpgrade;

    //import from file
    public boolean importData(JSONObject jObject, DataImportListener impListener, Context context) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            restoreCategories(db, jObject, impListener);
        } catch (Exception ignore) {
        }

        try {
            restoreFavorites(db, jObject, impListener);
        } catch (Exception ignore) {
        }
        try {
            restoreNote(jObject, impListener);
        } catch (Exception ignore) {
        }
        try {
            restoreEdits(db, jObject, impListener);
        } catch (Exception ignore) {
        }
        try {
            restoreHistory(db, jObject, impListener);
        } catch (Exception ignore) {
        }
        try {
            restoreNewItems(db, jObject, impListener);
        } catch (Exception ignore) {
        }
        try {
            restoreBookmarks(db, jObject, impListener);
        } catch (Exception ignore) {
        }

        db.close();
        return false;
    }

    /**
     * Reads the backup as a stream, one top-level section at a time, so the whole file never has
     * to sit in memory. The database and the reader are both closed when the block ends.
     */
    public boolean importDataStreaming(InputStream inputStream, DataImportListener impListener, Context context) throws IOException {
        boolean result = false;
        try (SQLiteDatabase db = this.getWritableDatabase();
             JsonReader reader = new JsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {

            reader.beginObject();
            while (reader.hasNext()) {
                // Cancelling leaves names unread. endObject then throws, so a cancelled import
                // returns false.
                if (impListener != null && impListener.isProcessTerminated()) break;
                String name = reader.nextName();
                Timber.v(TAG1 + ": name: " + name);
                switch (name) {
                    case "items":
                        restoreItemsStreamingV1(db, reader, impListener);
                        continue;
                    case "category":
                        restoreCategoriesStreaming(db, reader, impListener);
                        continue;
                    case "history":
                        restoreHistoryStreaming(db, reader, impListener);
                        continue;
                    case "add":
                        restoreNewItemsStreaming(db, reader, impListener);
                        continue;
                    case "edit":
                        restoreEditsStreaming(db, reader, impListener);
                        continue;
                    // "favority" and "favorite" are both accepted and restored the same way.
                    case "favority":
                        restoreFavoritesStreaming(db, reader, impListener);
                        continue;
                    case "favorite":
                        restoreFavoritesStreaming(db, reader, impListener);
                        continue;
                    case "note":
                        restoreNoteStreaming(db, reader, impListener);
                        continue;
                    case "bookmark":
                        restoreBookmarksStreaming(db, reader, impListener);
                        continue;
                    default:
                        // Unknown sections are skipped so the reader stays positioned on the next
                        // name.
                        reader.skipValue();
                        break;
                }
            }
            Timber.v("restoredev: end object");
            reader.endObject();
            // Only reached when every section was consumed without an exception.
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return result;

    }

    public interface OnDataBaseLoadListener {

        void onStart(long currentBuild, int version);

        int getMaxSize();

        int getCurrentProgress();

        String getProgressValue_1();

        String getProgressValue_2();

        String getMessage();

        void setMessage(String msg);

        void onProgressUpdate(long cur, long max);

        void onCompleted();

        void onCanceled();

        void onEnd();

        void onErrorOccurred(int err);
    }

    public interface OnSelectItemListener {
        void onSelect(DictItem dictItem);
    }


    public interface DataImportListener {
        void onImport(int progress, int size);

        boolean isProcessTerminated();
    }


    /**
     * Any query failure reads as "not a favorite".
     */
    public boolean isFavorite(int itemId) {
        SQLiteDatabase db = this.getReadableDatabase();
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(Enums.QUERY_FAVORITE_BY_ITEM, new String[]{String.valueOf(itemId)});
            count = cursor.getCount();
        } catch (Exception e) {
            return false;
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }

        return count > 0;
    }

    /**
     * Only RuntimeException is caught, and it returns false.
     */
    public boolean isItemEdited(int itemId) {
        Cursor cursor = null;
        int count;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(Enums.QUERY_EDIT_BY_ITEM, new String[]{itemId + ""});
            count = cursor.getCount();
        } catch (RuntimeException e) {
            return false;
        } finally {
            if (cursor != null) cursor.close();
        }
        return count > 0;
    }


    public boolean isItemExists(String title, int langId) {
        int count = 0;

        // When langId is 1, the title is normalised with the second language's locale, otherwise
        // with the first.
        String transLang = (langId == 1) ? Configuration.getSecondLanguageCode(context) : Configuration.getFirstLanguageCode(context);
        String correctedTitle = Helper.clearSearchText(title, context, new Locale(transLang));
        // The language filter is added only in two-language mode. langId is an int, so
        // concatenating it is safe.
        String whereStr = (Configuration.isTwoLanguageSupport(context)) ? (" AND ii_lang = " + langId) : " ";
        String specialCharacterBeginning = Configuration.getSpecialCharacterBeginning(context);
        String specialCharacter = Configuration.getSpecialCharacter(context);

        String query;
        String searchTitle;
        // Example: the title "ab" becomes specialCharacterBeginning + "a b " + specialCharacter.
        if (Configuration.isFulltextSearchEnabled(context)) {
            // full-text titles are stored with a space after every character
            StringBuilder spacedTitle = new StringBuilder();
            spacedTitle.append(specialCharacterBeginning);
            for (int index = 0; index < correctedTitle.length(); index++) {
                spacedTitle.append(correctedTitle.charAt(index)).append(" ");
            }
            spacedTitle.append(specialCharacter);
            searchTitle = spacedTitle.toString();
            query = "SELECT search_i_id FROM search_items " + "LEFT JOIN items_info ON search_i_id=ii_i_id WHERE " + "i_title" + "=? " + whereStr;
        } else {
            searchTitle = specialCharacterBeginning + correctedTitle;
            query = "SELECT ii_i_id FROM items_info WHERE ii_col_text_1=?" + whereStr;
        }

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, new String[]{searchTitle});
            count = cursor.getCount();
        } catch (RuntimeException ignore) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return count > 0;
    }

    /**
     * Returns the id of the first row matching the title, or -1 when there is none or the query
     * fails.
     */
    public int itemExists(DictItem item) {
        SQLiteDatabase db = this.getReadableDatabase();
        int id = -1;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(Enums.QUERY_ITEM_IDS_BY_TITLE, new String[]{item.title});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
            }
        } catch (RuntimeException e) {
            return -1;
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return id;
    }


    public void printItemInfo() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT docid,* FROM search_items", null);
            if (cursor.moveToFirst()) {
                while (cursor.moveToNext()) {
                }
            }
        } catch (RuntimeException ignore) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        log("on Create");
        EspressoConnection.runSql(db, this, context);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Called on every open. With WAL off, committed data lives only in the main database file,
        // which matters because upgrades can replace that file.
        db.disableWriteAheadLogging();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        this.oldVersion = oldVersion;
        this.newVersion = newVersion;
        runningUpgrade = true;
        // patch listed version pairs in place, otherwise replace the database file
        if (context != null) {
            String[] upgradeList = context.getResources().getStringArray(R.array.upgrade_list);
            String packageName = context.getPackageName();
            boolean res = false;
            for (int i = 0; i < upgradeList.length; i++) {
                String[] str = upgradeList[i].split("-");
                if (str.length == 2 && isParsable(str[0]) && isParsable(str[1])) {
                    int oldVer = Integer.parseInt(str[0]);
                    int newVer = Integer.parseInt(str[1]);

                    // The loop does not stop at a match, so duplicate entries run the patch again.
                    if (oldVersion == oldVer && newVersion == newVer && packageName.equals("info.example.azerus")) {
                        res = true;
                        patcherVersionAzRu();
                    }
                }
            }

            if (!res)
                copyDatabaseFile(true);
        }
    }


    /**
     * Every call adds a new row, so repeated views give repeated entries. Returns the row id, or
     * -1 on failure.
     */
    public long updateHistory(int itemId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("hi_i_id", itemId);
        return db.insert("history", null, cv);
    }

    /**
     * True when at least one row was deleted. An unknown id gives false.
     */
    public boolean removeAddedItem(int itemId) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        return sqLiteDatabase.delete("items_info", "ii_i_id = ?",
                new String[]{itemId + ""}) >= 1;
    }

    public boolean removeEditedItem(int itemId) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        return sqLiteDatabase.delete("edit", "e_i_id = ?",
                new String[]{itemId + ""}) >= 1;
    }

    public boolean removeNote(int id) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        return sqLiteDatabase.delete("note", "n_id = ?",
                new String[]{id + ""}) >= 1;
    }

    public int updateBookmark(Bookmark bookmark) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("b_title", bookmark.title);
        cv.put("b_color", bookmark.color);
        cv.put("b_created_date", bookmark.createDate);
        cv.put("b_updated_date", bookmark.updateDate);
        // Returns the number of rows changed, which is 0 when the id does not exist. Dates are
        // overwritten with the bookmark's values.
        return db.update("bookmarks", cv, "b_id = ? ", new String[]{bookmark.id + ""});
    }

    /**
     * Changes only the title and leaves colour and dates as they are.
     */
    public int renameBookmark(Bookmark bookmark) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("b_title", bookmark.title);
        return db.update("bookmarks", cv, "b_id = ? ", new String[]{bookmark.id + ""});
    }

    /**
     * Only updates an existing edit row and returns false when there is none, never inserts. desc
     * must not be null. It is stored as UTF-8 bytes with an update time in epoch seconds.
     */
    public boolean updateEditedItem(DictItem item, String desc) {
        Timber.v("devtag: updateEditedItem: " + item.id + "." + desc);
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("e_desc", desc.getBytes(Charset.forName("UTF-8")));
        cv.put("e_updated_date", (int) (System.currentTimeMillis() / 1000));
        int res = sqLiteDatabase.update("edit", cv, "e_i_id = ? ",
                new String[]{item.id + ""});
        Timber.v("devtag: updateEditedItem: res:" + res);
        return res >= 1;
    }


    public boolean updateNote(NoteItem noteItem) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("n_note", noteItem.getNote());
        cv.put("n_position", noteItem.getPosition());
        cv.put("n_updated_date", noteItem.getUpdateDate());
        int res = sqLiteDatabase.update("note", cv, "n_id = ? ",
                new String[]{noteItem.getId() + ""});
        return res >= 1;
    }


    /**
     * Equality and hash use only id, so holders with the same id collapse in sets and maps
     * whatever their items.
     */
    static class BookmarkHolder {
        int id;
        String title;
        int color;
        int createDate;
        List<Integer> items;

        BookmarkHolder() {
            items = new ArrayList<Integer>();
        }

        /**
         * items stays null here. addItem needs the no-argument constructor.
         */
        BookmarkHolder(int id) {
            this.id = id;
        }

        public void addItem(int id) {
            items.add(id);
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            BookmarkHolder holder = (BookmarkHolder) obj;
            return (id == holder.id);
        }

        @Override
        public int hashCode() {
            return id;
        }
    }

    /**
     * Returns FAV_UPDATE, FAV_DELETE or FAV_FAULT. An item that is already a favorite, with
     * isDeleteFav set, returns FAV_UPDATE without touching the table.
     */
    public int updateFavorite(int itemId, boolean isDeleteFav) {
        int result = FAV_FAULT;
        boolean isFav = isFavorite(itemId);

        if (isFav && isDeleteFav)
            return FAV_UPDATE;

        SQLiteDatabase db = this.getReadableDatabase();
        if (isFav) {
            long c = db.delete("favorite", "f_i_id=" + itemId, null);
            // Only exactly one deleted row counts as a delete. Anything else falls through to
            // FAV_FAULT.
            if (c == 1)
                return FAV_DELETE;
        } else {
            ContentValues cv = new ContentValues();
            cv.put("f_i_id", itemId);
            long c = db.insert("favorite", null, cv);
            // insert returns -1 on failure, which leaves FAV_FAULT.
            if (c > 0)
                result = FAV_UPDATE;
            log("add favorite: id: " + itemId);
        }
        return result;
    }

    /**
     * Category is kept in ii_col_int_2. The category count is not refreshed here.
     */
    public boolean updateItemCategory(int itemId, int categoryId) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("ii_col_int_2", categoryId);
        return sqLiteDatabase.update("items_info", cv, "ii_i_id = ? ",
                new String[]{itemId + ""}) >= 1;
    }

    public void test1() {

    }

    public void test2() {

    }

    /**
     * Recounts from items_info rather than adjusting the stored count, so it stays correct after
     * any number of moves. categoryId is an int, so concatenating it is safe.
     */
    public void updateCategoryItemCount(int categoryId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("UPDATE category SET c_i_count = (SELECT COUNT(*)  FROM items_info " +
                "WHERE  ii_col_int_2 = c_id) WHERE c_id=" + categoryId);
    }

}
