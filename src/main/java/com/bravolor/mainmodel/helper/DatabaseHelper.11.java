package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import com.bravolor.mainmodel.helper.db.Enums;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Read-side queries over the dictionary database. Methods catch RuntimeException and return 0,
 * null, an empty list or the rows read so far instead of throwing, so callers must handle all of
 * these.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private Context context;

    public int getNotesCount () {
        SQLiteDatabase database = getReadableDatabase();
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(Enums.b191, null);

            // An empty result or a failed query both yield 0.
            if(cursor.getCount() > 0){
                cursor.moveToFirst();
                count = cursor.getInt (0);
            }

        }catch(RuntimeException e){
            return 0;
        }finally {
            if (cursor!= null && !cursor.isClosed())
                cursor.close();
        }
        return count;
    }

    public DictItem getRandomBookmarkItem(Context context){
        DictItem item = null;
        Cursor cursor = null;
        try {
            // The category join is spliced into the query text only in category mode, so the c_id
            // and c_title columns exist only then.
            cursor = getReadableDatabase().rawQuery(String.format(Enums.b263,
                    Configuration.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id " : " "), null);
            if(cursor.getCount() > 0){
                cursor.moveToFirst();
                item = new DictItem();
                // Nothing is found when the result is empty, and the method returns null.
                item.id = cursor.getInt(cursor.getColumnIndex("i_id"));
                item.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                // A NULL flag counts as false, and a NULL favorite or language counts as 0.
                item.isEdited =  cursor.isNull(cursor.getColumnIndex("ii_edited")) ? false : cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1;
                item.isAdded =  cursor.isNull(cursor.getColumnIndex("ii_added")) ? false : cursor.getInt(cursor.getColumnIndex("ii_added")) == 1;
                // Edited entries take their body from the edit text, and all others take it from
                // the item's own body.
                byte[] body = item.isEdited ? cursor.getBlob(cursor.getColumnIndex("e_desc")) : cursor.getBlob(cursor.getColumnIndex("i_body"));
                item.body = body;
                item.favorite= cursor.isNull(cursor.getColumnIndex("ii_fav")) ? 0 : cursor.getInt(cursor.getColumnIndex("ii_fav"));
                int lnag= cursor.isNull(cursor.getColumnIndex("ii_lang")) ? 0 : cursor.getInt(cursor.getColumnIndex("ii_lang"));
                item.lang = lnag;

                // This check must match the one that added the join, because c_id is not in the
                // result without it.
                if (Configuration.isCategoryModeEnabled(context) && !cursor.isNull(cursor.getColumnIndex("c_id"))){
                    item.categoryItem = new CategoryItem();
                    item.categoryItem.id = cursor.getInt(cursor.getColumnIndex("c_id"));
                    item.categoryItem.title = cursor.getString(cursor.getColumnIndex("c_title"));
                }
            }
        }catch(RuntimeException e){
            // on a failed read the item stays null or as far as it was filled
        }
        finally {
            if (cursor!= null && !cursor.isClosed())
                cursor.close();
        }
        return item;

    }

    public DictItem getRandomFavoriteItem(Context context){
        DictItem item = null;
        Cursor cursor = null;
        try {
            // Same row mapping as getRandomBookmarkItem, run over the favorite query.
            cursor = getReadableDatabase().rawQuery(String.format(Enums.b262,
                    Configuration.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id " : " "), null);
            if(cursor.getCount() > 0){
                cursor.moveToFirst();
                item = new DictItem();
                item.id = cursor.getInt(cursor.getColumnIndex("i_id"));
                item.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                item.isEdited =  cursor.isNull(cursor.getColumnIndex("ii_edited")) ? false : cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1;
                item.isAdded =  cursor.isNull(cursor.getColumnIndex("ii_added")) ? false : cursor.getInt(cursor.getColumnIndex("ii_added")) == 1;

                byte[] body = item.isEdited ? cursor.getBlob(cursor.getColumnIndex("e_desc")) : cursor.getBlob(cursor.getColumnIndex("i_body"));
                item.body = body;
                item.favorite= cursor.isNull(cursor.getColumnIndex("ii_fav")) ? 0 : cursor.getInt(cursor.getColumnIndex("ii_fav"));
                int lnag= cursor.isNull(cursor.getColumnIndex("ii_lang")) ? 0 : cursor.getInt(cursor.getColumnIndex("ii_lang"));
                item.lang = lnag;

                if (Configuration.isCategoryModeEnabled(context) && !cursor.isNull(cursor.getColumnIndex("c_id"))){
                    item.categoryItem = new CategoryItem();
                    item.categoryItem.id = cursor.getInt(cursor.getColumnIndex("c_id"));
                    item.categoryItem.title = cursor.getString(cursor.getColumnIndex("c_title"));
                }
            }
        }catch(RuntimeException e){
            // on a failed read the item stays null or as far as it was filled
        }
        finally {
            if (cursor!= null && !cursor.isClosed())
                cursor.close();
        }
        return item;

    }

    /**
     * Takes the body only from the item, with no edited-text check, and reads no language or
     * category.
     */
    public DictItem getRandomItem(int max){
        SQLiteDatabase database = getReadableDatabase();
        DictItem item = null;
        Cursor cursor = null;
        try {
            // Max is bound as a query argument rather than formatted into the SQL text.
            cursor = database.rawQuery(Enums.b26, new String[]{""+max});
            if(cursor.getCount() > 0){
                cursor.moveToFirst();
                item = new DictItem();
                item.id = cursor.getInt(cursor.getColumnIndex("i_id"));
                item.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                byte[] body = cursor.getBlob(cursor.getColumnIndex("i_body"));
                item.body = body;
                item.favorite= cursor.isNull(cursor.getColumnIndex("ii_fav")) ? 0 : cursor.getInt(cursor.getColumnIndex("ii_fav"));
            }
        }catch(RuntimeException e){
            // on a failed read the item stays null or as far as it was filled
        }
        finally {
            if (cursor!= null && !cursor.isClosed())
                cursor.close();
        }
        return item;
    }

    public DictItem getRandomItem(Context context){
        DictItem item = null;
        Cursor cursor = null;
        try {
            // Same row mapping as getRandomBookmarkItem, run over the general random query.
            cursor = getReadableDatabase().rawQuery(String.format(Enums.b261,
                    Configuration.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id " : " "), null);
            if(cursor.getCount() > 0){
                cursor.moveToFirst();
                item = new DictItem();
                item.id = cursor.getInt(cursor.getColumnIndex("i_id"));
                item.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));

                item.isEdited =  cursor.isNull(cursor.getColumnIndex("ii_edited")) ? false : cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1;
                item.isAdded =  cursor.isNull(cursor.getColumnIndex("ii_added")) ? false : cursor.getInt(cursor.getColumnIndex("ii_added")) == 1;

                byte[] body = item.isEdited ? cursor.getBlob(cursor.getColumnIndex("e_desc")) : cursor.getBlob(cursor.getColumnIndex("i_body"));
                item.body = body;
                item.favorite= cursor.isNull(cursor.getColumnIndex("ii_fav")) ? 0 : cursor.getInt(cursor.getColumnIndex("ii_fav"));
                int lnag= cursor.isNull(cursor.getColumnIndex("ii_lang")) ? 0 : cursor.getInt(cursor.getColumnIndex("ii_lang"));
                item.lang = lnag;

                if (Configuration.isCategoryModeEnabled(context) && !cursor.isNull(cursor.getColumnIndex("c_id"))){
                    item.categoryItem = new CategoryItem();
                    item.categoryItem.id = cursor.getInt(cursor.getColumnIndex("c_id"));
                    item.categoryItem.title = cursor.getString(cursor.getColumnIndex("c_title"));
                }
            }
        }catch(RuntimeException e){
            // on a failed read the item stays null or as far as it was filled
        }
        finally {
            if (cursor!= null && !cursor.isClosed())
                cursor.close();
        }
        return item;

    }

    public List<Integer> getRawHistoryItemTimestamps (int id, int offset, int count) {
        List<Integer> items = new ArrayList<>();
        // Id, offset and count are formatted straight into the SQL text as decimal strings.
        String query = String.format (Enums.b222, id+"", offset+"", count+"");
        SQLiteDatabase database = getReadableDatabase ();
        Cursor cursor = null;

        try{
            // A query that fails to run is reported to Crashlytics and yields an empty list. A
            // failure while reading rows keeps the rows read so far.
            cursor = database.rawQuery (query, null);
        }catch(RuntimeException e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            return new ArrayList<Integer> ();
        }

        try{

            if(cursor.moveToFirst()){
                do{
                    items.add(cursor.getInt(cursor.getColumnIndex("hi_created_date")));
                }while (cursor.moveToNext());
            }

        }catch(RuntimeException e){
            // return what was read so far
        }finally {
            if (cursor!= null && !cursor.isClosed())
                cursor.close();
        }
        return items;
    }

    public List<HistoryItem> getRawHistoryItems(int index, int page){
        List<HistoryItem> items = new ArrayList<>();
        String query = String.format(
                Configuration.isCategoryModeEnabled(context) ? Enums.b221_with_category : Enums.b221
                , index+"", page+"");
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = null;
        try{

            cursor = database.rawQuery(query, null);

        }catch(RuntimeException e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            return items;
        }

        try{

            if(cursor.moveToFirst()){
                do{
                    HistoryItem item = new HistoryItem();
                    item.id = cursor.getInt(cursor.getColumnIndex("hi_i_id"));
                    item.createdDate = cursor.getInt(cursor.getColumnIndex("hi_created_date"));
                    item.historyId = cursor.getInt(cursor.getColumnIndex("hi_id"));
                    item.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                    // Without two-language support every item gets language 0, whatever the column
                    // holds.
                    item.lang = Configuration.isTwoLanguageSupport(context) ? cursor.getInt(cursor.getColumnIndex("ii_lang")) : 0;
                    item.isAdded = cursor.isNull(cursor.getColumnIndex("ii_added")) ? false : cursor.getInt(cursor.getColumnIndex("ii_added")) == 1;

                    // Only the category title is filled in here, and the category id stays unset.
                    if (Configuration.isCategoryModeEnabled(context) && !cursor.isNull(cursor.getColumnIndex("ii_col_int_2"))){
                        item.categoryItem = new CategoryItem();
                        item.categoryItem.title = cursor.getString(cursor.getColumnIndex("c_title"));
                    }

                    items.add(item);
                    Timber.v("getRawHistoryItems: title: id:"+item.id+". : "+item.title+". ");

                }while (cursor.moveToNext());
            }

        }catch(RuntimeException e){
            // return what was read so far
        }finally {
            if (cursor!= null && !cursor.isClosed())
                cursor.close();
        }
        return items;
    }

    public List<DictItem> getSmartSearchItems (String query) {
        List<DictItem> listItems = new ArrayList<>();
        // Lowercasing uses the configured locale, so the search text is folded the same way as
        // that locale's titles.
        query = query.toLowerCase(Configuration.getLocale(context));
        query = Helper.getQueryFts3(context, Enums.b7, query);
        // Results are capped at the first 100 matches.
        query += " LIMIT 0, 100";

        Timber.v("smart search: query: "+query);

        Cursor cursor;
        SQLiteDatabase database = getReadableDatabase ();
        try{
            cursor = database.rawQuery (query, null);
        }catch(RuntimeException e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            return listItems;
        }

        // A null cursor returns null, while a failed query returns an empty list, so callers see
        // both.
        if(cursor==null) {
            return null;
        }

        try{
            if(cursor.moveToFirst()){
                do{
                    DictItem item = new DictItem();
                    item.id = cursor.getInt(cursor.getColumnIndex("search_i_id"));
                    item.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                    listItems.add(item);
                }while (cursor.moveToNext());
            }

        }
        catch(Exception e){
            e.printStackTrace();
        }finally {
            if (!cursor.isClosed())
                cursor.close();
        }

        return listItems;
    }

    public List<DictItem> getUnknownWordList(int index, int page, int sort){
        List<DictItem> items = new ArrayList<>();
        boolean twoLanguageSupport = Configuration.isTwoLanguageSupport(context);

        String sortColumn;
        String sortType;

        // Sort 3 is title A to Z and 2 is title Z to A, both case-insensitive. Sort 1 is oldest
        // first by date. Sort 0 and any other value are newest first.
        if (sort == 3){
            sortType = " COLLATE NOCASE " + Enums.ASC;
            sortColumn = "ii_i_title";
        }
        else if (sort == 2){
            sortType = " COLLATE NOCASE " + Enums.DESC;
            sortColumn = "ii_i_title";
        }
        else if (sort == 1){
            sortType = Enums.ASC;
            sortColumn = "f_created_date";
        }
        else if (sort== 0){
            sortType = Enums.DESC;
            sortColumn = "f_created_date";
        }
        else {
            sortType = Enums.DESC;
            sortColumn = "f_created_date";
        }

        // The chosen order is stored before the query runs, so it is saved even when the query
        // then fails.
        Configuration.setLastValue(context, "last_favorite_sort_column", sortColumn);
        Configuration.setLastValue(context, "last_favorite_sort_type", sortType);

        // A page size of zero or less falls back to 100 rows.
        String query = String.format(Enums.b21, Configuration.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id" : "", sortColumn, sortType, index+"", page > 0 ? page : 100);
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = null;
        try{

            cursor = database.rawQuery(query, null);

        }catch (RuntimeException e){
            e.printStackTrace();
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

            // A "no such table:" message is reported as true and any other failure as false, and
            // both return an empty list.
            if (e.getMessage() != null && e.getMessage().startsWith("no such table:")){
                databaseErrorOccured(true);
            } else {
                databaseErrorOccured(false);
            }

            return items;
        }

        try{

            if(cursor.moveToFirst()){
                do{
                    DictItem itemAdded = new DictItem();
                    itemAdded.id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                    itemAdded.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                    itemAdded.type = DictItem.TYPE_FROMDB;
                    itemAdded.lang = twoLanguageSupport ? cursor.getInt(cursor.getColumnIndex("ii_lang")) : 0;
                    // Every row from this query is marked as favorite.
                    itemAdded.favorite = 1;
                    // dates stored in milliseconds are brought down to seconds
                    itemAdded.favoriteDate = cursor.getLong(cursor.getColumnIndex("f_created_date")) > Integer.MAX_VALUE? (int) (cursor.getLong(cursor.getColumnIndex("f_created_date"))/1000) : cursor.getInt(cursor.getColumnIndex("f_created_date"));
                    itemAdded.isEdited = cursor.isNull(cursor.getColumnIndex("ii_edited")) ? false : cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1;
                    itemAdded.isAdded = cursor.isNull(cursor.getColumnIndex("ii_added")) ? false : cursor.getInt(cursor.getColumnIndex("ii_added")) == 1;
                    itemAdded.hasNote = cursor.isNull(cursor.getColumnIndex("ii_note")) ? false : cursor.getInt(cursor.getColumnIndex("ii_note")) == 1;

                    // A set category column on the item decides whether a category is built,
                    // reading c_id, c_title and c_icon from the join.
                    if (Configuration.isCategoryModeEnabled(context) && !cursor.isNull(cursor.getColumnIndex("ii_col_int_2"))){
                        CategoryItem categoryItem = new CategoryItem();
                        categoryItem.id = cursor.getInt(cursor.getColumnIndex("c_id"));
                        categoryItem.title = cursor.getString(cursor.getColumnIndex("c_title"));
                        categoryItem.hasIcon= cursor.isNull(cursor.getColumnIndex("c_icon")) ? false : cursor.getInt(cursor.getColumnIndex("c_icon")) == 1;
                        itemAdded.categoryItem = categoryItem;
                    }

                    items.add(itemAdded);
                }while (cursor.moveToNext());
            }

        }catch(RuntimeException e){
            // return what was read so far
        }finally {
            if (cursor!= null && !cursor.isClosed())
                cursor.close();
        }
        return items;
    }

    public DictItem getWordOfDay(int wordIndex, Context context) {
        // items are ordered by a fixed pseudo-random hash of their id
        String query = "SELECT *, ((1103515245*ii_i_id+12345)%2147483648) order_column " +
                " FROM items_info LEFT JOIN edit ON ii_i_id=e_i_id" + (!Configuration.isCategoryModeEnabled(context) ? "" : " LEFT JOIN category ON c_id = ii_col_int_2")
                + " LEFT JOIN items ON ii_i_id=i_id" +
                " ORDER BY order_column ";

        Log.v("dictdb", "dictdb: sql:" + query);

        DictItem itemAdded = null;
        Cursor cursor = null;
        try{
            cursor = getReadableDatabase ().rawQuery (query, null);
            // The index wraps around the row count, so 1234 over 1000 rows selects position 234.
            // With no rows the division by zero throws ArithmeticException, which is caught, and
            // null is returned.
            wordIndex = wordIndex % cursor.getCount ();
            if(cursor.getCount() > 0){
                cursor.moveToPosition(wordIndex);
                itemAdded = new DictItem();
                itemAdded.id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                itemAdded.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                itemAdded.body = cursor.getBlob (cursor.getColumnIndex ("i_body"));
                itemAdded.isEdited =  cursor.isNull(cursor.getColumnIndex("ii_edited")) ? false : cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1;
                itemAdded.isAdded =  cursor.isNull(cursor.getColumnIndex("ii_added")) ? false : cursor.getInt(cursor.getColumnIndex("ii_added")) == 1;
                itemAdded.favorite= cursor.isNull(cursor.getColumnIndex("ii_fav")) ? 0 : cursor.getInt(cursor.getColumnIndex("ii_fav"));
                // This body replaces the one read above and takes the edit text for edited
                // entries.
                byte[] body = itemAdded.isEdited ? cursor.getBlob(cursor.getColumnIndex("e_desc")) : cursor.getBlob(cursor.getColumnIndex("i_body"));
                itemAdded.body = body;
                itemAdded.lang= cursor.isNull(cursor.getColumnIndex("ii_lang")) ? 0 : cursor.getInt(cursor.getColumnIndex("ii_lang"));

                // The category is read only when category mode added the join and the row has a
                // category.
                if (Configuration.isCategoryModeEnabled(context) && !cursor.isNull(cursor.getColumnIndex("c_id"))){
                    itemAdded.categoryItem = new CategoryItem();
                    itemAdded.categoryItem.id = cursor.getInt(cursor.getColumnIndex("c_id"));
                    itemAdded.categoryItem.title = cursor.getString(cursor.getColumnIndex("c_title"));
                }
            }
        }catch(RuntimeException e){
            e.printStackTrace();
            Log.v("dictdb","dictdb: "+e.getMessage ());
        }
        finally {
            if (cursor!= null && !cursor.isClosed())
                cursor.close();
        }
        return itemAdded;
    }

}
