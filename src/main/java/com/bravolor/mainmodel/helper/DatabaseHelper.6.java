package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;
import com.bravolor.mainmodel.dialogs.WordGeneratorManager;
import com.bravolor.mainmodel.helper.db.Enums;
import com.bravolor.mainmodel.screen.bookmark.Bookmark;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {


    private Context context;


    /**
     * Returns the id of the item after, before or at random relative to lastItemId among the
     * chosen sources, or -1.
     */
    public int generateId(List<WordGenerator.SourceItem> sources,
                          WordGeneratorManager.ACTION_TYPE direction, int lastItemId) {


        // Each source is found by indexOf with a fresh item of its type, so this depends on
        // SourceItem equality. The bookmark, history and category entries must be of the cast
        // subclasses, or a ClassCastException is thrown.
        int allIndex = sources.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.ALL));
        WordGenerator.SourceItem allSource = allIndex > -1 ? sources.get(allIndex) : null;

        int favIndex = sources.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.FAVORITE));
        WordGenerator.SourceItem favSource = favIndex > -1 ? sources.get(favIndex) : null;

        int bookmarkIndex = sources.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.BOOKMARK));
        WordGenerator.CustomSourceItem bookmarkSource = bookmarkIndex > -1 ? (WordGenerator.CustomSourceItem) sources.get(bookmarkIndex) : null;

        int historyIndex = sources.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.HISTORY));
        WordGenerator.HistorySourceItem historySource = historyIndex > -1 ? (WordGenerator.HistorySourceItem) sources.get(historyIndex) : null;

        int noteIndex = sources.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.NOTE));
        WordGenerator.SourceItem noteSource = noteIndex > -1 ? sources.get(noteIndex) : null;


        int categoryIndex = sources.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.CATEGORY));
        WordGenerator.CustomSourceItem categorySource = categoryIndex > -1 ? (WordGenerator.CustomSourceItem) sources.get(categoryIndex) : null;


        int descriptionSource = Configuration.getLastDescriptionSource(context);

        StringBuilder querBuilder = new StringBuilder();
        SQLiteDatabase db;

        String sortingColumn = "ii_i_id";
        List temp1 = new ArrayList();
        List temp2 = new ArrayList();

        List temp4 = new ArrayList();
        List temp5 = new ArrayList();

        List temp6 = new ArrayList();
        List temp7 = new ArrayList();

        String sortType = Enums.ASC;


        // An ALL source replaces every other source, since the others are read only in the else
        // branch.
        if (allSource != null) {
            temp4.add("( ii_i_id" + (direction == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS ? "<" : ">") + lastItemId + " )");


            // A language value of 2 adds no language filter.
            if (allSource.language != 2) {
                temp2.add(" ii_lang = " + allSource.language + " ");
            }
        } else {

            // Filters from all sources go into temp2 and are later joined with OR. The result is
            // the union of the chosen sources, and several bookmark or category ids widen it
            // rather than narrow it.
            if (favSource != null) {

                String joinLeft = " LEFT JOIN favorite ON f_i_id = ii_i_id ";
                temp1.add(joinLeft);
                String where = " ii_fav = 1 ";
                temp2.add(where);


                // Each source applies its stored sort column only when the last description source
                // equals its own value. So at most one of these blocks sets sortingColumn and
                // sortType.
                if (descriptionSource == 3) {
                    sortingColumn = Configuration.getLastValue(context, "last_favorite_sort_column", "f_id");
                    sortType = Configuration.getLastValue(context, "last_favorite_sort_type", Enums.DESC);
                    // The sign picks the neighbour in sort order: ASC next is ">", ASC previous
                    // "<", DESC next "<", DESC previous ">". With favorites sorted by f_id DESC,
                    // the next item has the largest f_id below the current one.
                    String sign = direction == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS ? (sortType.equals(Enums.ASC) ? "<" : ">") : (sortType.equals(Enums.ASC) ? ">" : "<");

                    if (sortingColumn.equals("f_id")) {
                        // If lastItemId has no favorite row the subquery yields NULL, the
                        // comparison matches nothing, and the result falls to the wrap-around row.
                        temp4.add("( f_id" + sign + " (SELECT f_id FROM favorite WHERE f_i_id = " + lastItemId + ") )");

                    } else if (sortingColumn.equals("ii_i_title")) {
                        temp4.add("( ii_i_title" + sign + " (SELECT ii_i_title FROM items_info WHERE ii_i_id = " + lastItemId + ") )");

                    }
                }
            }
            if (noteSource != null) {
                String joinLeft = " LEFT JOIN note ON n_i_id = ii_i_id ";
                temp1.add(joinLeft);

                String where = " ii_note = 1 ";
                temp2.add(where);


                if (descriptionSource == 8) {
                    sortingColumn = Configuration.getLastValue(context, "last_note_sort_column", "n_updated_date");
                    sortType = Configuration.getLastValue(context, "last_note_sort_type", Enums.DESC);
                    String sign = direction == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS ? (sortType.equals(Enums.ASC) ? "<" : ">") : (sortType.equals(Enums.ASC) ? ">" : "<");

                    if (sortingColumn.equals("n_updated_date")) {
                        temp4.add("( n_updated_date" + sign + " (SELECT n_updated_date FROM note WHERE n_i_id = " + lastItemId + ") )");

                    } else if (sortingColumn.equals("ii_i_title")) {
                        temp4.add("( ii_i_title" + sign + " (SELECT ii_i_title FROM items_info WHERE ii_i_id = " + lastItemId + ") )");
                    }
                }
            }


            if (bookmarkSource != null) {

                String joinLeft = " lEFT JOIN bookmark_items ON bi_i_id = ii_i_id ";
                temp1.add(joinLeft);

                if (bookmarkSource.set != null && bookmarkSource.set.size() > 0) {

                    // A -1 in the set matches any bookmark and overrides the listed ids; a null or
                    // empty set does the same.
                    if (bookmarkSource.set.indexOf(-1) > -1) { /*any bookmark*/
                        String where = " bi_b_id IS NOT NULL ";
                        temp2.add(where);

                    } else {

                        for (Integer bookmarkId : bookmarkSource.set) {
                            String where = " bi_b_id = " + bookmarkId.intValue() + " ";
                            temp2.add(where);
                        }
                    }
                } else {
                    String where = " bi_b_id IS NOT NULL ";
                    temp2.add(where);
                }


                if (descriptionSource == 5) {

                    sortingColumn = Configuration.getLastValue(context, "last_bookmark_sort_column", "bi_created_date");
                    sortType = Configuration.getLastValue(context, "last_bookmark_sort_type", Enums.DESC);
                    String sign = direction == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS ? (sortType.equals(Enums.ASC) ? "<" : ">") : (sortType.equals(Enums.ASC) ? ">" : "<");

                    // An item can be in several bookmarks, so the bi_id lookup is narrowed to the
                    // last bookmark source.
                    int bookmarkId = Configuration.getLastBookmarkSource(context);


                    if (sortingColumn.equals("bi_id")) {
                        temp4.add("( bi_id" + sign + " (SELECT bi_id FROM bookmark_items WHERE bi_i_id = " + lastItemId + " AND bi_b_id = " + bookmarkId + ") )");

                    } else if (sortingColumn.equals("ii_i_title")) {
                        temp4.add("( ii_i_title" + sign + " (SELECT ii_i_title FROM items_info WHERE ii_i_id = " + lastItemId + ") )");

                    }
                }
            }


            if (historySource != null) {
                // The subquery collapses history to one row per item with its view count, leaving
                // out lastItemId itself.
                String leftJoin = " LEFT JOIN (SELECT hi_id,hi_i_id, hi_created_date, count(*) viewcount FROM history WHERE hi_i_id != " + lastItemId + " GROUP BY hi_i_id ORDER BY hi_created_date) ON hi_i_id = ii_i_id ";
                String where = "";


                if (historySource.historySelectType == WordGenerator.HISTORY_SELECT_TYPE.DAY) {
                    long intervel = 1000 * 60 * 60 * 24;
                    intervel = (System.currentTimeMillis() - intervel) / 1000;
                    where = " hi_created_date >  " + (int) intervel + " ";
                } else if (historySource.historySelectType == WordGenerator.HISTORY_SELECT_TYPE.WEEK) {
                    long intervel = 1000 * 60 * 60 * 24 * 7;
                    intervel = (System.currentTimeMillis() - intervel) / 1000;
                    where = " hi_created_date >  " + (int) intervel + " ";
                } else if (historySource.historySelectType == WordGenerator.HISTORY_SELECT_TYPE.MONTH) {
                    // The long literal is needed here: 30 days is 2,592,000,000 ms, above
                    // Integer.MAX_VALUE (2,147,483,647). The day and week products, 86,400,000 and
                    // 604,800,000, still fit in int. The cutoff is then divided down to seconds to
                    // compare with hi_created_date.
                    long intervel = 1000L * 60 * 60 * 24 * 30;
                    intervel = (System.currentTimeMillis() - intervel) / 1000;
                    where = " hi_created_date >  " + (int) intervel + " ";
                } else {
                    where = " hi_id IS NOT NULL ";
                }

                if (descriptionSource == 2) {
                    sortingColumn = Configuration.getLastValue(context, "last_history_sort_column", "hi_created_date");
                    sortType = Configuration.getLastValue(context, "last_history_sort_type", Enums.DESC);

                    String sign = direction == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS ? (sortType.equals(Enums.ASC) ? "<" : ">") : (sortType.equals(Enums.ASC) ? ">" : "<");

                    if (sortingColumn.equals("viewcount")) {
                        // The count test alone would never pass an item with the same view count.
                        // Equal counts are therefore ordered further by the latest view date of
                        // lastItemId, and a matching hi_created_date sort key is added.
                        temp4.add(" (viewcount" + sign + " (SELECT count(*) FROM history hh  WHERE hh.hi_i_id = " + lastItemId + " ) OR ( viewcount = (SELECT count(*) FROM history hh  WHERE hh.hi_i_id = " + lastItemId + " )  AND hi_created_date" + sign + " (SELECT hi_created_date FROM history hh where hh.hi_i_id = " + lastItemId + " ORDER BY hh.hi_created_date DESC LIMIT 1)) ) ");
                        temp5.add(" hi_created_date " + (direction == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS ? (sortType.equals(Enums.ASC) ? Enums.DESC : Enums.ASC) : sortType) + " ");
                    } else if (sortingColumn.equals("hi_created_date")) {
                        temp4.add(" hi_created_date" + sign + " (SELECT hi_created_date FROM history hh WHERE hh.hi_i_id = " + lastItemId + " ORDER BY hh.hi_created_date DESC LIMIT 1 ) ");
                    }
                }

                temp2.add(where);
                temp1.add(leftJoin);
            }

            if (categorySource != null) {

                if (categorySource.set != null) {
                    for (Integer catId : categorySource.set) {
                        // Negative category ids add no filter.
                        if (catId > -1) {
                            String where = " ii_col_int_2 = " + catId + " ";
                            temp2.add(where);
                        }
                    }
                }

                if (descriptionSource == 1 /*category*/) {
                    sortType = Enums.ASC;
                    sortingColumn = "ii_i_id";
                    String sign = direction == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS ? "<" : ">";
                    temp4.add("( ii_i_id" + sign + lastItemId + " )");
                }
            }
        }


        // Without a source-specific cursor condition, items are stepped by id.
        if (temp4.size() == 0) {
            temp4.add("( ii_i_id" + (direction == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS ? "<" : ">") + lastItemId + " )");
        }

        // Previous flips the sort direction, so the nearest preceding item comes first and the
        // wrap-around row is the last item of the normal order.
        String asc = "" +
                " " + sortingColumn + " " + (direction == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS ? (sortType.equals(Enums.ASC) ? Enums.DESC : Enums.ASC) : sortType) + " ";
        // Index 0 keeps this the primary sort key, ahead of any tie-breaker such as the history
        // date.
        temp5.add(0, asc);


        querBuilder.append("SELECT ii_i_id, ii_i_title" + (temp6.isEmpty() ? "" : ", " + TextUtils.join(",", temp6)) + " FROM ").append("items_info");
        querBuilder.append(TextUtils.join(" ", temp1));

        String query = querBuilder.toString();
        // For next and previous the query unions two single-row picks and keeps only the first
        // row. The first pick is the nearest item past the cursor conditions. The second is the
        // first item in the same order with no cursor condition. When nothing lies past lastItemId
        // this wraps around, e.g. next after the last favorite returns the first favorite. Both
        // branches build the same text, and direction only changes the signs and sort order chosen
        // earlier. Random ignores temp4 and temp5.
        query = direction == WordGeneratorManager.ACTION_TYPE.TYPE_RANDOM ?
                query + (temp2.isEmpty() ? "" : " WHERE (" + TextUtils.join(" OR ", temp2) + ") AND ii_i_id != " + lastItemId + " ") + TextUtils.join(" ", temp7) + " ORDER BY random() LIMIT 1" :
                direction == WordGeneratorManager.ACTION_TYPE.TYPE_NEXT ?

                        "SELECT * FROM (" + query + " WHERE " + (temp2.isEmpty() ? "" : "(" + TextUtils.join(" OR ", temp2) + ") AND ") + "ii_i_id != " + lastItemId + (temp4.isEmpty() ? "" : " AND " + TextUtils.join(" AND ", temp4) + " ") + TextUtils.join(" ", temp7) + " ORDER BY " + TextUtils.join(", ", temp5) + " LIMIT 1) UNION ALL SELECT * FROM " +
                                "(" + query + " WHERE " + (temp2.isEmpty() ? "" : "(" + TextUtils.join(" OR ", temp2) + ") AND ") + "ii_i_id != " + lastItemId + TextUtils.join(" ", temp7) + " ORDER BY " + TextUtils.join(", ", temp5) + " LIMIT 1) " +
                                "LIMIT 1" :


                        "SELECT * FROM (" + query + " WHERE " + (temp2.isEmpty() ? "" : "(" + TextUtils.join(" OR ", temp2) + ") AND ") + "ii_i_id != " + lastItemId + (temp4.isEmpty() ? "" : " AND " + TextUtils.join(" AND ", temp4) + " ") + TextUtils.join(" ", temp7) + " ORDER BY " + TextUtils.join(", ", temp5) + " LIMIT 1) UNION ALL SELECT * FROM " +
                                "(" + query + " WHERE " + (temp2.isEmpty() ? "" : "(" + TextUtils.join(" OR ", temp2) + ") AND ") + "ii_i_id != " + lastItemId + TextUtils.join(" ", temp7) + " ORDER BY " + TextUtils.join(", ", temp5) + " LIMIT 1) " +
                                "LIMIT 1";
        db = this.getReadableDatabase();// db is open


        Cursor cursor = null;
        Log.v("alex", "alex: query: " + query);


        try {
            cursor = db.rawQuery(
                    query
                    , null
            );
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            cursor = null;
        }

        // -1 means no id: the query failed, matched nothing, or the read threw.
        if (cursor == null) {
            return -1;
        }

        try {

            if (cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex("ii_i_id"));
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return -1;
    }


    /**
     * Reads one page of items with ii_added = 1. SQLite reads "LIMIT start, limit" as offset then
     * count, so (40, 20) gives rows 41 to 60. A read error is printed and the items read so far
     * are returned.
     */
    public List<DictItem> getAddedItems(int start, int limit) {

        boolean isCategoryMode = Configuration.isCategoryModeEnabled(context);
        String query = "SELECT * FROM items_info" +
                " LEFT JOIN items ON i_id = ii_i_id" +
                " LEFT JOIN search_items ON  search_i_id = ii_i_id" +
                (isCategoryMode ? " LEFT JOIN category ON c_id=ii_col_int_2" : "") +

                " WHERE ii_added = 1" +
                " LIMIT " + start + ", " + limit;
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery(query, null);

        List<DictItem> items = new ArrayList<>();

        try {
            if (cursor.moveToFirst()) {
                do {
                    DictItem item = new DictItem();
                    item.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));

                    // i_body is a blob decoded with the platform default charset.
                    item.description = new String(cursor.getBlob(cursor.getColumnIndex("i_body")));
                    item.searchTitle = cursor.getString(cursor.getColumnIndex("i_title"));
                    item.lang = Configuration.isTwoLanguageSupport(context) ? cursor.getInt(cursor.getColumnIndex("ii_lang")) : 0;

                    if (Configuration.isCategoryModeEnabled(context)) {

                        // The category join exists only in category mode, and the title is read
                        // only when the item has a category id.
                        if (!cursor.isNull(cursor.getColumnIndex("ii_col_int_2"))) {
                            item.categoryItem = new CategoryItem();
                            item.categoryItem.title = cursor.getString(cursor.getColumnIndex("c_title"));
                        }
                    }
                    items.add(item);

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return items;
    }

    /**
     * Builds alphabet header rows. A primary language type of 0 uses the first list, 1 the second,
     * and any other value the combined list. Without two-language support the first list is always
     * used, so exactly one list is added.
     */
    public List<DictItem> getAlphaItems() {

        this.getReadableDatabase();
        List<DictItem> items = new ArrayList<>();
        boolean alphaFirstLang = false, alphaSecondLang = false, bothAlpha = false;

        boolean isTwoLanguageSupported = Configuration.isTwoLanguageSupport(context);
        if (isTwoLanguageSupported) {
            int lang = Configuration.getPrimaryLanguageType(context);
            switch (lang) {
                case 0:
                    alphaFirstLang = true;
                    break;
                case 1:
                    alphaSecondLang = true;
                    break;
                default:
                    bothAlpha = true;
                    break;
            }
        } else {
            alphaFirstLang = true;
        }


        if (alphaFirstLang) {
            String[] alpha = Configuration.getAlphaList(context);
            for (int i = 0; i < alpha.length; i++) {
                DictItem header = new DictItem();
                header.title = alpha[i];
                // Header ids run 0, -1, -2 by position.
                header.id = -i;
                header.type = DictItem.TYPE_ALPHA;
                items.add(header);
            }
        }
        if (alphaSecondLang) {
            String[] alpha = Configuration.getAlphaListSecondLang(context);
            for (int i = 0; i < alpha.length; i++) {
                DictItem header = new DictItem();
                header.title = alpha[i];
                header.id = -i;
                header.type = DictItem.TYPE_ALPHA;
                items.add(header);
            }
        }
        if (bothAlpha) {
            String[] alpha = Configuration.getAlphaListBothLang(context);
            for (int i = 0; i < alpha.length; i++) {
                DictItem header = new DictItem();
                header.title = alpha[i];
                header.id = -i;
                header.type = DictItem.TYPE_ALPHA;
                items.add(header);
            }
        }

        return items;
    }


    //bookmark
    public Bookmark getBookmark(int bookmarkId) {

        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = null;
        Bookmark bookmark = null;
        try {

            cursor = database.rawQuery(
                    Enums.QUERY_BOOKMARK_BY_ID
                    , new String[]{"" + bookmarkId}
            );

            // Returns null when no bookmark has this id.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                bookmark = new Bookmark();
                bookmark.id = cursor.getInt(cursor.getColumnIndex("b_id"));
                bookmark.title = cursor.getString(cursor.getColumnIndex("b_title"));
                bookmark.color = cursor.getInt(cursor.getColumnIndex("b_color"));
                bookmark.createDate = cursor.getInt(cursor.getColumnIndex("b_created_date"));

            }

        } catch (RuntimeException e) {
            // ignored: whatever was read so far is returned
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return bookmark;
    }

    public Bookmark getBookmarkByTitle(String title) {

        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = null;
        Bookmark bookmark = null;
        try {

            cursor = database.rawQuery(
                    Enums.QUERY_BOOKMARK_BY_TITLE
                    , new String[]{title}
            );

            // Returns null when no bookmark has this title.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                bookmark = new Bookmark();
                bookmark.id = cursor.getInt(cursor.getColumnIndex("b_id"));
                bookmark.title = cursor.getString(cursor.getColumnIndex("b_title"));
                bookmark.color = cursor.getInt(cursor.getColumnIndex("b_color"));
                bookmark.createDate = cursor.getInt(cursor.getColumnIndex("b_created_date"));

            }

        } catch (RuntimeException e) {
            // ignored: whatever was read so far is returned
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return bookmark;
    }


    public List<DictItem> getBookmarkItems(int bookmarkId) {

        return getBookmarkItems(bookmarkId, 0, Integer.MAX_VALUE);
    }


}
