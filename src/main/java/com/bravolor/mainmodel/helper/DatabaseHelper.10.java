package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import com.bravolor.mainmodel.helper.db.Enums;
import com.bravolor.mainmodel.screen.note.NoteItem;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class DatabaseHelper extends SQLiteOpenHelper {

    private Context context;

    /**
     * Returns the ids of items in random order, optionally restricted to the given categories and
     * to one language.
     */
    public List<Integer> getItemsIdRandom(int limit, int languageType, List<Integer> categoryIds) {
        List<Integer> itemIds = new ArrayList<>();
        StringBuilder whereBuilder = new StringBuilder();

        if (categoryIds != null && categoryIds.size() > 0) {
            StringBuilder ids = new StringBuilder();
            for (Integer id : categoryIds) {
                // Ids are joined with commas. For example, [3, 7, 9] becomes "ii_col_int_2 IN
                // (3,7,9)".
                ids.append(ids.length() == 0 ? "" + id : "," + id);
            }
            if (whereBuilder.length() > 0) whereBuilder.append(" AND ");
            whereBuilder.append("ii_col_int_2" + " IN (" + ids.toString() + ")");
        }

        // Only language types 0 and 1 add a filter. Any other value leaves the language
        // unrestricted.
        if (languageType == 0) {
            if (whereBuilder.length() > 0) whereBuilder.append(" AND ");
            whereBuilder.append(" ii_lang = 0 ");
        } else if (languageType == 1) {
            if (whereBuilder.length() > 0) whereBuilder.append(" AND ");
            whereBuilder.append("  ii_lang = 1 ");
        }

        String whereClause = whereBuilder.length() > 0 ? " WHERE " + whereBuilder.toString() : "";
        // A limit of zero or less drops the LIMIT clause, so all matching ids are returned in
        // random order.
        String limitClause = limit > 0 ? "LIMIT " + limit : "";

        // The format takes the WHERE clause first and the LIMIT clause second.
        String query = String.format(Enums.QUERY_RANDOM_ITEMS,
                whereClause,
                limitClause);

        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, null);
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
            // A message starting with "no such table:" is reported as a missing table (true). Any
            // other query failure is reported as false. In both cases an empty list is returned.
            if (
                    ex.getMessage().substring(0, "no such table:".length()).equals("no such table:")
            ) {
                databaseErrorOccured(true);
            } else {
                databaseErrorOccured(false);
            }
            return itemIds;
        }
        try {
            if (cursor.moveToFirst()) {
                do {
                    int itemID = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                    itemIds.add(itemID);
                } while (cursor.moveToNext());
            }
        } catch (RuntimeException e) {

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return itemIds;
    }

    /**
     * Works like getItemsIdRandom, but keeps only titles suited for listening.
     */
    public List<Integer> getItemsIdRandomForListening(int limit, int languageType, List<Integer> categoryIds) {
        List<Integer> itemIds = new ArrayList<>();
        StringBuilder whereBuilder = new StringBuilder();

        if (categoryIds != null && categoryIds.size() > 0) {
            StringBuilder ids = new StringBuilder();
            for (Integer id : categoryIds) {
                ids.append(ids.length() == 0 ? "" + id : "," + id);
            }
            if (whereBuilder.length() > 0) whereBuilder.append(" AND ");
            whereBuilder.append("ii_col_int_2" + " IN (" + ids + ")");
        }

        if (languageType == 0) {
            if (whereBuilder.length() > 0) whereBuilder.append(" AND ");
            whereBuilder.append(" ii_lang = 0 ");
        } else if (languageType == 1) {
            if (whereBuilder.length() > 0) whereBuilder.append(" AND ");
            whereBuilder.append("  ii_lang = 1 ");
        }


        //for better listening: single plain words longer than four characters only
        if (whereBuilder.length() > 0) whereBuilder.append(" AND ");
        // The patterns exclude titles containing a space, hyphen, comma, equals sign, dot or
        // parenthesis. LENGTH > 4 keeps titles of at least five characters.
        whereBuilder.append(" ii_i_title NOT LIKE '% %'");
        whereBuilder.append(" AND ii_i_title NOT LIKE '%-%' ");
        whereBuilder.append(" AND ii_i_title NOT LIKE '%,%' ");
        whereBuilder.append(" AND ii_i_title NOT LIKE '%=%' ");
        whereBuilder.append(" AND ii_i_title NOT LIKE '%.%' ");
        whereBuilder.append(" AND ii_i_title NOT LIKE '%)%' ");
        whereBuilder.append(" AND ii_i_title NOT LIKE '%(%' ");
        whereBuilder.append(" AND LENGTH(ii_i_title) > 4");

        String whereClause = whereBuilder.length() > 0 ? " WHERE " + whereBuilder : "";
        String limitClause = limit > 0 ? "LIMIT " + limit : "";

        String query = String.format(Enums.QUERY_RANDOM_ITEMS,
                whereClause,
                limitClause);

        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, null);
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
            if (
                    ex.getMessage().substring(0, "no such table:".length()).equals("no such table:")
            ) {
                databaseErrorOccured(true);
            } else {
                databaseErrorOccured(false);
            }
            return itemIds;
        }
        try {
            if (cursor.moveToFirst()) {
                do {
                    int itemID = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                    itemIds.add(itemID);
                } while (cursor.moveToNext());
            }
        } catch (RuntimeException e) {

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return itemIds;
    }

    /**
     * Like getItemsIdRandom, but it returns id and title pairs. This relies on the alternate query
     * also selecting ii_i_title.
     */
    public List<DictItem> getItemsRandom(int limit, int languageType, List<Integer> categoryIds) {
        List<DictItem> items = new ArrayList<>();
        StringBuilder whereBuilder = new StringBuilder();

        if (categoryIds != null && categoryIds.size() > 0) {
            StringBuilder ids = new StringBuilder();
            for (Integer id : categoryIds) {
                ids.append(ids.length() == 0 ? "" + id : "," + id);
            }
            if (whereBuilder.length() > 0) whereBuilder.append(" AND ");
            whereBuilder.append("ii_col_int_2" + " IN (" + ids.toString() + ")");
        }

        if (languageType == 0) {
            if (whereBuilder.length() > 0) whereBuilder.append(" AND ");
            whereBuilder.append(" ii_lang = 0 ");
        } else if (languageType == 1) {
            if (whereBuilder.length() > 0) whereBuilder.append(" AND ");
            whereBuilder.append("  ii_lang =1 ");
        }

        String whereClause = whereBuilder.length() > 0 ? " WHERE " + whereBuilder.toString() : "";
        String limitClause = limit > 0 ? "LIMIT " + limit : "";

        String query = String.format(Enums.QUERY_RANDOM_ITEMS_ALTERNATE,
                whereClause,
                limitClause);

        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, null);
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
            if (
                    ex.getMessage().substring(0, "no such table:".length()).equals("no such table:")
            ) {
                databaseErrorOccured(true);
            } else {
                databaseErrorOccured(false);
            }
            return items;
        }
        try {
            if (cursor.moveToFirst()) {
                do {
                    int itemID = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                    String title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                    items.add(new DictItem(itemID, title, 0, 0));
                } while (cursor.moveToNext());
            }
        } catch (RuntimeException e) {

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * Returns one page of up to 100 rows for the search text, the category node and the search
     * scope. This may be a mix of CategoryItem and DictItem rows. It returns an empty list when
     * the query fails and null when no cursor is produced.
     */
    public List<DictItem> getItems_v2(String query, int offset, CategoryItem node, boolean searchInAllCategories) {

        String searchQuery = Helper.clearSearchText(query, context);

        // For a folder node with no search text, only its child categories are listed, and only on
        // the first page. Any later offset returns an empty list so that paging stops.
        if (node != null && node.folderCount > 0 && !searchInAllCategories) {
            if (searchQuery.isEmpty()) {
                if (offset > 0) {
                    List<DictItem> dictItemList = new ArrayList<>();
                    return dictItemList;
                } else {
                    return getCategories(node);
                }
            }
        }


        List<DictItem> dictItemList = new ArrayList<>();
        // The typed text was reduced to nothing by clearing, so an empty list is returned rather
        // than an unfiltered listing of every item.
        if (node == null && !query.isEmpty() && searchQuery.isEmpty()) {
            return dictItemList;
        }

        List<String> filters = new ArrayList<>();
        if (Configuration.isTwoLanguageSupport(context)) {
            int mainType = Configuration.getPrimaryLanguageType(context);
            if (mainType == 0 || mainType == 1) {
                filters.add("ii_lang=" + mainType + " ");
            }
        }

        String categoryColumns = "c_id, c_title,c_icon,c_index_1, ";
        String categoryJoin = " ";

        if (Configuration.isCategoryModeEnabled(context)) {
            categoryColumns = "c_id, c_title,c_icon,c_index_1, ";
            categoryJoin = " LEFT JOIN category ON ii_col_int_2 = c_id ";
        } else {
            // Without category mode, the constants 9, 10, 11 and 12 stand in for the four category
            // columns so every later column keeps the same position. The cursor code below reads
            // by index, so both branches must yield the same column count.
            categoryColumns = " 9, 10, 11, 12, ";
        }

        String query_str = String.format(Enums.QUERY_ITEMS_INFO_COLUMNS, categoryColumns);
        if (Configuration.isFulltextSearchEnabled(context)) {
            query_str += Enums.SEARCH_ITEMS_JOIN_SUFFIX;
        } else {
            query_str += Enums.ITEMS_INFO_JOIN_SUFFIX;
        }
        query_str += categoryJoin;
        // This is an identity comparison, so only the exact instance returned by root() skips the
        // category filter.
        if (node != null && node != CategoryItem.root()) {
            if (node.folderCount == 0) {
                filters.add("ii_col_int_2 = " + node.id);
            } else {
                // The node's subtree is every category whose c_index_1 lies strictly between the
                // node's index_1 and index_2. For example, a node with 10 and 20 selects
                // categories indexed 11 to 19, but not the node itself.
                filters.add("c_index_1 > " + node.index_1);
                filters.add("c_index_1 < " + node.index_2);
            }
        }
        if (!searchQuery.isEmpty()) {
            // The %s is left in the WHERE text and filled with the search term by the Helper call
            // below, so this filter must stay the last one and no other filter may contain a bare
            // %s.
            filters.add(Configuration.isFulltextSearchEnabled(context) ? "i_title MATCH %s " : "ii_col_text_1 LIKE %s ");
        }
        query_str += filters.size() > 0 ? " WHERE " + TextUtils.join(" AND ", filters) : " ";
        if (
                !searchQuery.isEmpty()
        ) {
            if (Configuration.isFulltextSearchEnabled(context)) {
                query_str = Helper.getQueryFts3_v2(context, query_str, searchQuery);
            } else {
                query_str = Helper.getQuery_v2(context, query_str, searchQuery);
            }
        }

        if (
                Configuration.isCategoryModeEnabled(context) &&
                        node != null &&
                        (node == CategoryItem.root() || node.folderCount > 0)
        ) {
            // In category mode on the root or a folder node, the item query is wrapped into a
            // combined query that also returns matching categories. Those rows carry the flag read
            // from column 13.
            query_str = String.format(Enums.QUERY_CATEGORY_SEARCH,
                    searchQuery,
                    searchQuery,
                    query_str);
        }

        // SQLite reads this as LIMIT offset, count. An offset of 200 returns rows 201 to 300, so
        // pages are always 100 rows long.
        query_str += " LIMIT " + offset + ",100";
        Timber.v("search query: " + query_str);

        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor;
        try {
            cursor = database.rawQuery(query_str, null);
        } catch (RuntimeException ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            if (
                    ex.getMessage().substring(0, "no such table:".length()).equals("no such table:")
            ) {
                databaseErrorOccured(true);
            } else {
                databaseErrorOccured(false);
            }
            return dictItemList;
        }
        // Unlike the error path, a null cursor returns null rather than an empty list, so callers
        // must handle both.
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                do {
                    // column 13 marks a category row in the combined result
                    if (
                            cursor.getInt(13) == 1
                    ) {
                        // Category rows reuse the positional columns with their own meaning.
                        // Position 1 is the parent id here but the title in an item row, and 4 is
                        // the icon flag here but the bookmark color there. Any change to the
                        // column order of either query must be matched in both branches.
                        CategoryItem categoryItem = new CategoryItem();
                        categoryItem.id = cursor.getInt(0);
                        categoryItem.parentId = cursor.getInt(1);
                        categoryItem.title = cursor.getString(2);

                        categoryItem.hasIcon = !cursor.isNull(4) && cursor.getInt(4) == 1;
                        categoryItem.itemCount = cursor.getInt(5);
                        categoryItem.folderCount = cursor.getInt(6);
                        categoryItem.index_1 = cursor.getInt(7);
                        categoryItem.index_2 = cursor.getInt(8);

                        categoryItem.isNew = !cursor.isNull(9) && cursor.getInt(9) == 1;
                        categoryItem.isUpdated = !cursor.isNull(10) && cursor.getInt(10) == 1;
                        categoryItem.isAdded = !cursor.isNull(11) && cursor.getInt(11) == 1;

                        categoryItem.type = DictItem.TYPE_CATEGORY;

                        dictItemList.add(categoryItem);
                    } else {
                        DictItem dictItem = new DictItem();
                        dictItem.id = cursor.getInt(0);
                        dictItem.title = cursor.getString(1);
                        dictItem.type = DictItem.TYPE_FROMDB;

                        // Position 8 holds the language only in two-language mode. Otherwise every
                        // item is treated as language 0.
                        dictItem.lang = Configuration.isTwoLanguageSupport(context) ?
                                cursor.getInt(8) : 0;


                        dictItem.isEdited = !cursor.isNull(6) && cursor.getInt(6) == 1;
                        dictItem.isAdded = !cursor.isNull(7) && cursor.getInt(7) == 1;

                        dictItem.favorite = cursor.isNull(2) ? 0 : cursor.getInt(2);
                        dictItem.hasNote = !cursor.isNull(5) && cursor.getInt(5) == 1;
                        dictItem.bookmarkCount = cursor.isNull(3) ? 0 : cursor.getInt(3);
                        dictItem.bookmarkColor = cursor.isNull(4) ? 0 : cursor.getInt(4);
                        // Bookmarks are fetched with a separate lookup per row, and only when the
                        // row reports at least one.
                        dictItem.bookmarkList = (dictItem.bookmarkCount > 0) ? getBookmarks(dictItem.id) : null;

                        if (dictItem.title == null) {
                            dictItem.title = "";
                        }

                        if (Configuration.isCategoryModeEnabled(context)) {
                            // The null check goes by column name, but the values are read from
                            // positions 9 to 11, which must stay the c_id, c_title and c_icon
                            // columns.
                            if (!cursor.isNull(cursor.getColumnIndex("c_id"))) {
                                dictItem.categoryItem = new CategoryItem();
                                dictItem.categoryItem.id = cursor.getInt(9);
                                dictItem.categoryItem.title = cursor.getString(10);
                                dictItem.categoryItem.hasIcon = !cursor.isNull(11) && cursor.getInt(11) == 1;
                            }
                        }
                        dictItemList.add(dictItem);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }


        return dictItemList;
    }

    public NoteItem getNote(int noteId) {
        NoteItem item = null;

        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            try {
                // The id is bound as a selection argument, not concatenated into the SQL.
                cursor = database.rawQuery(Enums.QUERY_NOTE_BY_ID, new String[]{"" + noteId});
            } catch (RuntimeException e) {
                return item;
            }

            // Only the first matching row is used. The result stays null when there is no match or
            // the query fails.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                item = new NoteItem();
                item.setId(noteId);
                item.setItemId(cursor.getInt(cursor.getColumnIndex("n_i_id")));
                item.setNote(cursor.getString(cursor.getColumnIndex("n_note")));
                item.setPosition(cursor.getInt(cursor.getColumnIndex("n_position")));
                item.setCreatedDate(cursor.getInt(cursor.getColumnIndex("n_created_date")));
                item.setUpdateDate(cursor.getInt(cursor.getColumnIndex("n_updated_date")));
            }
        } catch (RuntimeException e) {

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return item;
    }

    /**
     * Returns one page of 100 notes starting at offset, each joined with its item and, in category
     * mode, with the item's category.
     */
    public List<NoteItem> getNotes(int offset) {
        List<NoteItem> noteItemList = new ArrayList<>();
        boolean isTwoLanguageSupport = Configuration.isTwoLanguageSupport(context);

        String joinClause = " ";
        if (Configuration.isCategoryModeEnabled(context)) {
            joinClause = " LEFT JOIN category ON ii_col_int_2 = c_id ";
        }
        String query_str = String.format(Enums.QUERY_NOTES_PAGED, joinClause, String.valueOf(offset), "100");

        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor;
        try {
            cursor = database.rawQuery(query_str, null);
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
            if (
                    ex.getMessage().substring(0, "no such table:".length()).equals("no such table:")
            ) {
                databaseErrorOccured(true);
            } else {
                databaseErrorOccured(false);
            }
            return noteItemList;
        }
        try {
            if (cursor.moveToFirst()) {
                do {
                    NoteItem item = new NoteItem();
                    item.dictItem = new DictItem();
                    item.setId(cursor.getInt(cursor.getColumnIndex("n_id")));
                    item.setItemId(cursor.getInt(cursor.getColumnIndex("n_i_id")));
                    item.setNote(cursor.getString(cursor.getColumnIndex("n_note")));
                    item.setPosition(cursor.getInt(cursor.getColumnIndex("n_position")));
                    item.setCreatedDate(cursor.getInt(cursor.getColumnIndex("n_created_date")));
                    item.setUpdateDate(cursor.getInt(cursor.getColumnIndex("n_updated_date")));

                    item.dictItem.id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                    item.dictItem.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                    item.dictItem.type = DictItem.TYPE_FROMDB;
                    item.dictItem.lang = isTwoLanguageSupport ?
                            cursor.getInt(cursor.getColumnIndex("ii_lang")) : 0;

                    item.dictItem.isEdited = !cursor.isNull(cursor.getColumnIndex("ii_edited")) &&
                            cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1;
                    item.dictItem.isAdded = !cursor.isNull(cursor.getColumnIndex("ii_added")) &&
                            cursor.getInt(cursor.getColumnIndex("ii_added")) == 1;
                    // Every row comes from the note table, so the item is always marked as having
                    // a note.
                    item.dictItem.hasNote = true;

                    if (Configuration.isCategoryModeEnabled(context)) {
                        if (!cursor.isNull(cursor.getColumnIndex("c_id"))) {
                            item.dictItem.categoryItem = new CategoryItem();
                            item.dictItem.categoryItem.id = cursor.getInt(cursor.getColumnIndex("c_id"));
                            item.dictItem.categoryItem.title = cursor.getString(cursor.getColumnIndex("c_title"));
                            item.dictItem.categoryItem.hasIcon = !cursor.isNull(cursor.getColumnIndex("c_icon"))
                                    && cursor.getInt(cursor.getColumnIndex("c_icon")) == 1;
                        }
                    }

                    noteItemList.add(item);

                } while (cursor.moveToNext());
            }
        } catch (RuntimeException e) {

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return noteItemList;
    }

    /**
     * The placeholders are, in order: the join clause, the sort column, the sort direction, the
     * offset and the row count. Because the item join is a LEFT JOIN, the IS NOT NULL test drops
     * notes whose item no longer exists.
     */
    String noteListQuery = " SELECT * from note LEFT JOIN items_info ON n_i_id=ii_i_id %s " +
            " WHERE ii_i_id IS NOT NULL " +
            " ORDER BY %s %s " +
            " LIMIT %s, %s";

    public List<NoteItem> getNotes(int offset, int sortType, int limit) {
        List<NoteItem> noteItemList = new ArrayList<>();

        String joinClause = " ";
        if (Configuration.isCategoryModeEnabled(context)) {
            joinClause = " LEFT JOIN category ON ii_col_int_2 = c_id ";
        }

        String sortColumn;
        String sortDirection;
        // Sort types: 0 is newest update first, 1 is oldest update first, 2 is title Z to A, and 3
        // is title A to Z. Any other value behaves like 0.
        if (sortType == 0) {
            sortDirection = Enums.DESC;
            sortColumn = "n_updated_date";
        } else if (sortType == 1) {
            sortDirection = Enums.ASC;
            sortColumn = "n_updated_date";
        } else if (sortType == 2) {
            // The collation sits in the direction slot so the clause reads "ORDER BY ii_i_title
            // COLLATE NOCASE DESC", which makes the title order case-insensitive.
            sortDirection = " COLLATE NOCASE " + Enums.DESC;
            sortColumn = "ii_i_title";
        } else if (sortType == 3) {
            sortDirection = " COLLATE NOCASE " + Enums.ASC;
            sortColumn = "ii_i_title";
        } else {
            sortDirection = Enums.DESC;
            sortColumn = "n_updated_date";
        }
        // The chosen sort is stored before the query runs, so it is kept even when the query
        // fails.
        Configuration.setLastValue(context, "last_note_sort_column", sortColumn);
        Configuration.setLastValue(context, "last_note_sort_type", sortDirection);

        String query_str = String.format(noteListQuery
                , joinClause
                , sortColumn
                , sortDirection
                , String.valueOf(offset)
                , limit > 0 ? limit : 100);

        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor;
        try {
            cursor = database.rawQuery(query_str, null);
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
            if (
                    ex.getMessage().substring(0, "no such table:".length()).equals("no such table:")
            ) {
                databaseErrorOccured(true);
            } else {
                databaseErrorOccured(false);
            }
            return noteItemList;
        }
        try {
            if (cursor.moveToFirst()) {
                do {
                    NoteItem item = new NoteItem();
                    item.dictItem = new DictItem();
                    item.setId(cursor.getInt(cursor.getColumnIndex("n_id")));
                    item.setItemId(cursor.getInt(cursor.getColumnIndex("n_i_id")));
                    item.setNote(cursor.getString(cursor.getColumnIndex("n_note")));
                    item.setPosition(cursor.getInt(cursor.getColumnIndex("n_position")));
                    item.setCreatedDate(cursor.getInt(cursor.getColumnIndex("n_created_date")));
                    item.setUpdateDate(cursor.getInt(cursor.getColumnIndex("n_updated_date")));

                    item.dictItem.id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                    item.dictItem.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                    item.dictItem.type = DictItem.TYPE_FROMDB;
                    item.dictItem.lang = Configuration.isTwoLanguageSupport(context) ?
                            cursor.getInt(cursor.getColumnIndex("ii_lang")) : 0;

                    item.dictItem.isEdited = !cursor.isNull(cursor.getColumnIndex("ii_edited")) &&
                            cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1;
                    item.dictItem.isAdded = !cursor.isNull(cursor.getColumnIndex("ii_added")) &&
                            cursor.getInt(cursor.getColumnIndex("ii_added")) == 1;
                    item.dictItem.hasNote = true;

                    if (Configuration.isCategoryModeEnabled(context)) {
                        if (!cursor.isNull(cursor.getColumnIndex("c_id"))) {
                            item.dictItem.categoryItem = new CategoryItem();
                            item.dictItem.categoryItem.id = cursor.getInt(cursor.getColumnIndex("c_id"));
                            item.dictItem.categoryItem.title = cursor.getString(cursor.getColumnIndex("c_title"));
                            item.dictItem.categoryItem.hasIcon = !cursor.isNull(cursor.getColumnIndex("c_icon"))
                                    && cursor.getInt(cursor.getColumnIndex("c_icon")) == 1;
                        }
                    }

                    noteItemList.add(item);

                } while (cursor.moveToNext());
            }
        } catch (RuntimeException e) {

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return noteItemList;
    }
}
