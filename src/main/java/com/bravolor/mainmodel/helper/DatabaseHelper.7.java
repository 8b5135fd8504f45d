package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;
import com.bravolor.mainmodel.helper.db.Enums;
import com.bravolor.mainmodel.screen.bookmark.Bookmark;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

public class DatabaseHelper extends SQLiteOpenHelper {

    private Context context;

    static class BookmarkHolder {
        int color;
        int createDate;
        int id;
        List<Integer> items;
        String title;

        BookmarkHolder() {
            items = new ArrayList<>();
        }

        // Lookup key only: holders are compared by id
        BookmarkHolder(int id) {
            this.id = id;
        }

        public void addItem(int itemId) {
            items.add(itemId);
        }

        /**
         * Only id counts. Holders with the same id but different titles or items are equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null || getClass() != obj.getClass())
                return false;
            BookmarkHolder that = (BookmarkHolder) obj;
            return this.id == that.id;
        }

        @Override
        public int hashCode() {
            return id;
        }
    }

    /**
     * Returns one page of a bookmark's items. On a query failure the list is empty; if reading
     * rows fails, the rows read so far are returned.
     */
    public List<DictItem> getBookmarkItems(int bookmarkId, int offset, int limit) {
        List<DictItem> itemsList = new ArrayList<>();

        // The category join is added only in category mode, and c_id is read only then.
        String query = String.format(Enums.QUERY_BOOKMARK_ITEMS_PAGED,
                Configuration.isCategoryModeEnabled(context) ?
                        " LEFT JOIN category ON ii_col_int_2 = c_id " : " ",
                "" + bookmarkId,
                "" + offset,
                "" + limit);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            String message = e.getMessage();
            // Only an error starting with "no such table:" passes true. Every other query failure
            // passes false.
            String errorString = message.substring(0, "no such table:".length());
            if (errorString.equals("no such table:"))
                databaseErrorOccured(true);
            else databaseErrorOccured(false);
            return itemsList;
        }
        try {
            if (cursor.moveToFirst())
                do {
                    DictItem item = new DictItem();
                    item.id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                    item.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                    item.type = DictItem.TYPE_FROMDB;
                    // Without two-language support every item gets lang 0 and ii_lang is not read.
                    item.lang = Configuration.isTwoLanguageSupport(context) ? cursor.getInt(cursor.getColumnIndex("ii_lang")) : 0;
                    item.bookmarkItemId = cursor.getInt(cursor.getColumnIndex("bi_id"));
                    item.bookmarkDate = cursor.getInt(cursor.getColumnIndex("bi_created_date"));
                    // A NULL flag column counts as false. Only the value 1 counts as true.
                    item.isEdited = !cursor.isNull(cursor.getColumnIndex("ii_edited")) && cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1;
                    item.isAdded = !cursor.isNull(cursor.getColumnIndex("ii_added")) && cursor.getInt(cursor.getColumnIndex("ii_added")) == 1;
                    item.hasNote = !cursor.isNull(cursor.getColumnIndex("ii_note")) && cursor.getInt(cursor.getColumnIndex("ii_note")) == 1;

                    if (Configuration.isCategoryModeEnabled(context) && !cursor.isNull(cursor.getColumnIndex("c_id"))) {
                        item.categoryItem = new CategoryItem();
                        item.categoryItem.id = cursor.getInt(cursor.getColumnIndex("c_id"));
                        item.categoryItem.title = cursor.getString(cursor.getColumnIndex("c_title"));
                        item.categoryItem.hasIcon = !cursor.isNull(cursor.getColumnIndex("c_icon")) && cursor.getInt(cursor.getColumnIndex("c_icon")) == 1;
                    }
                    itemsList.add(item);
                } while (cursor.moveToNext());

        } catch (RuntimeException e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }

        return itemsList;
    }

    public List<Integer> getBookmarkItemsId(List<Integer> bookmarks, int limit, int sortId) {
        // Lang 2 means no language filter.
        return getBookmarkItemsId(bookmarks, limit, sortId, 2);
    }

    /**
     * Returns item ids of the given bookmarks. An empty bookmarks list applies no bookmark filter,
     * and limit <= 0 means no LIMIT.
     */
    public List<Integer> getBookmarkItemsId(List<Integer> bookmarks, int limit, int sortId, int lang) {
        List<Integer> values = new ArrayList<>();
        String bookIds = "";

        if (bookmarks.size() > 0) {
            StringBuilder strBuilder = new StringBuilder();
            // Builds a comma list, e.g. [3, 7] gives " AND bi_b_id IN (3,7)".
            for (Integer bookmark : bookmarks) strBuilder.append(strBuilder.length() == 0 ? "" : ",").append(bookmark);
            bookIds = " AND bi_b_id IN (" + strBuilder.toString() + ")";
        }

        String langSelection = lang != 2 ? " AND  ii_lang = " + lang : " ";
        String condition;
        // Sort 0 orders by bookmark id, then newest bookmark entry. Sort 2 orders by title,
        // ignoring case. Any other value gives a random order.
        switch (sortId) {
            case 0:
                condition = " ORDER BY bi_b_id DESC, bi_id DESC ";
                break;
            case 2:
                condition = " ORDER BY ii_i_title COLLATE NOCASE ASC ";
                break;
            default:
                condition = " ORDER BY RANDOM() ";
        }
        String limitStr = limit > 0 ? " LIMIT  " + limit : "";
        String query = String.format(Enums.QUERY_BOOKMARK_ITEMS_GROUPED, langSelection, bookIds, condition, limitStr);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            String message = e.getMessage();
            String errorString = message.substring(0, "no such table:".length());
            if (errorString.equals("no such table:")) databaseErrorOccured(true);
            else databaseErrorOccured(false);
            return values;
        }
        try {
            if (cursor.moveToFirst()) {
                do {
                    values.add(cursor.getInt(cursor.getColumnIndex("ii_i_id")));
                } while (cursor.moveToNext());
            }

        } catch (RuntimeException e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }

        return values;
    }

    public List<Bookmark> getBookmarks() {
        // Offset 0 and Integer.MAX_VALUE as limit fetch all bookmarks.
        return getBookmarks(0, Integer.MAX_VALUE);
    }

    /**
     * Returns only id and color of the bookmarks that hold itemId. Query errors propagate to the
     * caller.
     */
    public List<Bookmark> getBookmarks(int itemId) {
        List<Bookmark> bookmarks = new ArrayList<>();

        Cursor cursor = this.getReadableDatabase().rawQuery(String.format(Enums.QUERY_BOOKMARK_COLORS_BY_ITEM, "" + itemId), null);

        try {
            if (cursor.moveToFirst()) {
                do {
                    Bookmark item = new Bookmark();
                    item.id = cursor.getInt(cursor.getColumnIndex("b_id"));
                    item.color = cursor.getInt(cursor.getColumnIndex("b_color"));
                    bookmarks.add(item);
                } while (cursor.moveToNext());
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }

        return bookmarks;
    }

    /**
     * Exceptions while reading rows are swallowed, and the rows read so far are returned.
     */
    public List<Bookmark> getBookmarks(int start, int limit) {
        List<Bookmark> bookmarks = new ArrayList<>();

        Cursor cursor = this.getReadableDatabase().rawQuery(String.format(Enums.QUERY_BOOKMARKS_WITH_COUNTS_PAGED, "" + start, "" + limit), null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    Bookmark item = new Bookmark();
                    item.id = cursor.getInt(cursor.getColumnIndex("b_id"));
                    item.title = cursor.getString(cursor.getColumnIndex("b_title"));
                    item.color = cursor.getInt(cursor.getColumnIndex("b_color"));
                    item.itemsCount = cursor.getInt(cursor.getColumnIndex("itemsCount"));
                    item.createDate = cursor.getInt(cursor.getColumnIndex("b_created_date"));
                    // updateDate comes from the bookmark_items date column of the query.
                    item.updateDate = cursor.getInt(cursor.getColumnIndex("bi_created_date"));
                    bookmarks.add(item);
                } while (cursor.moveToNext());
            }
        } catch (RuntimeException e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }

        return bookmarks;
    }

    public List<Bookmark> getBookmarks(List<Integer> ids) {
        List<Bookmark> bookmarks = new ArrayList<>();

        // Ids are joined as text, e.g. [1, 2] gives "1,2". Errors from the query propagate.
        Cursor cursor = this.getReadableDatabase().rawQuery(String.format(Enums.QUERY_BOOKMARKS_BY_IDS, "" + TextUtils.join(",", ids)), null);
        try {
            if (cursor.moveToFirst())
                do {
                    Bookmark item = new Bookmark();
                    item.id = cursor.getInt(cursor.getColumnIndex("b_id"));
                    item.color = cursor.getInt(cursor.getColumnIndex("b_color"));
                    item.title = cursor.getString(cursor.getColumnIndex("b_title"));
                    bookmarks.add(item);
                } while (cursor.moveToNext());
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }

        return bookmarks;
    }

    /**
     * Groups bookmark/item rows into one holder per bookmark, each with its item ids. The scan in
     * indexOf is linear, so the time grows with holders times rows.
     */
    public List<BookmarkHolder> getBookmarks(boolean isForBackup) {

        List<BookmarkHolder> bookmarkItemsMap = new ArrayList<>();

        Configuration.isTwoLanguageSupport(context);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            // The LEFT JOINs plus "ii_i_id IS NOT NULL" drop bookmarks with no items. A NULL
            // ii_added counts as not added, so only items with ii_added = 1 are left out.
            cursor = db.rawQuery(" SELECT b_id,ii_i_id,b_title,b_color,b_created_date FROM bookmarks LEFT JOIN bookmark_items ON b_id=bi_b_id LEFT JOIN items_info ON bi_i_id=ii_i_id WHERE ii_i_id IS NOT NULL AND ii_i_title IS NOT NULL " +
                    " AND (" + "ii_added!=1" + " OR ii_added IS NULL)", null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            String message = e.getMessage();
            String errorString = message.substring(0, "no such table:".length());
            if (errorString.equals("no such table:")) databaseErrorOccured(true);
            else databaseErrorOccured(false);
            return bookmarkItemsMap;
        }
        try {
            if (cursor.moveToFirst()) {
                do {
                    int bookmarkId = cursor.getInt(cursor.getColumnIndex("b_id"));
                    int itemId = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                    // Holders are equal by id alone, so this finds an existing holder anywhere in
                    // the list. Rows of one bookmark need not be adjacent.
                    int index = bookmarkItemsMap.indexOf(new BookmarkHolder(bookmarkId));
                    if (index > -1) {
                        bookmarkItemsMap.get(index).addItem(itemId);
                    } else {
                        String title = cursor.getString(cursor.getColumnIndex("b_title"));
                        int color = cursor.getInt(cursor.getColumnIndex("b_color"));
                        int date = cursor.getInt(cursor.getColumnIndex("b_created_date"));
                        BookmarkHolder item = new BookmarkHolder();
                        item.id = bookmarkId;
                        item.title = title;
                        item.color = color;
                        item.createDate = date;
                        item.addItem(itemId);
                        bookmarkItemsMap.add(item);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }

        Log.v("devlog", "devlog: getbookmark count: " + bookmarkItemsMap.size());
        return bookmarkItemsMap;
    }

    public List<Bookmark> getBookmarksWithCountOut(boolean isForBackup, int itemId) {
        List<Bookmark> bookmarks = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        // Lists bookmarks that do not already hold itemId, including empty ones, newest first.
        // count(bi_id) skips NULLs, so an empty bookmark gets COUNT 0.
        Cursor cursor = db.rawQuery(" SELECT *, count(bookmark_items.bi_id) as COUNT  FROM bookmarks " +
                "LEFT JOIN bookmark_items ON bookmarks.b_id = bookmark_items.bi_b_id " +
                "WHERE bookmark_items.bi_b_id is NULL  OR bookmark_items.bi_b_id not in (SELECT bookmark_items.bi_b_id FROM bookmark_items WHERE bookmark_items.bi_i_id =?) " +
                " GROUP BY b_id ORDER BY " + "b_created_date DESC",
                new String[]{"" + itemId});
        try {
            if (cursor.moveToFirst()) {
                do {
                    Bookmark item = new Bookmark();
                    item.id = cursor.getInt(cursor.getColumnIndex("b_id"));
                    item.title = cursor.getString(cursor.getColumnIndex("b_title"));
                    item.color = cursor.getInt(cursor.getColumnIndex("b_color"));
                    item.createDate = cursor.getInt(cursor.getColumnIndex("b_created_date"));
                    item.itemsCount = cursor.getInt(cursor.getColumnIndex("COUNT"));
                    bookmarks.add(item);
                } while (cursor.moveToNext());
            }
        } catch (RuntimeException e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }

        return bookmarks;
    }

    public List<DictItem> getCategories(CategoryItem catItem) {
        List<DictItem> itemsList = new ArrayList<>();

        String query;
        if (Configuration.isSortByLastName(context)) {
            // Swaps the words of titles with exactly one space, e.g. "Ada Lovelace" sorts and
            // shows as "Lovelace Ada". Titles with no spaces or two or more are unchanged.
            query = String.format("SELECT *, " +
                    "CASE " +
                    "WHEN (LENGTH(c_title) - LENGTH(REPLACE(c_title, ' ', ''))) = 1 " +
                    "THEN SUBSTR(c_title, INSTR(c_title, ' ') + 1) || ' ' || SUBSTR(c_title, 1, INSTR(c_title, ' ') - 1) " +
                    "ELSE c_title " +
                    "END AS computed_title " +
                    "FROM category " +
                    "WHERE c_p_id=%d " +
                    "ORDER BY computed_title;", catItem.id);
            Timber.v("devlog123:" + query);
        } else {
            query = String.format(Enums.QUERY_CATEGORIES_BY_PARENT, catItem.id);
        }

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            String message = e.getMessage();
            String errorString = message.substring(0, "no such table:".length());
            if (errorString.equals("no such table:")) databaseErrorOccured(true);
            else databaseErrorOccured(false);
            return itemsList;
        }
        try {
            if (cursor.moveToFirst()) {
                // New or updated rows are inserted at the front, in order, and the rest are
                // appended. Rows A(new), B, C(updated) become A, C, B.
                int startFirstIndex = 0;
                do {
                    CategoryItem item = new CategoryItem();
                    item.id = cursor.getInt(cursor.getColumnIndex("c_id"));
                    item.parentId = cursor.getInt(cursor.getColumnIndex("c_p_id"));
                    item.index_1 = cursor.getInt(cursor.getColumnIndex("c_index_1"));
                    item.index_2 = cursor.getInt(cursor.getColumnIndex("c_index_2"));
                    item.itemCount = cursor.getInt(cursor.getColumnIndex("c_i_count"));
                    item.folderCount = cursor.getInt(cursor.getColumnIndex("c_f_count"));
                    // Only the last-name query yields computed_title. Otherwise the index is -1
                    // and c_title is used.
                    int columnIndex = cursor.getColumnIndex("computed_title");
                    if (columnIndex != -1 && !cursor.isNull(columnIndex)){
                        item.title = cursor.getString(columnIndex);
                    } else {
                        item.title = cursor.getString(cursor.getColumnIndex("c_title"));
                    }
                    item.searchTitle = cursor.getString(cursor.getColumnIndex("c_s_title"));
                    item.hasIcon = !cursor.isNull(cursor.getColumnIndex("c_icon")) && cursor.getInt(cursor.getColumnIndex("c_icon")) == 1;
                    item.isNew = !cursor.isNull(cursor.getColumnIndex("c_is_new")) && cursor.getInt(cursor.getColumnIndex("c_is_new")) == 1;
                    item.isUpdated = !cursor.isNull(cursor.getColumnIndex("c_is_updated")) && cursor.getInt(cursor.getColumnIndex("c_is_updated")) == 1;
                    item.isAdded = !cursor.isNull(cursor.getColumnIndex("c_col_3")) && cursor.getInt(cursor.getColumnIndex("c_col_3")) == 1;

                    item.type = DictItem.TYPE_CATEGORY;
                    // New or updated categories go to the top, keeping their order
                    if (item.isNew || item.isUpdated) {
                        itemsList.add(startFirstIndex, item);
                        startFirstIndex++;
                    } else
                        itemsList.add(item);
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }

        return itemsList;
    }

    public List<CategoryItem> getCategories(List<Integer> ids) {
        List<CategoryItem> itemsList = new ArrayList<>();
        String query = String.format(Enums.QUERY_CATEGORIES_BY_IDS, TextUtils.join(",", ids));

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            String message = e.getMessage();
            String errorString = message.substring(0, "no such table:".length());
            if (errorString.equals("no such table:")) databaseErrorOccured(true);
            else databaseErrorOccured(false);
            return itemsList;
        }
        try {
            // Unlike the parent-id variant, there is no computed_title or c_s_title here. The
            // title is always c_title.
            if (cursor.moveToFirst()) {
                // Same front-first order as getCategories: new or updated first, keeping their
                // query order.
                int startFirstIndex = 0;
                do {
                    CategoryItem item = new CategoryItem();
                    item.id = cursor.getInt(cursor.getColumnIndex("c_id"));
                    item.parentId = cursor.getInt(cursor.getColumnIndex("c_p_id"));
                    item.index_1 = cursor.getInt(cursor.getColumnIndex("c_index_1"));
                    item.index_2 = cursor.getInt(cursor.getColumnIndex("c_index_2"));
                    item.itemCount = cursor.getInt(cursor.getColumnIndex("c_i_count"));
                    item.folderCount = cursor.getInt(cursor.getColumnIndex("c_f_count"));
                    item.title = cursor.getString(cursor.getColumnIndex("c_title"));
                    item.hasIcon = !cursor.isNull(cursor.getColumnIndex("c_icon")) && cursor.getInt(cursor.getColumnIndex("c_icon")) == 1;
                    item.isNew = !cursor.isNull(cursor.getColumnIndex("c_is_new")) && cursor.getInt(cursor.getColumnIndex("c_is_new")) == 1;
                    item.isUpdated = !cursor.isNull(cursor.getColumnIndex("c_is_updated")) && cursor.getInt(cursor.getColumnIndex("c_is_updated")) == 1;

                    item.type = DictItem.TYPE_CATEGORY;
                    if (item.isNew || item.isUpdated) {
                        itemsList.add(startFirstIndex, item);
                        startFirstIndex++;
                    } else
                        itemsList.add(item);
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }

        return itemsList;
    }

    /**
     * Returns null when no category matches or the query fails. Only id is filled, taken from the
     * first row.
     */
    public CategoryItem getCategoryIdByTitle(String title) {
        CategoryItem item = null;
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            cursor = db.rawQuery(Enums.QUERY_CATEGORY_BY_TITLE, new String[]{title});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                item = new CategoryItem();
                item.id = cursor.getInt(cursor.getColumnIndex("c_id"));
            }
        } catch (RuntimeException ignored) {
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }

        return item;
    }

    /**
     * A null language collects characters from titles in every language. An empty result gives an
     * empty set.
     */
    public Set<Character> getCharacterSet(Integer language) {
        final SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            if (language != null) {
                cursor = db.rawQuery("SELECT ii_i_title FROM items_info WHERE ii_lang = ?", new String[]{"" + language});
            } else {
                cursor = db.rawQuery("SELECT ii_i_title FROM items_info", null);
            }
        } catch (RuntimeException ignored) {
            return new HashSet<>();
        }

        if (cursor == null) {
            return new HashSet<>();
        }
        Set<Character> characterSet = new HashSet<>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    // toUpperCase() uses the default locale, so the set can differ between
                    // devices. Characters are UTF-16 units, so a supplementary character adds its
                    // two surrogates.
                    String word = cursor.getString(0).toUpperCase();
                    for (char c : word.toCharArray()) {
                        characterSet.add(c);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (!cursor.isClosed()) cursor.close();
        }
        return characterSet;
    }
}
