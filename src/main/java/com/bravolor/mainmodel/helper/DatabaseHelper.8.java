package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import com.bravolor.mainmodel.extension.ListUtils;
import com.bravolor.mainmodel.helper.db.Enums;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Read-side queries for favorites, history, edits and single items. Across these methods, a lang
 * of 2 stands for all languages.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private Context context;


    /**
     * Returns edited items joined with their info rows, paged by offset and limit, without any
     * ordering.
     */
    public List<DictItem> getEditedItems(int offset, int limit) {
        SQLiteDatabase db = this.getReadableDatabase();
        boolean categoryMode = Configuration.isCategoryModeEnabled(this.context);
        // SQLite reads "LIMIT a, b" as offset a and count b. For example, offset 20 and limit 10
        // return rows 21 to 30.
        String sql = "SELECT * FROM edit INNER JOIN items_info ON ii_i_id=e_i_id" + (categoryMode ? " LEFT JOIN category ON ii_col_int_2=c_id" : "") + " LIMIT " + offset + ", " + limit;
        Cursor cursor = db.rawQuery(sql, null);
        List<DictItem> editItems = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    DictItem item = new DictItem();
                    item.processDate = cursor.getInt(cursor.getColumnIndex("e_updated_date"));
                    item.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                    // The blob is decoded with the platform default charset.
                    item.description = new String(cursor.getBlob(cursor.getColumnIndex("e_desc")));
                    boolean it = Configuration.isTwoLanguageSupport(context);
                    // With single-language support every item gets lang 0.
                    item.lang = it ? cursor.getInt(cursor.getColumnIndex("ii_lang")) : 0;
                    item.isAdded = !cursor.isNull(cursor.getColumnIndex("ii_added")) && cursor.getInt(cursor.getColumnIndex("ii_added")) == 1;
                    // c_title exists only when the category join was added above, so the join and
                    // this read depend on the same setting.
                    if (Configuration.isCategoryModeEnabled(this.context) && !cursor.isNull(cursor.getColumnIndex("ii_col_int_2"))) {
                        item.categoryItem = new CategoryItem();
                        item.categoryItem.title = cursor.getString(cursor.getColumnIndex("c_title"));
                    }

                    editItems.add(item);
                } while (cursor.moveToNext());

            }
        } catch (Exception e) {
            // Errors are swallowed. Rows read before the failure are still returned.
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return editItems;
    }


    public List<Integer> getFavoriteItemsId(int limit, int sort) {
        // 2 selects all languages.
        return this.getFavoriteItemsId(limit, sort, 2);
    }

    public List<Integer> getFavoriteItemsId(int limit, int sort, int lang) {
        List<Integer> favorityItemIds = new ArrayList<>();
        String orderBy;
        // Sort 0 gives the newest favorites first by f_id, 2 gives titles without case, and any
        // other value gives a random order on every call.
        switch (sort) {
            case 0:
                orderBy = " ORDER BY f_id DESC ";
                break;
            case 2:
                orderBy = " ORDER BY ii_i_title COLLATE NOCASE ASC ";
                break;
            default:
                orderBy = " ORDER BY RANDOM() ";
        }

        // A lang of 2 means no language filter. Any other value restricts rows to that ii_lang.
        String langClause = lang != 2 ? " AND ii_lang = " + lang + " " : " ";
        // The arguments fill Enums.b16 in order: language filter, ordering, limit. A limit of 0 or
        // less leaves the result unbounded.
        String sql = String.format(Enums.b16, langClause, orderBy, limit > 0 ? " LIMIT " + limit : "");
        Timber.v("select query: " + sql);
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            cursor = db.rawQuery(sql, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            String errorMessageNoSuchTable = "no such table:";
            // A missing table is reported with databaseErrorOccured(true) and any other query
            // failure with false. Both paths return the still-empty list.
            boolean tableNotFound = e.getMessage().substring(0, errorMessageNoSuchTable.length()).equals(errorMessageNoSuchTable);
            if (tableNotFound) {
                databaseErrorOccured(true);
                return favorityItemIds;
            }

            databaseErrorOccured(false);
            return favorityItemIds;
        }


        try {
            if (cursor.moveToFirst()) {

                do {
                    favorityItemIds.add(cursor.getInt(cursor.getColumnIndex("ii_i_id")));

                } while (cursor.moveToNext());
            }
        } catch (RuntimeException runtimeException) {
            // The isClosed check keeps the finally block from closing the cursor a second time.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return favorityItemIds;
    }

    public int getFavoritesCount() {
        return this.getFavoritesCount(2);
    }

    public int getFavoritesCount(int lang) {
        SQLiteDatabase db = this.getReadableDatabase();
        // This filter starts with WHERE rather than AND, unlike the clauses passed to the other
        // templates, so it has to fit where Enums.b19 places it.
        String langClause = lang != 2 ? " WHERE ii_lang=" + lang : " ";
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = db.rawQuery(String.format(Enums.b19, langClause), null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }
        } catch (RuntimeException e) {
            return 0;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return count;
    }

    public List<DictItem> getFavorities(int offset, int limit, int sort) {
        List<DictItem> favorityItems = new ArrayList<>();
        boolean it = Configuration.isTwoLanguageSupport(context);
        String listColumn = "f_created_date";
        String direction = Enums.DESC;
        // Sort 0 and unknown values order by f_created_date descending, 1 ascending. 2 and 3 order
        // by title without case, descending and ascending.
        if (sort == 2) {
            listColumn = "ii_i_title";
            direction = " COLLATE NOCASE " + Enums.DESC;
        } else if (sort == 3) {
            listColumn = "ii_i_title";
            direction = " COLLATE NOCASE " + Enums.ASC;
        } else if (sort == 1) {
            direction = Enums.ASC;
        } else if (sort == 0) {
            direction = Enums.DESC;
        }

        // The chosen sort is stored before the query runs, so it is saved even when the query
        // fails.
        Configuration.setLastValue(context, "last_favorite_sort_column", listColumn);
        Configuration.setLastValue(context, "last_favorite_sort_type", direction);

        String categoryConditionWhere = Configuration.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id" : "";
        // A limit of 0 or less is replaced by 100 here. The id queries instead drop the LIMIT
        // clause entirely.
        String query = String.format(Enums.b21,
                categoryConditionWhere,
                listColumn,
                direction,
                "" + offset,
                (limit > 0 ? limit : 100));

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            String errorMessageNoSuchTable = "no such table:";
            boolean tableNotFound = e.getMessage().substring(0, errorMessageNoSuchTable.length()).equals(errorMessageNoSuchTable);
            if (tableNotFound) {
                databaseErrorOccured(true);
                return favorityItems;
            }
            databaseErrorOccured(false);
            return favorityItems;
        }
        try {
            if (cursor.moveToFirst()) {
                do {
                    DictItem item = new DictItem();
                    item.id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                    item.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                    item.type = DictItem.TYPE_FROMDB;

                    int lang = it ? cursor.getInt(cursor.getColumnIndex("ii_lang")) : 0;
                    item.lang = lang;

                    // Every row comes from the favorites query, so favorite is always 1.
                    item.favorite = 1;
                    // dates stored in milliseconds are converted to seconds
                    item.favoriteDate = (cursor.getLong(cursor.getColumnIndex("f_created_date")) > 2147483647L)
                            ? ((int) (cursor.getLong(cursor.getColumnIndex("f_created_date")) / 1000))
                            : (cursor.getInt(cursor.getColumnIndex("f_created_date")));
                    item.isEdited = !cursor.isNull(cursor.getColumnIndex("ii_edited")) && cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1;
                    item.isAdded = !cursor.isNull(cursor.getColumnIndex("ii_added")) && cursor.getInt(cursor.getColumnIndex("ii_added")) == 1;
                    item.hasNote = !cursor.isNull(cursor.getColumnIndex("ii_note")) && cursor.getInt(cursor.getColumnIndex("ii_note")) == 1;
                    if (Configuration.isCategoryModeEnabled(context) && !cursor.isNull(cursor.getColumnIndex("ii_col_int_2"))) {
                        item.categoryItem = new CategoryItem();
                        item.categoryItem.id = cursor.getInt(cursor.getColumnIndex("c_id"));
                        item.categoryItem.title = cursor.getString(cursor.getColumnIndex("c_title"));
                        item.categoryItem.hasIcon = !cursor.isNull(cursor.getColumnIndex("c_icon")) && cursor.getInt(cursor.getColumnIndex("c_icon")) == 1;
                    }
                    favorityItems.add(item);
                } while (cursor.moveToNext());

            }
        } catch (RuntimeException e) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return favorityItems;
    }

    public int getHistoryCountByDate(int date) {
        return getHistoryCountByDate(date, 2);
    }

    public int getHistoryCountByDate(int date, int lang) {
        SQLiteDatabase db = getReadableDatabase();
        String langClause = (lang != 2) ? " AND ii_lang = " + lang : " ";
        // Only rows strictly newer than date are counted. A date of 0 or less removes the date
        // filter.
        String dateClause = (date > 0) ? " AND hi_created_date > " + date : "";
        String sql = String.format(Enums.b20, langClause, dateClause);

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            // The result is the number of rows returned, not a value read from them. A query
            // failure yields 0.
            return cursor.getCount();
        } catch (RuntimeException runtimeException) {
            return 0;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    public List<Integer> getHistoryItemsId(int limit, int date, int sort, int lang) {
        List<Integer> idList = new ArrayList<>();

        String langClause = (lang != 2) ? " AND ii_lang = " + lang + " " : " ";
        String dateClause = date > 0 ? " AND hi_created_date > " + date : "";

        String orderBy;
        switch (sort) {
            case 0:
                orderBy = " ORDER BY hi_id DESC ";
                // Same sort codes as the favorite ids, with hi_id giving the newest first.
                break;
            case 2:
                orderBy = " ORDER BY ii_i_title COLLATE NOCASE ASC ";
                break;
            default:
                orderBy = " ORDER BY RANDOM() ";
        }

        // Language and date filters share one placeholder, so they are concatenated before
        // formatting.
        String sql = String.format(Enums.b23,
                langClause + dateClause,
                orderBy,
                limit > 0 ? " LIMIT " + limit : "");

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            String errorMessageNoSuchTable = "no such table:";
            boolean tableNotFound = e.getMessage().substring(0, errorMessageNoSuchTable.length()).equals(errorMessageNoSuchTable);
            if (tableNotFound) {
                databaseErrorOccured(true);
                return idList;
            }

            databaseErrorOccured(false);
            return idList;
        }

        try {
            if (cursor.moveToFirst()) {
                do {
                    idList.add(cursor.getInt(cursor.getColumnIndex("ii_i_id")));
                } while (cursor.moveToNext());
            }
        } catch (RuntimeException runtimeException) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return idList;
    }

    public List<DictItem> getHistoryV2(int sort, int offset) {
        // The argument order differs from getHistoryV3: sort comes before offset here, and the
        // limit is fixed at 100.
        return this.getHistoryV3(offset, 100, sort);
    }

    public List<DictItem> getHistoryV3(int offset, int limit, int sort) {
        List<DictItem> items = new ArrayList<>();
        // Sort 0 and any unknown value order by last_date descending. 1 is last_date ascending, 2
        // and 3 are title descending and ascending without case, and 4 and 5 are viewcount
        // descending and ascending.
        String orderColumn = "last_date";
        String direction = Enums.DESC;
        if (sort == 1) {
            direction = Enums.ASC;
        } else if (sort == 5) {
            direction = Enums.ASC;
            orderColumn = "viewcount";
        } else if (sort == 4) {
            direction = Enums.DESC;
            orderColumn = "viewcount";
        } else if (sort == 2) {
            direction = " COLLATE NOCASE " + Enums.DESC;
            orderColumn = "ii_i_title";
        } else if (sort == 3) {
            direction = " COLLATE NOCASE " + Enums.ASC;
            orderColumn = "ii_i_title";
        }
        Configuration.setLastValue(context, "last_history_sort_column", orderColumn);
        Configuration.setLastValue(context, "last_history_sort_type", direction);

        String categoryConditionWhere = Configuration.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id " : " ";
        String query = String.format(Enums.b223,
                categoryConditionWhere,
                orderColumn,
                direction,
                "" + offset,
                ("" + limit));

        Timber.v("history: sql: " + query);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            // Unlike the favorites and history-id queries, a failure here does not call
            // databaseErrorOccured. It only logs and returns the empty list.
            return items;
        }

        try {
            if (cursor.moveToFirst()) {
                do {
                    // hi_created_date values above 2147483647 are in milliseconds. For example,
                    // 1700000000000 becomes 1700000000 seconds.
                    HistoryItem item = new HistoryItem();
                    // dates stored in milliseconds are converted to seconds
                    item.createdDate = cursor.getLong(cursor.getColumnIndex("hi_created_date")) > 2147483647L
                            ? ((int) (cursor.getLong(cursor.getColumnIndex("hi_created_date")) / 1000))
                            : (cursor.getInt(cursor.getColumnIndex("hi_created_date")));
                    item.historyId = cursor.getInt(cursor.getColumnIndex("hi_id"));
                    item.viewCount = cursor.getInt(cursor.getColumnIndex("viewcount"));
                    item.id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                    item.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));

                    int lang = Configuration.isTwoLanguageSupport(context) ? cursor.getInt(cursor.getColumnIndex("ii_lang")) : 0;
                    item.lang = lang;

                    // A null ii_fav counts as 0. Any other value is kept as stored, not reduced to
                    // 0 or 1.
                    item.favorite = cursor.isNull(cursor.getColumnIndex("ii_fav")) ? 0 : (cursor.getInt(cursor.getColumnIndex("ii_fav")));
                    item.isEdited = !cursor.isNull(cursor.getColumnIndex("ii_edited")) && cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1;
                    item.isAdded = !cursor.isNull(cursor.getColumnIndex("ii_added")) && cursor.getInt(cursor.getColumnIndex("ii_added")) == 1;
                    item.hasNote = !cursor.isNull(cursor.getColumnIndex("ii_note")) && cursor.getInt(cursor.getColumnIndex("ii_note")) == 1;
                    if (Configuration.isCategoryModeEnabled(context) && !cursor.isNull(cursor.getColumnIndex("c_id"))) {
                        item.categoryItem = new CategoryItem();
                        item.categoryItem.id = cursor.getInt(cursor.getColumnIndex("c_id"));
                        item.categoryItem.title = cursor.getString(cursor.getColumnIndex("c_title"));
                        item.categoryItem.hasIcon = !cursor.isNull(cursor.getColumnIndex("c_icon")) && cursor.getInt(cursor.getColumnIndex("c_icon")) == 1;
                    }

                    items.add(item);
                } while (cursor.moveToNext());
            }
        } catch (RuntimeException e) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * Returns one item whose title has exactly length characters, all from alphabet, chosen by
     * day. Returns null when nothing matches or the query fails.
     */
    public DictItem getItem(int lang, int length, int day, String alphabet) {
        boolean twoLanguageSupport = Configuration.isTwoLanguageSupport(context);

        List<String> columns = new ArrayList<>();
        List<String> conditions = new ArrayList<>();
        // Every condition below has the form "aN in temp", so temp must form an SQL value list
        // built from the characters of alphabet.
        String temp = ListUtils.Companion.joinTo("','", "('", "')", alphabet);

        // Adds one column per character position, a1 to aN, each taken with substr. Together with
        // the length check, every character of a matching title must come from alphabet.
        for (int i = 1; i <= length; i++) {
            columns.add("substr(ii_i_title," + i + ",1) a" + i);
            conditions.add("a" + i + " in " + temp);
        }
        columns.add("ii_i_id");
        columns.add("ii_i_title");

        // stable pseudo-random ordering derived from the item id
        columns.add("((1103515245*ii_i_id+12345)%2147483648) order_column");

        if (twoLanguageSupport) {
            conditions.add("ii_lang = " + lang);
        }
        conditions.add("LENGTH(ii_i_title) = " + length);

        // Rows are ordered by the id-derived column, so the order does not depend on how rows were
        // inserted.
        String query = "SELECT " + ListUtils.Companion.joinTo(",", "", "", columns) + " FROM items_info WHERE " + ListUtils.Companion.joinTo(" AND ", "", "", conditions) + " ORDER BY order_column ";

        Log.v("hasandb", "hasandb: sql:" + query);
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = null;

        DictItem item = null;
        try {
            cursor = db.rawQuery(query, null);

            if (cursor.getCount() > 0) {
                // The pick depends only on day and the matching titles, so the same day always
                // returns the same item while the set is unchanged. For example, with 10 matching
                // titles and day 23, position 3 is read.
                int p = day % cursor.getCount();
                cursor.moveToPosition(p);
                item = new DictItem();
                item.id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                item.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
            }
        } catch (RuntimeException runtimeException) {
            runtimeException.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return item;
    }

    /**
     * Loads a single item with its body, flags and optional category and bookmarks. Returns null
     * when the id is not found.
     */
    public DictItem getItem(int itemId, boolean isLoadBookmarks, boolean isMainContent) {
        boolean twoLanguageSupport = Configuration.isTwoLanguageSupport(context);
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = null;

        DictItem item = null;
        try {
            String query = "SELECT * FROM items_info LEFT JOIN items ON ii_i_id=i_id LEFT JOIN edit ON ii_i_id=e_i_id" +
                    (Configuration.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id " : " ") +
                    " WHERE ii_i_id=?";

            // itemId is bound as a query argument, unlike the values in the other queries, which
            // are concatenated into the SQL.
            cursor = db.rawQuery(query, new String[]{"" + itemId});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                item = new DictItem();
                item.id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                item.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));

                int lang = twoLanguageSupport ? cursor.getInt(cursor.getColumnIndex("ii_lang")) : 0;
                item.lang = lang;

                item.favorite = cursor.isNull(cursor.getColumnIndex("ii_fav")) ? 0 : (cursor.getInt(cursor.getColumnIndex("ii_fav")));
                item.hasNote = !cursor.isNull(cursor.getColumnIndex("ii_note")) && cursor.getInt(cursor.getColumnIndex("ii_note")) == 1;
                item.isEdited = !cursor.isNull(cursor.getColumnIndex("ii_edited")) && cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1;
                item.isAdded = !cursor.isNull(cursor.getColumnIndex("ii_added")) && cursor.getInt(cursor.getColumnIndex("ii_added")) == 1;

                // An edited item takes its body from the edit table, otherwise from items. Both
                // come from LEFT JOINs, so either may be null.
                if (item.isEdited) {
                    item.body = cursor.getBlob(cursor.getColumnIndex("e_desc"));
                } else {
                    item.body = cursor.getBlob(cursor.getColumnIndex("i_body"));
                }

                if (Configuration.isCategoryModeEnabled(context) && !cursor.isNull(cursor.getColumnIndex("c_id"))) {
                    item.categoryItem = new CategoryItem();
                    item.categoryItem.id = cursor.getInt(cursor.getColumnIndex("c_id"));
                    item.categoryItem.title = cursor.getString(cursor.getColumnIndex("c_title"));
                    item.categoryItem.hasIcon = !cursor.isNull(cursor.getColumnIndex("c_icon")) && cursor.getInt(cursor.getColumnIndex("c_icon")) == 1;
                }

                // Bookmarks come from a separate query made while this cursor is still open.
                if (isLoadBookmarks) {
                    item.bookmarkList = this.getItemBookmarks(itemId);

                }

            }
        } catch (RuntimeException runtimeException) {
            // errors are ignored; whatever was read so far is returned
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return item;
    }

}
