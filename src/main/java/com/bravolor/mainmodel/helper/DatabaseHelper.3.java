package com.bravolor.mainmodel.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import com.bravolor.mainmodel.helper.db.Enums;
import com.bravolor.mainmodel.mapper.JsonObjectMapperBuilder;
import com.bravolor.mainmodel.screen.bookmark.Bookmark;
import com.bravolor.mainmodel.screen.bookmark.BookmarkItem;
import com.bravolor.mainmodel.screen.note.NoteItem;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.stream.JsonReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class DatabaseHelper extends SQLiteOpenHelper {
    private Context context;
    int counter = 0;

    static String TAG1 = "restore123";

    private void restoreNewItemsStreaming(SQLiteDatabase db, JsonReader reader, DataImportListener importListener) throws IOException {
        Timber.v(TAG1, "restore new items");
        // The counter field is shared with restoreNoteStreaming and is reset at the start of each
        // restore.
        counter = 0;
        boolean isCategoryModeEnabled = Configuration.isCategoryModeEnabled(context);
        JsonObjectMapperBuilder.Companion.streamArray(reader, JsonObjectMapperBuilder.Companion::readAddItem, item -> {
            // Adds the item only when no items_info row has the same title. The new id is the
            // largest search_i_id plus one, so it follows the bundled items. Bound values are
            // title, search title, language, body, then title again for the NOT EXISTS check. The
            // category clause is only included when category mode is on, and that path never runs
            // this query.
            String insertQuery = "INSERT INTO items_from_user (iu_i_id, iu_title, iu_s_title, iu_lang, iu_body) SELECT (select (search_i_id+1) from search_items order by search_i_id desc), ?, ?, ?, ? WHERE NOT EXISTS (SELECT 1 FROM items_info WHERE ii_i_title = ? " +
                    (isCategoryModeEnabled ? " AND ii_col_int_2 = (SELECT c_id FROM category WHERE c_title=?)" : "" ) +
                    ")";
            // In category mode an item is a duplicate only if both its title and its category
            // title match. A new item is added through addItem and then moved into its category.
            if (isCategoryModeEnabled) {
                // A missing category becomes the empty title, which only matches a category whose
                // title is empty.
                String categoryTitle = item.categoryItem != null ? item.categoryItem.title : "";
                Cursor cursor = db.query("items_info", null, "ii_i_title = ? AND ii_col_int_2 = (SELECT c_id FROM category WHERE c_title=?)", new String[]{item.title, categoryTitle}, null, null, null);
                boolean isExist = cursor.getCount() != 0;
                cursor.close();
                Timber.v("restoreNewItemsStreaming: isExist" +  isExist + " : " + item.title);
                if(!isExist) {
                    if(addItem(item)) {
                        Timber.v("restoreNewItemsStreaming: categoryTitle"  + categoryTitle + " : " + item.id);
                        String categoryUpdateSql = "UPDATE items_info SET ii_col_int_2 = (SELECT c_id FROM category WHERE c_title=?) WHERE ii_i_id = ?";
                        Timber.v("restoreNewItemsStreaming: categoryUpdateSql:" + categoryUpdateSql);
                        db.execSQL(categoryUpdateSql, new Object[]{categoryTitle, item.id + ""});
                    }
                }
                // Runs for every restored item, added or not, so the category count is recounted
                // even when nothing was inserted.
                db.execSQL("UPDATE category SET c_i_count = (SELECT COUNT(1) FROM items_info WHERE ii_col_int_2 = (SELECT c_id FROM category WHERE c_title=?))  WHERE c_title = ?", new Object[]{categoryTitle, categoryTitle});
                Timber.v("restoreNewItemsStreaming: categoryTitle: " + categoryTitle);
            } else {
                // The body is stored as bytes in the platform default charset.
                db.execSQL(insertQuery, new Object[]{item.title, ((DictItem) item).searchTitle, item.lang, item.description.getBytes(), item.title});
            }
            if (importListener == null) return;
            // The total is unknown while streaming, so max is -1 and value counts the items
            // handled so far.
            importListener.onImport(((counter++)), -1);
        });
    }

    private void restoreNote(JSONObject jsonObject, DataImportListener importListener) throws JSONException {
        // A backup without a "note" array restores nothing.
        if (!jsonObject.has("note")) return;
        JSONArray trackArray = jsonObject.getJSONArray("note");
        int total = trackArray.length();
        for (int i = 0; i < trackArray.length(); i++) {
            JSONObject noteData = (JSONObject) trackArray.get(i);
            // Cancellation is checked before each note, so notes already added stay in place.
            if (importListener != null && importListener.isProcessTerminated()) {
                return;
            }
            int itemid = noteData.getInt("id");
            String note = noteData.getString("note");
            int position = noteData.getInt("pos");
            // Missing timestamps default to the current time in whole seconds, to match the int
            // columns.
            int ts = noteData.has("ts") ? noteData.getInt("ts") : (int) (System.currentTimeMillis() / 1000);
            int updatedTs = noteData.has("updated_ts") ? noteData.getInt("updated_ts") : (int) (System.currentTimeMillis() / 1000);
            NoteItem noteItem = new NoteItem();
            noteItem.setItemId(itemid);
            noteItem.setNote(note);
            noteItem.setPosition(position);
            noteItem.setCreatedDate(ts);
            noteItem.setUpdateDate(updatedTs);
            try {
                addNote(noteItem);
            } catch (SQLException e) {
                Timber.e(e, "Error adding note for item id: %d", itemid);
            }

            if (importListener != null) {
                importListener.onImport(i, total);
            }
        }
    }

    private void restoreNoteStreaming(SQLiteDatabase db, JsonReader reader, DataImportListener importListener) throws IOException {
        Timber.v(TAG1 + "restore restoreNoteStreaming");
        counter = 0;
        boolean isCategoryModeEnabled = Configuration.isCategoryModeEnabled(context);
        JsonObjectMapperBuilder.Companion.streamArray(reader, JsonObjectMapperBuilder.Companion::readNote, noteItem -> {
            // With a positive item id, the note is written by item id: the existing note is
            // overwritten, then inserted if none exists. Together the two statements act as an
            // upsert keyed by n_i_id.
            if (noteItem.getId() > 0) {
                String updateQuery = "UPDATE note SET n_note = ?, n_position = ?, n_updated_date = ?, n_created_date = ? WHERE n_i_id = " + noteItem.getId();
                db.execSQL(updateQuery, new Object[]{noteItem.getDescription(), noteItem.getPosition(), noteItem.getUpdateDate(), noteItem.getCreatedDate()});
                String insertQuery = "INSERT INTO note (n_i_id, n_note, n_position, n_created_date, n_updated_date) " +
                        "SELECT ?, ?, ?, ?, ? " +
                        "WHERE NOT EXISTS (SELECT 1 FROM note WHERE n_i_id = ?)";
                db.execSQL(insertQuery, new Object[]{noteItem.getId(), noteItem.getDescription(), noteItem.getPosition(), noteItem.getCreatedDate(), noteItem.getUpdateDate(), noteItem.getId()});
            } else {
                // Without an id, the note is matched by item title, plus category title in
                // category mode.
                String categoryTitle = noteItem.getCategory() != null ? noteItem.getCategory() : "";
                if (isCategoryModeEnabled) {
                    // The item id comes from a scalar subquery, so when several items share a
                    // title only the first one found is used. The update applies only when the
                    // stored note is older than the incoming one, so a newer local note is kept.
                    String updateQuery = "UPDATE note SET n_note = ?, n_position = ?, n_updated_date = ?, n_created_date = ? " +
                            "WHERE n_i_id = (SELECT ii_i_id FROM items_info LEFT JOIN category ON c_id=ii_col_int_2  WHERE ii_i_title = ? AND c_title=?) " +
                            "AND n_updated_date < ?";
                    db.execSQL(updateQuery, new Object[]{noteItem.getDescription(), noteItem.getPosition(), noteItem.getUpdateDate(), noteItem.getCreatedDate(), noteItem.getTitle(), categoryTitle, noteItem.getUpdateDate()});
                } else {
                    String updateQuery = "UPDATE note SET n_note = ?, n_position = ?, n_updated_date = ?, n_created_date = ? WHERE n_i_id = (SELECT ii_i_id FROM items_info WHERE ii_i_title = ?) AND n_updated_date < ?";
                    db.execSQL(updateQuery, new Object[]{noteItem.getDescription(), noteItem.getPosition(), noteItem.getUpdateDate(), noteItem.getCreatedDate(), noteItem.getTitle(), noteItem.getUpdateDate()});
                }

                // Fills in a note for every matching item that has none yet. If several items
                // share the title, each one gets its own copy.
                String insertQuery = "INSERT INTO note (n_i_id, n_note, n_position, n_created_date, n_updated_date) " +
                        "SELECT ii_i_id, ?, ?, ?, ? " +
                        "FROM items_info WHERE ii_i_title = ? " + ((isCategoryModeEnabled ? "AND ii_col_int_2 = (SELECT c_id FROM category WHERE c_title=?) " : "")) +
                        "AND NOT EXISTS (SELECT 1 FROM note WHERE n_i_id = ii_i_id)";
                if(isCategoryModeEnabled) {
                    db.execSQL(insertQuery, new Object[]{noteItem.getDescription(), noteItem.getPosition(), noteItem.getCreatedDate(), noteItem.getUpdateDate(), noteItem.getTitle(), categoryTitle});
                } else {
                    db.execSQL(insertQuery, new Object[]{noteItem.getDescription(), noteItem.getPosition(), noteItem.getCreatedDate(), noteItem.getUpdateDate(), noteItem.getTitle()});
                }
            }
            if (importListener == null) return;
            importListener.onImport(counter++, -1);
        });
    }

    // Fills the favorite table with random test entries
    public void addBatchFavorite() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Inserts 999 rows (j = 1..999). Item ids are uniform in 10..6000: nextInt(5991) gives
        // 0..5990, and 10 is added. Ids can repeat.
        for (long j = 1; j < 1000; j++) {
            ContentValues cv = new ContentValues();
            int num = 10 + new Random().nextInt(6001 - 10);
            System.out.println("id:" + num);
            cv.put("f_i_id", num);
            // Milliseconds. The first row is now − 1,000,000,000 + 86,400,000, and each later row
            // is one day later. Long j keeps the product from overflowing int.
            cv.put("f_created_date", (System.currentTimeMillis() - 1000000000L) + (1000 * 60 * 60 * 24) * (j));
            db.insert("favorite", null, cv);
        }
    }

    // Fills the history table with random test entries
    public void addBatchHistory() {
        SQLiteDatabase db = this.getWritableDatabase();
        for (long j = 1; j < 1000; j++) {
            ContentValues cv = new ContentValues();
            int num = 10 + new Random().nextInt(6001 - 10);
            System.out.println("id:" + num);
            cv.put("hi_i_id", num);
            cv.put("hi_created_date", (System.currentTimeMillis() - 1000000000L) + (1000 * 60 * 60 * 24) * (j));
            db.insert("history", null, cv);
        }
    }

    public long addBookmark(Bookmark bookmark) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("b_title", bookmark.title);
        cv.put("b_color", bookmark.color);
        log("add bookmark: title:" + bookmark.title + "; color:" + bookmark.color);
        long rowId = db.insert("bookmarks", null, cv);
        return rowId;
    }

    public boolean addBookmarkWithItem(BookmarkItem bookmarkItem) {
        // An existing link for the same item and bookmark returns false without inserting.
        if (isAddedItemToBookmark(bookmarkItem.item.id, bookmarkItem.bookmark.id)) {
            return false;
        }
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("bi_b_id", bookmarkItem.bookmark.id);
        cv.put("bi_i_id", bookmarkItem.item.id);

        long rowId = db.insert("bookmark_items", null, cv);

        if (rowId < 0) {
            return false;
        }
        bookmarkItem.id = (int) rowId;
        // After a successful insert, item and bookmark are reloaded from the database and the item
        // is linked back to the new row id.
        bookmarkItem.item = getItem(bookmarkItem.item.id, false, false);
        bookmarkItem.bookmark = getBookmark(bookmarkItem.bookmark.id);
        bookmarkItem.item.bookmarkItemId = bookmarkItem.id;
        return true;
    }

    public int addCategory(CategoryItem item) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("c_p_id", 0);
        values.put("c_title", item.title);
        // The lowercased title uses the default locale.
        values.put("c_s_title", item.title.toLowerCase());
        values.put("c_i_count", 0);
        values.put("c_f_count", 0);
        values.put("c_col_3", 1);
        long rowId = db.insert("category", null, values);
        // A failed insert returns -1.
        return (int) rowId;
    }

    public boolean addEditedItem(DictItem item, String describe, int updatedDate) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("e_i_id", item.id);
        byte[] desc = (describe).getBytes(Charset.forName("UTF-8"));
        cv.put("e_desc", desc);
        // A negative updatedDate leaves e_updated_date to the table default.
        if (updatedDate > -1)
            cv.put("e_updated_date", updatedDate);
        long row = -1;
        try {
            row = db.insert("edit", null, cv);
        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // A constraint failure and a -1 row id both give false.
        return row >= 0;
    }

    public static int FAV_UPDATE = 1;

    public static int FAV_FAULT = 3;

    public int addFavorite(int itemId, int createdDate) {
        // An existing favorite is reported as FAV_UPDATE and keeps its original created date.
        if (isFavorite(itemId)) {
            return FAV_UPDATE;
        }
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("f_i_id", itemId);
        cv.put("f_created_date", createdDate);
        long row = db.insert("favorite", null, cv);
        if (row > 0) log("add favorite: id: " + itemId);
        // A new favorite also returns FAV_UPDATE. Row id 0 counts as a failure.
        return (row > 0) ? FAV_UPDATE : FAV_FAULT;
    }

    public long addHistory(int itemId, int createdDate) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("hi_i_id", itemId);
        cv.put("hi_created_date", createdDate);
        long row = db.insert("history", null, cv);
        return row;
    }

    public boolean addItem(DictItem item) {
        SQLiteDatabase db = getWritableDatabase();
        int id;
        // item.id and item.body are overwritten before the insert, even if the insert then fails.
        item.id = (id = this.getNextItemId());
        item.body = item.description.getBytes();

        // The cleaned title is used only to build the search title. iu_title stores the raw title.
        String title = Helper.clearTextWithReplaceMap(item.title, context);
        String searchTitle;
        searchTitle = Helper.generateSearchTitle(context, title);

        ContentValues values = new ContentValues();
        values.put("iu_i_id", id);
        values.put("iu_lang", item.lang);
        values.put("iu_title", item.title);
        values.put("iu_s_title", searchTitle);
        values.put("iu_body", item.body);

        long rowId = db.insert("items_from_user", null, values);
        return rowId >= 0;
    }

    public long addItemToBookmark(int itemId, int bookmarkId) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("bi_i_id", itemId);
        cv.put("bi_b_id", bookmarkId);
        log("add bookmark: itemId:" + itemId + "; bookmarkId:" + bookmarkId);
        long rowId = db.insert("bookmark_items", null, cv);
        return rowId;
    }

    public boolean addNote(NoteItem noteItem) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("n_i_id", noteItem.getItemId());
        values.put("n_note", noteItem.getNote());
        values.put("n_position", noteItem.getPosition());
        // Dates of zero or less leave the columns to their table defaults.
        if (noteItem.getCreatedDate() > 0)
            values.put("n_created_date", noteItem.getCreatedDate());
        if (noteItem.getUpdateDate() > 0)
            values.put("n_updated_date", noteItem.getUpdateDate());
        long row = database.insert("note", null, values);
        if (row < 0) {
            return false;
        }
        // On success the note takes the new row id.
        noteItem.setId((int) row);
        return true;
    }

    public int categoryItemExists(String title, int category) {
        Cursor cursor = null;
        SQLiteDatabase db = getReadableDatabase();
        int id = -1;
        try {
            // Returns the first matching id, or -1 when there is no match or the query throws.
            cursor = db.rawQuery(Enums.QUERY_ITEM_IDS_BY_TITLE_AND_CATEGORY, new String[]{title, category + ""});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
            }
        } catch (RuntimeException e) {
            return -1;
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return id;
    }

    public int clearBookmarkItems(int bookmarkId) {
        SQLiteDatabase db = getWritableDatabase();

        return db.delete("bookmark_items", "bi_b_id = ?", new String[]{bookmarkId + ""});
    }

    public long clearBookmarkItems() {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete("bookmark_items", null, null);
    }

    public long clearBookmarks() {
        SQLiteDatabase db = getWritableDatabase();
        // Links are deleted before bookmarks so none are left pointing at a removed bookmark. Only
        // the bookmark count is returned.
        db.delete("bookmark_items", null, null);
        return db.delete("bookmarks", null, null);
    }

    public long clearFavorities() {
        SQLiteDatabase database = this.getWritableDatabase();
        return database.delete("favorite", null, null);
    }

    public long clearHistory() {
        SQLiteDatabase database = this.getWritableDatabase();
        return database.delete("history", null, null);
    }

    public long clearHistory(int createdDate) {
        SQLiteDatabase database = this.getWritableDatabase();
        // Deletes only entries created strictly after createdDate.
        return database.delete("history", "hi_created_date > ? ", new String[]{createdDate + ""});
    }

    public long clearNotes() {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete("note", null, null);
    }

    public synchronized void closeDatabase() {
        // getReadableDatabase can open the database just so it can be closed.
        SQLiteDatabase database = getReadableDatabase();
        if (database != null && database.isOpen()) {
            database.close();
        }
    }

    /**
     * Copies the database file to backup.db in external storage and overwrites any earlier copy.
     * Nothing happens if storage is not writable or the file is missing. Errors are ignored.
     */
    public void copyFile() {
        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();
            FileChannel source = null;
            FileChannel destination = null;

            if (sd.canWrite()) {
                String currentDBPath = "/data/" + context.getPackageName() + "/databases/" + getDatabaseFileName();
                String backupDBPath = "backup.db";
                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(sd, backupDBPath);
                if (currentDB.exists()) {
                    source = new FileInputStream(currentDB).getChannel();
                    destination = new FileOutputStream(backupDB).getChannel();
                    destination.transferFrom(source, 0, source.size());
                    source.close();
                    destination.close();
                }
            }
        } catch (Exception e) {
        }
    }

    public int deleteBookmark(int bookmarkId) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete("bookmarks", "b_id = ?", new String[]{bookmarkId + ""});
    }

    public int deleteBookmarkItem(int bookmarkItemId) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete("bookmark_items", "bi_id = ? ", new String[]{bookmarkItemId + ""});
    }

    public int deleteBookmarkItem(int bookmarkId, int itemId) {
        SQLiteDatabase db = getWritableDatabase();
        // Removes every link between this bookmark and item, duplicates included.
        return db.delete("bookmark_items", "bi_b_id = ? AND bi_i_id = ?", new String[]{bookmarkId + "", itemId + ""});
    }

    public long deleteHistoryItems(int itemId) {
        SQLiteDatabase database = this.getWritableDatabase();
        return database.delete("history", "hi_i_id=" + itemId, null);
    }

    public boolean deleteNote(int noteId) {
        SQLiteDatabase builder = getWritableDatabase();
        long row = builder.delete("note", "n_id=" + noteId, null);
        return row > 0;
    }

    public interface DataImportListener {
        /**
         * max is -1 when the total is unknown, as in the streaming restores.
         */
        void onImport(int value, int max);

        boolean isProcessTerminated();
    }
}
