package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.Html;
import android.util.Log;
import com.bravolor.mainmodel.extension.ListUtils;
import com.bravolor.mainmodel.helper.db.Enums;
import com.bravolor.mainmodel.others.MyTagHandler;
import com.bravolor.mainmodel.screen.bookmark.Bookmark;
import com.bravolor.mainmodel.screen.note.NoteItem;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ja.lingo.readers.dsl.DslConverter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DatabaseHelper extends SQLiteOpenHelper{
    private Context context;

    public DictItem getItem(String title, boolean careAboutNonWord, boolean useFts) {
        Log.v("hasan","hasan: getItem1: "+title);
        Configuration.isTwoLanguageSupport(context);
        StringBuilder query = new StringBuilder("SELECT * FROM items_info WHERE ii_i_title = ? " +
                "AND LENGTH(ii_i_title)=LENGTH(?)");
        Integer id = null;
        DictItem item = null;
        final SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try{
            cursor = db.rawQuery(query.toString(), new String[]{title,title});
            if (cursor.getCount() > 0){
                cursor.moveToFirst();
                item = new DictItem();
                id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                item.id = id;
                Log.v("hasan","hasan: getItem2: "+item.id+"");
            }
        }catch (RuntimeException ignored){
        }finally {
            if (cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
        return item;
    }

    public List<Bookmark> getItemBookmarks(int itemId) {
        List<Bookmark> bookmarks = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(Enums.b27, new String[]{itemId+""});
            if (cursor.moveToFirst()){
                do {
                    Bookmark bookmark = new Bookmark();
                    bookmark.id = cursor.getInt(cursor.getColumnIndex("b_id"));
                    bookmark.title = cursor.getString(cursor.getColumnIndex("b_title"));
                    bookmark.color = cursor.getInt(cursor.getColumnIndex("b_color"));
                    bookmarks.add(bookmark);
                }while (cursor.moveToNext());
            }
        }catch (RuntimeException e){
        }finally {
            if (cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
        return bookmarks;
    }

    public Integer getItemExactly(String title, int languageType) {
        String languageCode = languageType == 1 ? Configuration.getSecondLanguageCode(context) : Configuration.getFirstLanguageCode(context);
        String clearedWord = Helper.clearSearchText(title, context, new Locale(languageCode));

        boolean isTwoLang = Configuration.isTwoLanguageSupport(context);
        String languageField = " ";
        if (isTwoLang){
            languageField = " AND ii_lang = "+languageType;
        }

        String query;
        String searchArgument;
        String dashType = Configuration.getSpecialCharacterBeginning(context);
        String escapedDashType = Configuration.getSpecialCharacter(context);
        if (Configuration.isFulltextSearchEnabled(context)) {
            for (int i = 0; i < clearedWord.length(); i++) {
                dashType += clearedWord.charAt(i) + " ";
            }
            dashType += escapedDashType;
            query= "SELECT ii_i_id FROM search_items LEFT JOIN items_info ON search_i_id=ii_i_id WHERE i_title=? "+languageField;
            searchArgument = dashType;

        } else {
            String searchPattern = dashType + clearedWord;
            query = "SELECT ii_i_id FROM items_info WHERE ii_col_text_1=?"+languageField;
            searchArgument = searchPattern;
        }
        Integer id = null;
        final SQLiteDatabase db = getReadableDatabase();
        Cursor cursor;
        try {
            cursor = db.rawQuery(query, new String[]{searchArgument});
        }catch (RuntimeException ignored){
            return null;
        }
        if (cursor == null){
            return null;
        }
        try {
            if (cursor.moveToFirst()){
                id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
            }
        }catch (Exception e) {
            e.printStackTrace();
            return null;
        }finally {
            if (!cursor.isClosed()){
                cursor.close();
            }
        }
        return id;
    }

    public List<HistoryItem> getItemHistoryV2(int itemId) {
        List<HistoryItem> items = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try{
            cursor = db.rawQuery(Enums.b28, new String[]{itemId+""});
            if (cursor.moveToFirst()){
                do{
                    HistoryItem item = new HistoryItem();
                    item.historyId = cursor.getInt(cursor.getColumnIndex("hi_id"));
                    // dates stored in milliseconds are converted to seconds
                    if (cursor.getLong(cursor.getColumnIndex("hi_created_date")) > Integer.MAX_VALUE){
                        item.createdDate = (int)(cursor.getLong(cursor.getColumnIndex("hi_created_date"))/1000);
                    }else{
                        item.createdDate = cursor.getInt(cursor.getColumnIndex("hi_created_date"));
                    }
                    items.add(item);
                }while (cursor.moveToNext());
            }
        }catch (RuntimeException ignored){
        }finally{
            if (cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
        return items;
    }

    public NoteItem getItemNote(int itemId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        NoteItem note = null;
        try{
            cursor = db.rawQuery(Enums.b29, new String[]{itemId+""});
            if (cursor.getCount() > 0){
                cursor.moveToFirst();
                note = new NoteItem();
                note.setItemId(itemId);
                note.setId(cursor.getInt(cursor.getColumnIndex("n_id")));
                note.setNote(cursor.getString(cursor.getColumnIndex("n_note")));
                note.setPosition(cursor.getInt(cursor.getColumnIndex("n_position")));
                note.setCreatedDate(cursor.getInt(cursor.getColumnIndex("n_created_date")));
                note.setUpdateDate(cursor.getInt(cursor.getColumnIndex("n_updated_date")));
            }
        }catch (RuntimeException ignored){
        }finally{
            if (cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
        return note;
    }

    public List<DictItem> getItems(String word, int offset, CategoryItem selectedCategory, boolean disableCategoryMode) {
        String originalWord = word;
        word = Helper.clearSearchText(word, context);
        if (selectedCategory != null && selectedCategory.folderCount > 0 && !disableCategoryMode && word.isEmpty()){
            if (offset > 0){
                return new ArrayList<>();
            }
            return getCategories(selectedCategory);
        }

        List<DictItem> items = new ArrayList<>();
        if (selectedCategory == null && !originalWord.isEmpty() && word.isEmpty()){
            return items;
        }


        //fill WHERE list
        List<String> whereItems = new ArrayList<>();
        boolean isTwoLang = Configuration.isTwoLanguageSupport(context);
        //language
        if (isTwoLang){
            int type = Configuration.getPrimaryLanguageType(context);
            if (type==0 || type==1) {
                whereItems.add("ii_lang=" + type + " ");
            }
        }

        String mainQuery = "SELECT ii_i_id, ii_i_title, ii_fav, ii_bm, ii_bm_color, ii_note, ii_edited, ii_added, ii_lang, ";
        String categoryFields = Configuration.isCategoryModeEnabled(context) ? "c_id, c_title,c_icon,c_index_1, ": " 9, 10, 11, 12, ";
        mainQuery += categoryFields + "0";
        if (Configuration.isFulltextSearchEnabled(context)) {
            mainQuery += " FROM search_items LEFT JOIN items_info ON search_i_id=ii_i_id";
        } else {
            mainQuery += " FROM items_info";
        }
        String joinCategory = " ";
        if (Configuration.isCategoryModeEnabled(context)){
            joinCategory = " LEFT JOIN category ON ii_col_int_2 = c_id ";
        }
        mainQuery += joinCategory;

        if (selectedCategory != null && selectedCategory != CategoryItem.root()) {
            if (selectedCategory.folderCount == 0) {
                whereItems.add("ii_col_int_2 = " + selectedCategory.id);
            }else{
                whereItems.add("c_index_1 > " + selectedCategory.index_1);
                whereItems.add("c_index_1 < "+selectedCategory.index_2);
            }
        }
        if (!word.isEmpty()) {
            if (Configuration.isFulltextSearchEnabled(context)) {
                whereItems.add("i_title MATCH %s ");
            } else {
                whereItems.add("ii_col_text_1 LIKE %s ");
            }
        }
        if (whereItems.size() > 0){
            StringBuilder sb = new StringBuilder();
            for (String item: whereItems){
                if (sb.length() != 0){
                    item = " AND " + item;
                }
                sb.append(item);
            }
            mainQuery += " WHERE "+sb.toString();
        }
        if (!word.isEmpty()) {
            if (Configuration.isFulltextSearchEnabled(context)) {
                mainQuery = Helper.getQueryFts3(context, mainQuery, word);
            } else {
                mainQuery = Helper.getQuery(context, mainQuery, word);
            }
        }
        String[] queryArgs = null;
        if (Configuration.isCategoryModeEnabled(context) && selectedCategory != null && (selectedCategory == CategoryItem.root() || selectedCategory.folderCount > 0)){
            String categoryQuery = "SELECT c_id, c_p_id, c_title, c_s_title, c_icon, c_i_count, c_f_count, c_index_1, c_index_2, c_is_new, c_is_updated, c_col_3, 12, 1 FROM category "+
                    "WHERE c_s_title LIKE ? OR c_s_title LIKE ?";
            queryArgs = new String[]{word + "%", "% " + word + "%"};
            mainQuery = categoryQuery + " UNION ALL " + mainQuery;
        }

        mainQuery += " LIMIT "+offset+",100";
        final SQLiteDatabase db = getReadableDatabase();
        Cursor cursor;
        try {
            cursor = db.rawQuery(mainQuery, queryArgs);
            if (cursor == null){
                return null;
            }
        }catch (RuntimeException e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            String nosqlmssg = "no such table:";
            String substring = e.getMessage().substring(0, nosqlmssg.length());
            if (substring.equals(nosqlmssg)){
                databaseErrorOccured(true);
            }else{
                databaseErrorOccured(false);
            }
            return items;
        }
        try {
            if (cursor.moveToFirst()) {
                do {
                    int isCategory = cursor.getInt(13);
                    if (isCategory == 1){
                        CategoryItem item = new CategoryItem();
                        item.id = cursor.getInt(0);
                        item.parentId = cursor.getInt(1);
                        item.title = cursor.getString(2);
                        item.hasIcon = !cursor.isNull(4) && cursor.getInt(4) == 1;
                        item.itemCount = cursor.getInt(5);
                        item.folderCount = cursor.getInt(6);
                        item.index_1 = cursor.getInt(7);
                        item.index_2 = cursor.getInt(8);
                        item.isNew = !cursor.isNull(9) && cursor.getInt(9) == 1;
                        item.isUpdated = !cursor.isNull(10) && cursor.getInt(10) == 1;
                        item.type = DictItem.TYPE_CATEGORY;
                        items.add(item);
                    }else{
                        DictItem item = new DictItem();
                        item.id = cursor.getInt(0);
                        item.title = cursor.getString(1);
                        item.type = DictItem.TYPE_FROMDB;
                        item.lang = isTwoLang ? cursor.getInt(8) : 0;
                        item.isEdited = !cursor.isNull(6) && cursor.getInt(6) == 1;
                        item.isAdded = !cursor.isNull(7) && cursor.getInt(7) == 1;
                        item.favorite = cursor.isNull(2) ? 0: cursor.getInt(2);
                        item.hasNote = !cursor.isNull(5) && cursor.getInt(5) == 1;
                        item.bookmarkCount = cursor.isNull(3) ? 0: cursor.getInt(3);
                        item.bookmarkColor = cursor.isNull(4) ? 0: cursor.getInt(4);
                        item.bookmarkList = item.bookmarkCount > 0 ? getBookmarks(item.id) : null;
                        if (item.title == null) {
                            item.title = "";
                        }
                        if (Configuration.isCategoryModeEnabled(context) && !cursor.isNull(cursor.getColumnIndex("c_id"))){
                            item.categoryItem = new CategoryItem();
                            item.categoryItem.id = cursor.getInt(9);
                            item.categoryItem.title = cursor.getString(10);
                            item.categoryItem.hasIcon = !cursor.isNull(11) && cursor.getInt(11) == 1;
                        }
                        items.add(item);
                    }
                } while (cursor.moveToNext());
            }
        }finally{
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return items;
    }

    public List<String> getItems(String text, Integer lang) {

        final SQLiteDatabase db = getReadableDatabase();
        Cursor cursor;
        try{
            String query = "SELECT ii_i_title FROM items_info WHERE (ii_i_title LIKE ? OR ii_i_title LIKE ? OR ii_i_title LIKE ?)";
            if (lang != null) {
                query = "SELECT ii_i_title FROM items_info WHERE (ii_i_title LIKE ? OR ii_i_title LIKE ? OR ii_i_title LIKE ?) AND ii_lang=?";
            }
            if (lang != null) {
                cursor = db.rawQuery(query, new String[]{"%" + text + "%", "%" + text.toLowerCase() + "%", "%" + text.toUpperCase() + "%",lang+""});
            }else{
                cursor = db.rawQuery(query, new String[]{"%" + text + "%", "%" + text.toLowerCase() + "%", "%" + text.toUpperCase() + "%"});
            }
        }catch (RuntimeException e){
            e.printStackTrace();
            return new ArrayList<>();
        }

        if (cursor == null){
            return new ArrayList<>();
        }else{
            List<String> list = new ArrayList<>();
            try{
                if (cursor.moveToFirst()){
                    do {
                        String title = cursor.getString(0);
                        list.add(title);
                    } while (cursor.moveToNext());
                }
            }finally{
                if (!cursor.isClosed()){
                    cursor.close();
                }
            }
            return list;
        }
    }


    public List<DictItem> getItems(int[] ids, boolean includeDefinition, boolean withNote) {
        List<DictItem> items = new ArrayList<>();
        boolean isUsingCompressing = Configuration.isUsingCompressing(context);
        boolean isTwoLang = Configuration.isTwoLanguageSupport(context);

        String categoryFields = Configuration.isCategoryModeEnabled(context) ? "c_id, c_title,": "";
        String joinCategory = Configuration.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id " : "";


        String idsString = "";
        for (int id : ids) {
            if (idsString.isEmpty()) {
                idsString = id + "";
            } else {
                idsString += "," + id;
            }
        }
        String noteFields = withNote ? "n_i_id,n_note," : "";
        String noteJoinQuery = withNote ? " LEFT JOIN note ON n_i_id = ii_i_id" : "";
        String query = String.format(Enums.b6, noteFields, categoryFields, joinCategory, noteJoinQuery, idsString);
        final SQLiteDatabase db = getReadableDatabase();
        Cursor cursor;
        try{
            cursor = db.rawQuery(query, null);
        }catch (RuntimeException e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            return items;
        }

        if (cursor == null){
            return null;
        }else{
            try {
                if (cursor.moveToFirst()) {
                    do {
                        DictItem item = new DictItem();
                        item.id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                        item.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                        item.isEdited = cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1;
                        item.isAdded = cursor.getInt(cursor.getColumnIndex("ii_added")) == 1;
                        item.lang = isTwoLang ? cursor.getInt(cursor.getColumnIndex("ii_lang")) : 0;
                        item.hasNote = !cursor.isNull(cursor.getColumnIndex("ii_note")) && cursor.getInt(cursor.getColumnIndex("ii_note")) == 1;
                        if (item.title == null){
                            item.title = "";
                        }
                        if (includeDefinition) {
                            byte[] blob = cursor.getBlob(cursor.getColumnIndex(item.isEdited ? "e_desc" : "i_body"));
                            String str;
                            if (isUsingCompressing && !item.isEdited && !item.isAdded) {
                                str = Helper.decompress(blob);
                            } else {
                                str = new String(blob);
                            }
                            DslConverter converter = new DslConverter(context);
                            String htmlString = converter.convertBody("", str);
                            str = Html.fromHtml(htmlString, null, new MyTagHandler()).toString();
                            if (withNote){
                                if (!cursor.isNull(cursor.getColumnIndex("n_i_id"))){
                                    str = cursor.getString(cursor.getColumnIndex("n_note")) + "\n---\n" + str;
                                }
                            }
                            if (Configuration.isCategoryModeEnabled(context) && !cursor.isNull(cursor.getColumnIndex("c_id"))){
                                str = cursor.getString(cursor.getColumnIndex("c_title")) + "\n\n"+ str;
                            }
                            item.rawDescription = str;
                        }
                        items.add(item);
                    }while (cursor.moveToNext());
                }
            }catch (Exception e){
                e.printStackTrace();
            }finally{
                if (!cursor.isClosed()){
                    cursor.close();
                }
            }
            return items;
        }

    }

    public int getItemsCount() {
        int i = 1;
        final SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try{
            cursor = db.rawQuery(Enums.b31, null);
            if (cursor.getCount() > 0){
                cursor.moveToFirst();
                i = cursor.getInt(0);
            }
        }catch (RuntimeException ignored){
        }finally{
            if (cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
        return i;
    }

    public int getItemsCount(int selectedLanguage) {
        int i = 1;
        final SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try{
            String[] binding = null;
            if (selectedLanguage != 2){
                binding = new String[]{selectedLanguage+""};
            }
            cursor = db.rawQuery(Enums.b31_1, binding);
            if (cursor.getCount() > 0){
                cursor.moveToFirst();
                i = cursor.getInt(0);
            }
        }catch (RuntimeException ignored){
        }finally{
            if (cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
        return i;
    }

    public int getItemsCount(int selectedLang, int maximumWordLength, String first20Chars) {
        List<String> colNames = new ArrayList<>();
        List<String> index = new ArrayList<>();
        String previousAlphabetsJoined = ListUtils.Companion.joinTo("','", "('", "')",first20Chars);
        for (int i = 1; i <= maximumWordLength ; i++){
            String colName = "a" + i;
            String str = "substr(ii_i_title,"+i+",1) "+colName;
            colNames.add(str);
            index.add(colName + " in " + previousAlphabetsJoined);
        }
        colNames.add("ii_i_id");
        colNames.add("ii_i_title");
        if (Configuration.isTwoLanguageSupport(context)) {
            index.add("ii_lang = "+selectedLang);
        }

        int lengthOfWord = maximumWordLength;
        index.add("LENGTH(ii_i_title) = "+lengthOfWord);

        String colString = ListUtils.Companion.joinTo(",", "","",colNames);
        String whereString = ListUtils.Companion.joinTo(" AND ", "","",index);
        String query = "SELECT "+colString+" FROM items_info WHERE "+whereString;
        Log.v("hasandb","hasandb: sql:"+query);
        final SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try{
            cursor = db.rawQuery(query,null);
            return cursor.getCount();
        }catch (RuntimeException ignored){
        }finally{
            if (cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
        return 0;
    }

    public int getItemsFromDbCount(String word) {
        word = word.toLowerCase(Configuration.getLocale(context));
        String query = Helper.getQueryFts3(context, "SELECT search_i_id FROM search_items WHERE i_title MATCH %s ", word);
        final SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor == null){
            return 0;
        }else{
            int count = cursor.getCount();
            if (!cursor.isClosed()) {
                cursor.close();
            }
            return count;
        }
    }

}
