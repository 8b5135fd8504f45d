package com.bravolor.mainmodel.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.bravolor.mainmodel.mapper.BookmarkMapper;
import com.bravolor.mainmodel.mapper.JsonObjectMapperBuilder;
import com.bravolor.mainmodel.screen.note.NoteItem;
import com.google.gson.stream.JsonReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Restores user data (bookmarks, categories, edits, favorites, history, items) from a JSON backup
 * into the local tables. The streaming variants merge rows by matching titles, and the JSONObject
 * variants work from item ids.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public static String TAG = "sql";
    static String TAG1 = "restore123";
    private Context context;
    /**
     * Shared progress index for the streaming restores. Each one resets it to 0 on entry, so two
     * restores must not run at the same time on one instance.
     */
    int counter=0;

    /**
     * Merges bookmarks by title: an existing bookmark is updated in place and a missing one is
     * inserted. The item links are resolved by bookmark title, not id. This method never checks
     * the listener and never reports progress.
     */
    private void restoreBookmarksStreaming(SQLiteDatabase db, JsonReader jr, DataImportListener listener) throws IOException {
        Timber.v(TAG1,"restore restoreBookmarksStreaming");
        counter=0;
        boolean isCategoryEnabled = Configuration.isCategoryModeEnabled(context);
        Timber.v("restore: restoreBookmarksStreaming");
        JsonObjectMapperBuilder.Companion.streamArray(jr, new BookmarkMapper(item -> {
            Timber.v("item: %s", item.toString());

            // Color is always overwritten. The two date updates only move a stored date forward: a
            // stored 100 with an imported 150 becomes 150, while a stored 200 stays 200.
            db.execSQL("UPDATE bookmarks SET b_color= ? WHERE b_title = ?", new Object[]{item.color, item.title});
            db.execSQL("UPDATE bookmarks SET b_created_date = ? WHERE b_created_date< ? AND b_title = ?", new Object[]{item.createDate, item.createDate, item.title});
            db.execSQL("UPDATE bookmarks SET b_updated_date = ? WHERE b_updated_date< ? AND b_title = ?", new Object[]{item.updateDate, item.updateDate, item.title});

            // Runs after the updates, so a freshly inserted row is never touched by them. NOT
            // EXISTS keeps b_title unique, even when a backup repeats a title.
            db.execSQL("INSERT INTO bookmarks(b_title,b_color,b_created_date,b_updated_date) " +
                            "SELECT ?,?,?,? " +
                            "WHERE NOT EXISTS(SELECT 1 FROM bookmarks WHERE b_title = ?)",
                    new Object[]{item.title, item.color, item.createDate, item.updateDate, item.title});
        }, item -> {
            Timber.v("item: %s", item.toString());
            // A positive id links the stored item directly. Otherwise the item is looked up by
            // title, and by category title when category mode is on.
            if (item.getId() > 0) {
                // The NOT EXISTS guard makes the same bookmark/item pair insert only once, so
                // running the restore again adds no duplicates.
                db.execSQL("INSERT INTO bookmark_items (bi_b_id, bi_i_id, bi_created_date) " +
                                "SELECT " +
                                "   (SELECT b_id FROM bookmarks WHERE b_title = ?), " +
                                "   ?, ? " +
                                "   WHERE NOT EXISTS (SELECT 1 FROM bookmark_items WHERE bi_b_id = (SELECT b_id FROM bookmarks WHERE b_title = ?) " +
                                "   AND bi_i_id = ?)",
                        new Object[]{
                                item.getBookmark(),
                                item.getId(),
                                item.getTimestamp(),
                                item.getBookmark(), item.getId()

                        });
                return;
            }

            // The category filter is spliced into both subqueries, so the category title must be
            // bound twice. The bind array grows from 5 to 7 values, in placeholder order.
            String category = "";
            if (isCategoryEnabled) {
                category = " AND ii_col_int_2 = (SELECT c_id FROM category WHERE c_title = ?)";
            }
            db.execSQL("INSERT INTO bookmark_items (bi_b_id, bi_i_id, bi_created_date) " +
                            "SELECT " +
                            "   (SELECT b_id FROM bookmarks WHERE b_title = ?), " +
                            "   (SELECT ii_i_id FROM items_info WHERE ii_i_title = ? " + category + "), ? " +
                            "   WHERE NOT EXISTS (SELECT 1 FROM bookmark_items WHERE bi_b_id = (SELECT b_id FROM bookmarks WHERE b_title = ?) " +
                            "   AND bi_i_id = (SELECT ii_i_id FROM items_info WHERE ii_i_title = ? " + category + "))",
                    isCategoryEnabled
                            ? new Object[]{
                            item.getBookmark(),
                            item.getTitle(),
                            item.getCategory(),
                            item.getTimestamp(),
                            item.getBookmark(),
                            item.getTitle(),
                            item.getCategory()
                    }
                            : new Object[]{
                            item.getBookmark(),
                            item.getTitle(),
                            item.getTimestamp(),
                            item.getBookmark(),
                            item.getTitle()
                    }
            );


        }), jsonWord -> {
        });
    }

    /**
     * Inserts every category with no duplicate check, unlike the streaming variant. Each row is a
     * top-level category (c_p_id 0) with c_col_3 set to 1.
     */
    private void restoreCategories(SQLiteDatabase db, JSONObject jsonObject, DataImportListener listener) throws JSONException {
        if(jsonObject.has("category")) {
            JSONArray categoryJsonArray = jsonObject.getJSONArray("category");
            int additem = 0;
            int totalItem = categoryJsonArray.length();
            for (int j = 0; j < categoryJsonArray.length(); j++) {

                // Termination is checked before each element, so stopping leaves the earlier rows
                // inserted.
                if (null != listener && listener.isProcessTerminated())
                    break;
                JSONObject categoryJsonObject = (JSONObject)categoryJsonArray.get(j);
                String title = categoryJsonObject.getString("title");
                String searchTitle = categoryJsonObject.getString("search_title");
                int itemCount = categoryJsonObject.getInt("item_count");
                int folderCount = categoryJsonObject.getInt("folder_count");

                ContentValues cv = new ContentValues();
                cv.put("c_p_id", 0);
                cv.put("c_title", title);
                cv.put("c_s_title", searchTitle);
                cv.put("c_i_count", itemCount);
                cv.put("c_f_count", folderCount);
                cv.put("c_col_3", 1);
                long insertId = db.insert("category", null, cv);

                Timber.v("import: category: %s: %d", title, insertId);

                // Reports the zero-based index before incrementing it, so for 3 entries the calls
                // are (0,3), (1,3), (2,3).
                if (null != listener)
                    listener.onImport(additem, totalItem);
                additem++;
            }
        }
    }

    private void restoreCategoriesStreaming(SQLiteDatabase db, JsonReader jr, DataImportListener listener) throws IOException {
        Timber.v(TAG1,"restore categories");
        counter=0;
        // A category is inserted only when no row has the same c_title. An existing category keeps
        // its stored counts.
        JsonObjectMapperBuilder.Companion.streamArray(jr, JsonObjectMapperBuilder.Companion::readCategory, item -> {
            Timber.v("restoreCategoriesStreaming: " + item.toString());
            Timber.v("restoreCategoriesStreaming:sql: " + item.title + ":" + item.searchTitle + ":" + item.itemCount + ":" + item.folderCount);
            db.execSQL("INSERT INTO category(c_title,c_s_title, c_col_3,c_i_count, c_f_count,c_p_id) " +
                            "SELECT ?,?,1,?,?,0 " +
                            "WHERE NOT EXISTS(SELECT 1 FROM category WHERE c_title=?)",
                    new Object[]{item.title, item.searchTitle, item.itemCount, item.folderCount, item.title});
            if (null != listener) {
                // A total of -1 marks the count as unknown, because the stream length is not read
                // ahead.
                listener.onImport(counter, -1);
                counter++;
            }
        });
    }

    /**
     * Restores edits by item id through addEditedItem. The db argument is not used here.
     */
    private void restoreEdits(SQLiteDatabase db, JSONObject jsonObject, DataImportListener listener) throws JSONException {
        if(jsonObject.has("edit")) {
            JSONArray editJsonArray = jsonObject.getJSONArray("edit");

            int additem = 0;
            int totalItem = editJsonArray.length();
            for (int j = 0; j < editJsonArray.length(); j++) {
                if (null != listener && listener.isProcessTerminated())
                    break;
                JSONObject editJsonObject = (JSONObject)editJsonArray.get(j);

                int id = editJsonObject.getInt("id");
                String editText = editJsonObject.getString("desc");
                int timeStamp;
                // A missing "ts" falls back to the current time in whole seconds since the epoch,
                // cast to int.
                if(editJsonObject.has("ts")) {
                    timeStamp = editJsonObject.getInt("ts");
                } else {
                    timeStamp = (int)(System.currentTimeMillis()/1000);
                }

                DictItem di = new DictItem();
                di.id = id;
                addEditedItem(di,editText,timeStamp);
                if(null != listener) {
                    listener.onImport(additem, totalItem);
                }
                additem++;
            }
        }
    }

    private void restoreEditsStreaming(SQLiteDatabase db, JsonReader jr, DataImportListener listener) throws IOException {
        Timber.v(TAG1,"restore restoreEditsStreaming");
        counter=0;
        boolean isCategoryEnabled = Configuration.isCategoryModeEnabled(context);
        JsonObjectMapperBuilder.Companion.streamArray(jr, JsonObjectMapperBuilder.Companion::readEdit, item -> {
            // The id path is an upsert: the UPDATE covers an existing edit row and the guarded
            // INSERT covers a missing one. This path overwrites with no timestamp comparison.
            if (item.getId() > 0) {
                db.execSQL(
                        "UPDATE edit SET e_desc = ?, e_updated_date = ? " +
                                "WHERE e_i_id = ?",
                        new Object[]{item.getDescription(), item.getTimestamp(), item.getId()}
                );

                db.execSQL(
                        "INSERT INTO edit (e_i_id, e_desc, e_updated_date) " +
                                "SELECT ?, ?, ? " +
                                "WHERE NOT EXISTS (SELECT 1 FROM edit WHERE e_i_id = ?)",
                        new Object[]{item.getId(), item.getDescription(), item.getTimestamp(), item.getId()}
                );

                // Sets the item's edited flag so it matches the restored edit row.
                db.execSQL(
                        "UPDATE items_info SET ii_edited = 1 " +
                                "WHERE ii_i_id = ?",
                        new Object[]{item.getId()}
                );

            } else {
                // On the title path, an existing edit is replaced only if its e_updated_date is
                // older than the imported timestamp.
                String category = "";
                if (isCategoryEnabled) {
                    category = item.getCategory() != null ? item.getCategory() : "";
                    // The LEFT JOIN is filtered on c_title, so only items whose category title
                    // matches are updated.
                    db.execSQL(
                            "UPDATE edit SET e_desc = ?, e_updated_date = ? " +
                                    "WHERE e_i_id = (SELECT ii_i_id FROM items_info LEFT JOIN category ON c_id=ii_col_int_2 " +
                                    "WHERE ii_i_title = ? AND c_title=?) AND  e_updated_date < ?",
                            new Object[]{item.getDescription(), item.getTimestamp(), item.getTitle(), category, item.getTimestamp()}
                    );
                } else {
                    db.execSQL(
                            "UPDATE edit SET e_desc = ?, e_updated_date = ? " +
                                    "WHERE e_i_id = (SELECT ii_i_id FROM items_info " +
                                    "WHERE ii_i_title = ?) AND  e_updated_date < ?",
                            new Object[]{item.getDescription(), item.getTimestamp(), item.getTitle(), item.getTimestamp()}
                    );
                }

                // Selecting from items_info inserts one edit row per matching item. A title with
                // no match inserts nothing. NOT EXISTS keeps at most one edit row per item.
                String query = "INSERT INTO edit (e_i_id, e_desc, e_updated_date) " +
                        "SELECT ii_i_id, ?, ? " +
                        "FROM items_info " +
                        "WHERE ii_i_title = ? " +
                        (isCategoryEnabled ? " AND ii_col_int_2 = (SELECT c_id FROM category WHERE c_title=?) " : "") +
                        "AND NOT EXISTS (SELECT 1 FROM edit WHERE e_i_id = ii_i_id)";

                // The category title is bound only when category mode adds its placeholder, so the
                // array length must follow the same flag as the query.
                if (isCategoryEnabled) {
                    category = item.getCategory() != null ? item.getCategory() : "";
                    db.execSQL(query, new Object[]{item.getDescription(), item.getTimestamp(), item.getTitle(), category});
                    db.execSQL("UPDATE items_info SET ii_edited = 1 WHERE ii_i_title = ? AND ii_col_int_2 = (SELECT c_id FROM category WHERE c_title=?) ", new Object[]{item.getTitle(), category});
                } else {
                    db.execSQL(query, new Object[]{item.getDescription(), item.getTimestamp(), item.getTitle()});
                    db.execSQL("UPDATE items_info SET ii_edited = 1 WHERE ii_i_title = ?", new Object[]{item.getTitle()});
                }
            }
            if (null != listener) {
                listener.onImport(counter, -1);
                counter++;
            }
        });

    }

    /**
     * Both values are ints, so concatenating them into the SQL yields only numeric literals. NOT
     * EXISTS on f_i_id keeps the first stored timestamp for an item.
     */
    private void restoreFavorites(SQLiteDatabase db, JSONObject jsonObject, DataImportListener listener) throws JSONException {
        if(jsonObject.has("favority")) {
            JSONArray favoriteJsonArray = jsonObject.getJSONArray("favority");
            int additem = 0;
            int totalItem = favoriteJsonArray.length();
            for(int j=0; j<favoriteJsonArray.length(); j++) {
                if(null != listener) {
                    if (listener.isProcessTerminated())
                        break;
                }

                JSONObject favoriteJsonObject = (JSONObject)favoriteJsonArray.get(j);
                int id = favoriteJsonObject.getInt("id");

                int timeStamp;
                if(favoriteJsonObject.has("ts")) {
                    timeStamp = favoriteJsonObject.getInt("ts");
                }else {
                    timeStamp = (int)(System.currentTimeMillis()/1000);
                }

                db.execSQL("INSERT INTO favorite (f_i_id, f_created_date) " +
                        "SELECT "+id+","+timeStamp+" " +
                        "WHERE NOT EXISTS(SELECT 1 FROM favorite WHERE f_i_id = "+id+");");

                if(null != listener) {
                    listener.onImport(additem, totalItem);
                }
                additem++;
            }
        }
    }

    private void restoreFavoritesStreaming(SQLiteDatabase db, JsonReader jr, DataImportListener listener) throws IOException {
        Timber.v(TAG1,"restore restoreFavoritesStreaming");
        counter=0;
        boolean isCategoryEnabled = Configuration.isCategoryModeEnabled(context);
        JsonObjectMapperBuilder.Companion.streamArray(jr, JsonObjectMapperBuilder.Companion::readFavorite, item -> {
            Timber.v("restoreFavoritesStreaming: favorite item: " + item.toString());
            // The id path inserts the favorite and then sets the item's ii_fav flag, so both stay
            // in step.
            if (item.id > 0) {
                db.execSQL("INSERT INTO favorite (f_i_id, f_created_date) " +
                        "SELECT " + item.id + "," + item.processDate + " " +
                        "WHERE NOT EXISTS(SELECT 1 FROM favorite WHERE f_i_id = " + item.id + ");");

                db.execSQL("UPDATE items_info " +
                        "SET ii_fav = 1 " +
                        "WHERE ii_i_id = " + item.id);
            } else {
                // With category mode on, the query has two placeholders (title, category title).
                // Without it there is one, matching the two execSQL calls below.
                String query = "INSERT INTO favorite (f_i_id, f_created_date) " +
                        " SELECT ii_i_id, " + item.processDate + " FROM items_info " +
                        (isCategoryEnabled ? " LEFT JOIN category ON ii_col_int_2=c_id " : "") +
                        "WHERE ii_i_title = ? " +
                        (isCategoryEnabled ? " AND c_title = ?" : "") +
                        "  AND NOT EXISTS (" +
                        "      SELECT 1 FROM favorite WHERE f_i_id = ii_i_id " +
                        " );";

                String category = "";
                if (isCategoryEnabled) {
                    // A null categoryItem leaves the empty category title in place for the bind.
                    if(item.categoryItem != null)
                        category = item.categoryItem.title;
                    db.execSQL(query, new Object[]{item.title, category});
                    db.execSQL("UPDATE items_info " +
                            "SET ii_fav = 1 " +
                            "WHERE ii_i_title= ? " +
                            "AND ii_col_int_2 = (SELECT c_id FROM category WHERE c_title=?)", new Object[]{item.title, category});
                } else {
                    db.execSQL(query, new Object[]{item.title});
                    db.execSQL("UPDATE items_info " +
                            "SET ii_fav = 1 " +
                            "WHERE ii_i_title= ?", new Object[]{item.title});
                }
            }
            listener.onImport(counter, -1);
            counter++;
        });

    }

    /**
     * A ts below 1 is replaced by the current time in seconds. Duplicates are judged on the (item
     * id, timestamp) pair, so one item can hold many history rows.
     */
    private void restoreHistory(SQLiteDatabase db, JSONObject jsonObject, DataImportListener listener) throws JSONException {
        if(jsonObject.has("history")) {
            JSONArray historyJsonArray = jsonObject.getJSONArray("history");
            int additem = 0;
            int totalItem = historyJsonArray.length();
            for (int j = 0; j < historyJsonArray.length(); j++) {
                if(null != listener) {
                    if(listener.isProcessTerminated())
                        break;
                }
                JSONObject historyJsonObject = (JSONObject)historyJsonArray.get(j);
                int id = historyJsonObject.getInt("id");
                int ts = historyJsonObject.getInt("ts");
                if(ts<1)
                    ts = (int)(System.currentTimeMillis()/1000);
                db.execSQL("INSERT INTO history (hi_i_id,hi_created_date) " +
                        "SELECT "+id+","+ts+" " +
                        "WHERE NOT EXISTS(SELECT 1 FROM history WHERE hi_i_id="+id+" AND hi_created_date="+ts+");");

                if(null != listener) {
                    listener.onImport(additem, totalItem);
                }
                additem++;
            }
        }

    }

    private void restoreHistoryStreaming(SQLiteDatabase db, JsonReader jr, DataImportListener listener) throws IOException {
        counter=0;
        Timber.v(TAG1,"restore restoreHistoryStreaming");
        boolean isCategoryEnabled = Configuration.isCategoryModeEnabled(context);
        JsonObjectMapperBuilder.Companion.streamArray(jr, JsonObjectMapperBuilder.Companion::readHistory, item -> {
            if (item.getId() > 0) {
                db.execSQL("INSERT INTO history (hi_i_id, hi_created_date) " +
                                "SELECT ?, ? " +
                                "WHERE NOT EXISTS (SELECT 1 FROM history WHERE hi_i_id = ? AND hi_created_date = ?)",
                        new Object[]{item.getId(), item.getTimestamp(), item.getId(), item.getTimestamp()});
            } else {
                // The timestamp appears twice, once as the inserted value and once in the NOT
                // EXISTS check. Each bind array therefore repeats it.
                String query = "INSERT INTO history (hi_i_id, hi_created_date) " +
                        "SELECT ii_i_id, ? " +
                        "FROM items_info " +
                        "WHERE ii_i_title = ? " +
                        (isCategoryEnabled ? " AND ii_col_int_2 = (SELECT c_id FROM category WHERE c_title=?)" : "") +
                        "AND NOT EXISTS (SELECT 1 FROM history WHERE hi_i_id = ii_i_id AND hi_created_date = ? )";
                String category = item.getCategory() != null ? item.getCategory() : "";
                List<Integer> timeStamps = item.getTimestamps();
                // One insert runs per stored timestamp. A title entry with 3 timestamps can add up
                // to 3 rows per matching item.
                for (int timeStamp : timeStamps) {
                    if (isCategoryEnabled) {

                        db.execSQL(query, new Object[]{timeStamp, item.getTitle(), category, timeStamp});
                    } else {
                        db.execSQL(query, new Object[]{timeStamp, item.getTitle(), timeStamp});
                    }
                }
            }
            if (null != listener) {
                listener.onImport(counter, -1);
                counter++;
            }
        });

    }

    /**
     * This older item format is restored only when category mode is off. With it on, the whole
     * array is skipped.
     */
    private void restoreItemsStreamingV1(SQLiteDatabase db, JsonReader jr, DataImportListener listener) throws IOException {
        if(Configuration.isCategoryModeEnabled(context))
            return;
        Timber.v(TAG1,"restore restoreItemsStreamingV1");

        Configuration.isCategoryModeEnabled(context);

        JsonObjectMapperBuilder.Companion.streamArray(jr, JsonObjectMapperBuilder.Companion::readItems, item -> {
            Timber.v(TAG + ": added items: " + item);

            DictItem dictItem = new DictItem();
            dictItem.title = item.getTitle();
            // Items are matched by title. A result of -1 means no item exists, so a new one is
            // added from the backup fields.
            int itemId = itemExists(dictItem);
            if (itemId == -1) {
                dictItem.title  = item.getTitle();
                dictItem.lang = item.getLang();
                dictItem.description = item.getDescription();
                addItem(dictItem);
            } else {
                dictItem.id = itemId;
            }
            // A single timestamp is used for the favorite, note and edit dates. History keeps its
            // own stored timestamps.
            int defaultTS = (int) (System.currentTimeMillis() / 1000);

            if (item.getFavorite())
                addFavorite(dictItem.id, defaultTS);

            if (dictItem.hasNote) {
                NoteItem noteItem = new NoteItem();
                noteItem.setItemId(dictItem.id);
                noteItem.setNote(item.getNoteText());
                noteItem.setPosition(item.getNotePosition());
                noteItem.setCreatedDate(defaultTS);
                noteItem.setUpdateDate(defaultTS);
                addNote(noteItem);
            }

            if (item.getEdit())
                addEditedItem(dictItem, item.getEditText(), defaultTS);

            for (int k = 0; k < item.getHistory().size(); k++) {
                int ts = item.getHistory().get(k);
                addHistory(dictItem.id, ts);
            }

            for (int k = 0; k < item.getBookmark().size(); k++) {
                int bookmarkId = item.getBookmark().get(k);
                addItemToBookmark(dictItem.id, bookmarkId);
            }
        });

    }

    /**
     * Restores full item records by title. An existing item keeps its stored title, language and
     * description.
     */
    private void restoreNewItems(SQLiteDatabase db, JSONObject jsonObject, DataImportListener listener) throws JSONException {
        if(jsonObject.has("items")) {
            HashMap<Integer, Integer> bookmarks = new HashMap<>();

            JSONArray itemsJsonArray = jsonObject.getJSONArray("items");
            int additem = 0;
            int totalItem = itemsJsonArray.length();
            for (int i = 0; i < itemsJsonArray.length(); i++) {
                if (null != listener) {
                    if (listener.isProcessTerminated())
                        break;
                }
                JSONObject itemsJsonObject = (JSONObject) itemsJsonArray.get(i);

                int item_id = itemsJsonObject.getInt("id");
                String title = itemsJsonObject.getString("title");
                String search_title = itemsJsonObject.getString("searchTitle");
                int lang = itemsJsonObject.getInt("lang");
                int category_id = itemsJsonObject.getInt("category_id");
                String category_text = "";
                if(itemsJsonObject.has("category_text"))
                    category_text=itemsJsonObject.getString("category_text");
                String description = itemsJsonObject.getString("description");

                //favorite
                boolean isItemFavorite = itemsJsonObject.getBoolean("favorite");
                // Each missing timestamp field falls back to the current time in seconds, computed
                // separately per field.
                int favoriteTs;
                if (itemsJsonObject.has("favoriteTs")) {
                    favoriteTs = itemsJsonObject.getInt("favoriteTs");
                } else {
                    favoriteTs = (int) (System.currentTimeMillis() / 1000);
                }

                //note
                boolean hasNote = itemsJsonObject.getBoolean("note");
                int createDate;
                if (itemsJsonObject.has("noteCreatedTs")) {
                    createDate = itemsJsonObject.getInt("noteCreatedTs");
                } else {
                    createDate = (int) (System.currentTimeMillis() / 1000);
                }

                int updateDate;
                if (itemsJsonObject.has("noteUpdatedTs")) {
                    updateDate = itemsJsonObject.getInt("noteUpdatedTs");
                } else {
                    updateDate = (int) (System.currentTimeMillis() / 1000);
                }

                String noteText = itemsJsonObject.getString("noteText");
                int notePosition = itemsJsonObject.getInt("notePosition");

                boolean hasEdit = itemsJsonObject.getBoolean("edit");
                String editText = itemsJsonObject.getString("editText");

                JSONArray historyJsonArray = itemsJsonObject.getJSONArray("history");
                JSONArray bookmarkJsonArray = itemsJsonObject.getJSONArray("bookmark");

                DictItem dictItem = new DictItem();
                dictItem.title = title;
                dictItem.id = itemExists(dictItem);
                if (dictItem.id == -1) {
                    dictItem.title  = title;
                    dictItem.lang = lang;
                    dictItem.description = description;
                    addItem(dictItem);
                }

                if(isItemFavorite)
                    addFavorite(dictItem.id,favoriteTs);

                if(hasNote) {
                    NoteItem noteItem = new NoteItem();
                    noteItem.setItemId(dictItem.id);
                    noteItem.setNote(noteText);
                    noteItem.setPosition(notePosition);
                    noteItem.setCreatedDate(createDate);
                    noteItem.setUpdateDate(updateDate);
                    addNote(noteItem);
                }

                if(hasEdit)
                    addEditedItem(dictItem,editText,-1);

                for(int j=0;j<historyJsonArray.length();j++) {
                    int ts = historyJsonArray.getInt(j);
                    addHistory(dictItem.id,ts);
                }

                for(int j=0;j<bookmarkJsonArray.length();j++) {
                    int bookmarkId = bookmarkJsonArray.getInt(j);
                    // Only bookmark ids present in the map are linked. Other ids are dropped
                    // without error.
                    if(bookmarks.containsKey(bookmarkId)) {
                        int importedBookmarkId = bookmarks.get(bookmarkId);
                        addItemToBookmark(dictItem.id,importedBookmarkId);
                    }
                }

                // A category_id of 0 or less leaves the item's category unchanged.
                if (category_id > 0) {

                    // With no category text, the backup's category id is used as is. With text,
                    // the category is looked up by title, and an unknown title leaves the category
                    // unchanged.
                    if(category_text.isEmpty()) {

                        updateItemCategory(dictItem.id, category_id);

                    } else {
                        CategoryItem category = getCategoryIdByTitle(category_text);
                        if(category!=null)
                            updateItemCategory(dictItem.id, category.id);
                    }
                }


                if (null != listener) {
                    listener.onImport(additem, totalItem);
                }
                additem++;
            }
        }
    }
    /**
     * Progress callback for the restores. current is the zero-based index of the element just
     * processed. total is the array length, or -1 in the streaming restores.
     */
    public interface DataImportListener {
        void onImport(int current, int total );
        /**
         * Polled before each element, and only by the JSONObject restores. The streaming ones
         * never call it.
         */
        boolean isProcessTerminated();
    }
}
