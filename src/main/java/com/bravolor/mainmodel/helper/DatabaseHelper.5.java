package com.bravolor.mainmodel.helper;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.bravolor.mainmodel.helper.backup.BackupProcessData;
import com.bravolor.mainmodel.helper.backup.BackupRestoreProcessListener;
import com.bravolor.mainmodel.screen.bookmark.Bookmark;
import com.bravolor.mainmodel.screen.note.NoteItem;
import com.bravolor.mainmodel.thirdparty.CustomSoundex;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.stream.JsonWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONException;

import timber.log.Timber;

public class DatabaseHelper extends SQLiteOpenHelper {

    private Context context;

    public void exportDataV2Streaming(OutputStream outputStream, boolean includeTempHistory, Context context, BackupRestoreProcessListener listener) throws JSONException, IOException {
        // init
        boolean isCategorySupported = Configuration.isCategoryModeEnabled(context);

        int favoriteCount = 0;
        int bookmarkCount = 0;
        int bookmarkItemCount = 0;
        int historyCount = 0;
        int addCount = 0;
        int editCount = 0;
        int noteCount = 0;
        int categoryCount = 0;

        // write backup data
        JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(outputStream));
        // The top-level object holds one array per section in a fixed order (category, add,
        // favorite, history, edit, note, bookmark), followed by the trailer keys, so the import
        // side reads the sections in this order.
        jsonWriter.beginObject();

        //  category
        if (isCategorySupported) {
            // Each section's array is closed in finally, and the caught exception is only printed.
            // A query failure between items therefore ends just this section, and the remaining
            // sections are still written.
            try {
                final String CATEGORY_JSON_NAME = "category";
                jsonWriter.name(CATEGORY_JSON_NAME);
                jsonWriter.beginArray();

                List<DictItem> results = getCategories(CategoryItem.root());
                // The count advances only for added categories, but the total passed to the
                // listener is every category returned. The last reported count can therefore stay
                // below the total.
                int count = 1;
                for (DictItem dictItem : results) {
                    CategoryItem item = (CategoryItem) dictItem;
                    // Categories that are not added are skipped entirely, and they do not count
                    // toward categoryCount.
                    if (item.isAdded) {
                        jsonWriter.beginObject();
                        jsonWriter.name("title").value(item.title);
                        jsonWriter.name("search_title").value(item.searchTitle);
                        jsonWriter.name("item_count").value(item.itemCount);
                        jsonWriter.name("folder_count").value(item.folderCount);
                        jsonWriter.endObject();
                        if (listener != null) {
                            listener.onExported(CATEGORY_JSON_NAME, count, results.size());
                        }
                        categoryCount++;
                        count++;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                jsonWriter.endArray();
            }
        }

        // add
        try {
            final String ADD_JSON_NAME = "add";
            jsonWriter.name(ADD_JSON_NAME);
            jsonWriter.beginArray();
            int offset = 0;
            while (true) {
                // The offset moves forward by the page size before the empty check, and the loop
                // stops at the first empty page. Example: 120 added items are fetched as pages of
                // 50, 50 and 20, and a fourth query at offset 150 returns nothing and ends the
                // loop.
                List<DictItem> results = getAddedItems(offset, 50);
                offset += 50; // every time that we will get a new offset
                if (results.isEmpty()) {
                    break;
                }
                // Progress is reported per page. The count restarts on each page, and the total is
                // the size of that page, not the size of the whole section.
                int count = 1;
                for (DictItem item : results) {
                    jsonWriter.beginObject();
                    jsonWriter.name("title").value(item.title);
                    jsonWriter.name("search_title").value(item.searchTitle);
                    jsonWriter.name("description").value(item.description);
                    jsonWriter.name("lang").value(item.lang);
                    // The category key is written only when the item has a category, so consumers
                    // must treat it as optional.
                    if (item.categoryItem != null) {
                        jsonWriter.name("category").value(item.categoryItem.title);
                    }
                    jsonWriter.endObject();
                    if (listener != null) {
                        listener.onExported(ADD_JSON_NAME, count, results.size());
                    }
                    addCount++;
                    count++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            jsonWriter.endArray();
        }

        // favorite
        try {
            final String FAVORITE_JSON_NAME = "favorite";
            jsonWriter.name(FAVORITE_JSON_NAME);
            jsonWriter.beginArray();
            int offset = 0;
            while (true) {
                List<DictItem> results = getFavorities(offset, 50, 0);
                offset += 50; // every time that we will get a new offset
                if (results.isEmpty()) {
                    break;
                }
                int count = 0;
                for (DictItem item : results) {
                    jsonWriter.beginObject();
                    jsonWriter.name("title").value(item.title);
                    jsonWriter.name("ts").value(item.favoriteDate);
                    if (isCategorySupported) {
                        jsonWriter.name("category").value(item.categoryItem.title);
                    }
                    jsonWriter.endObject();
                    if (listener != null) {
                        listener.onExported(FAVORITE_JSON_NAME, count, results.size());
                    }
                    favoriteCount++;
                    count++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            jsonWriter.endArray();
        }

        // history
        try {
            final String HISTORY_JSON_NAME = "history";
            jsonWriter.name(HISTORY_JSON_NAME);
            jsonWriter.beginArray();
            int offset = 0;
            while (true) {
                // History titles are paged by 25, and each title then pages its own timestamps by
                // 100 into a nested "history" array.
                List<HistoryItem> results = getRawHistoryItems(offset, 25);
                offset += 25; // every time that we will get a new offset
                if (results.isEmpty()) {
                    break;
                }
                int count = 1;
                for (HistoryItem historyItem : results) {
                    jsonWriter.beginObject();
                    jsonWriter.name("title").value(historyItem.title);
                    if (isCategorySupported) {
                        jsonWriter.name("category").value(historyItem.categoryItem.title);
                    }
                    jsonWriter.name("history");
                    jsonWriter.beginArray();
                    int historyOffset = 0;
                    while (true) {
                        List<Integer> historyTsResult = getRawHistoryItemTimestamps(historyItem.id, historyOffset, 100);
                        historyOffset += 100; // every time that we will get a new offset
                        if (historyTsResult.isEmpty()) {
                            break;
                        }
                        for (Integer historyTs : historyTsResult) {
                            jsonWriter.value(historyTs);
                            // historyCount counts individual timestamps, not history titles.
                            // Example: 3 titles with 4 visits each give 12.
                            historyCount++;
                        }
                    }
                    jsonWriter.endArray();
                    jsonWriter.endObject();
                    if (listener != null) {
                        listener.onExported(HISTORY_JSON_NAME, count, results.size());
                    }
                    count++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            jsonWriter.endArray();
        }

        // edit
        try {
            final String EDIT_JSON_NAME = "edit";
            jsonWriter.name(EDIT_JSON_NAME);
            jsonWriter.beginArray();
            int offset = 0;
            while (true) {
                List<DictItem> results = getEditedItems(offset, 50);
                offset += 50; // every time that we will get a new offset
                if (results.isEmpty()) {
                    break;
                }
                // The edit, note and bookmark sections do not report progress to the listener;
                // only their totals reach onFinished.
                for (DictItem item : results) {
                    jsonWriter.beginObject();
                    jsonWriter.name("title").value(item.title);
                    jsonWriter.name("description").value(item.description);
                    jsonWriter.name("ts").value(item.processDate);
                    if (isCategorySupported) {
                        jsonWriter.name("category").value(item.categoryItem.title);
                    }
                    jsonWriter.endObject();
                    editCount++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            jsonWriter.endArray();
        }

        // note
        try {
            final String NOTE_JSON_NAME = "note";
            jsonWriter.name(NOTE_JSON_NAME);
            jsonWriter.beginArray();
            int offset = 0;
            while (true) {
                List<NoteItem> results = getNotes(offset, -1, 50);
                offset += 50; // every time that we will get a new offset
                if (results.isEmpty()) {
                    break;
                }
                for (NoteItem item : results) {
                    jsonWriter.beginObject();
                    jsonWriter.name("title").value(item.dictItem.title);
                    jsonWriter.name("note").value(item.getNote());
                    jsonWriter.name("create_date").value(item.getCreatedDate());
                    jsonWriter.name("update_date").value(item.getUpdateDate());
                    jsonWriter.name("position").value(item.getPosition());
                    // Notes are the only section that checks for a missing category before writing
                    // it.
                    if (isCategorySupported && item.dictItem.categoryItem != null) {
                        jsonWriter.name("category").value(item.dictItem.categoryItem.title);
                    }
                    jsonWriter.endObject();
                    noteCount++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            jsonWriter.endArray();
        }

        // bookmark
        try {
            final String BOOKMARK_JSON_NAME = "bookmark";
            jsonWriter.name(BOOKMARK_JSON_NAME);
            jsonWriter.beginArray();
            int offset = 0;
            while (true) {
                List<Bookmark> results = getBookmarks(offset, 50);
                offset += 50; // every time that we will get a new offset
                if (results.isEmpty()) {
                    break;
                }
                for (Bookmark bookmark : results) {
                    jsonWriter.beginObject();
                    jsonWriter.name("title").value(bookmark.title);
                    jsonWriter.name("color").value(bookmark.color);
                    jsonWriter.name("update_date").value(bookmark.updateDate);
                    jsonWriter.name("create_date").value(bookmark.createDate);
                    jsonWriter.name("items_count").value(bookmark.itemsCount);
                    jsonWriter.name("items");
                    jsonWriter.beginArray();
                    int bookmarkOffset = 0;
                    while (true) {
                        // Items are paged by 50 for each bookmark. bookmarkCount counts bookmarks,
                        // and bookmarkItemCount counts items across all bookmarks.
                        List<DictItem> bookmarkItemResults = getBookmarkItems(bookmark.id, bookmarkOffset, 50);
                        bookmarkOffset += 50; // every time that we will get a new offset
                        if (bookmarkItemResults.isEmpty()) {
                            break;
                        }
                        for (DictItem item : bookmarkItemResults) {
                            jsonWriter.beginObject();
                            jsonWriter.name("title").value(item.title);
                            jsonWriter.name("ts").value(item.bookmarkDate);
                            if (isCategorySupported) {
                                jsonWriter.name("category").value(item.categoryItem.title);
                            }
                            jsonWriter.endObject();
                            bookmarkItemCount++;
                        }
                    }
                    jsonWriter.endArray();
                    jsonWriter.endObject();
                    bookmarkCount++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            jsonWriter.endArray();
        }

        // The trailer is written after all sections. The timestamp is epoch milliseconds, and the
        // name comes from this helper's own context, not the context parameter.
        jsonWriter.name("backup_version").value("v2_streaming");
        jsonWriter.name("timestamp").value(System.currentTimeMillis());
        jsonWriter.name("name").value(this.context.getPackageName());

        jsonWriter.endObject();
        Timber.v("backup: " + jsonWriter.toString() + " : ");
        // The writer is flushed so buffered text reaches the stream. It is not closed, so closing
        // outputStream stays with the caller.
        jsonWriter.flush();
        // onFinished is reached only when the export runs to the end, and it always reports
        // success with the per-section counts gathered above.
        if (listener != null) {
            listener.onFinished(true, new BackupProcessData(
                    favoriteCount, bookmarkCount, bookmarkItemCount,
                    historyCount, addCount, editCount, noteCount, categoryCount));
        }
    }

    public List<DictItem> findSimilarItems(int id) {
        DictItem item = getItem(id, false, false);
        // A lang of 0 maps to the first configured language, and any other value maps to the
        // second.
        String sourceLang = item.lang == 0 ? Configuration.getFirstLanguageCode(context) : Configuration.getSecondLanguageCode(context);
        if (sourceLang.equals("en")) {
            List<DictItem> results = findSoundex(item);
            // English titles try soundex matching first. Fewer than 2 matches falls back to the
            // character-based search, as non-English titles always do.
            if (results.size() < 2) {
                return findSoundexAlgorithm2(item);
            } else {
                return results;
            }
        } else {
            return findSoundexAlgorithm2(item);
        }
    }

    public List<DictItem> findSoundex(DictItem item) {
        String title = item.title;
        CustomSoundex soundex = new CustomSoundex();
        String soundexResult = soundex.encode(item.title); // get its soundex code
        // Null, blank and single-character titles yield an empty list rather than a query.
        if (title == null || title.trim().equals("") || title.length() == 1) {
            return new ArrayList<>();
        } else {
            List<DictItem> results = new ArrayList<>();

            // Candidates exclude the item itself and any multi-word title, and they share its
            // first character through the bound LIKE pattern. The language filter applies only
            // with two-language support.
            String sql = "SELECT * FROM items_info" +
                    " WHERE ii_i_id != " + item.id + "  AND ii_i_title NOT LIKE '% %'" +
                    " AND ii_i_title LIKE ? " +
                    (Configuration.isTwoLanguageSupport(context) ? " AND ii_lang = " + item.lang : " ") +
                    "";

            Timber.v("sql: " + sql);
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor;
            try {
                // SQLite LIKE ignores ASCII case, so "Cat" also selects titles starting with "c".
                cursor = db.rawQuery(sql, new String[]{item.title.charAt(0) + "%"});
            } catch (RuntimeException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                // The flag passed on says whether the failure was a missing table, judged by the
                // message prefix.
                databaseErrorOccured("no such table:".equals(e.getMessage().substring(0, "no such table:".length())));
                return results;
            }
            try {
                if (cursor.moveToFirst()) {
                    do {
                        int id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                        String sourceTitle = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                        // The final match is decided in Java by comparing soundex codes, because
                        // SQL only narrows candidates by first letter.
                        if (soundex.soundex(sourceTitle).equals(soundexResult)) {
                            DictItem result = new DictItem(id, sourceTitle, 0, 0);
                            results.add(result);
                        }
                    } while (cursor.moveToNext());
                }
            } catch (RuntimeException e) {
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }


            return results;
        }
    }

    public List<DictItem> findSoundexAlgorithm2(DictItem item) {
        String value = item.title;
        // Null, blank and single-character titles return an empty list, as in findSoundex.
        if (value == null || value.trim().equals("") || value.length() == 1) {
            return new ArrayList<>();
        } else {
            final String firstWord = value.substring(0, 1);
            StringBuilder uniqueCharacters = new StringBuilder();
            for (char c : value.toCharArray()) {
                uniqueCharacters.append(uniqueCharacters.length() > 0 ? "," : "").append("'").append(c).append("'");
            }
            Timber.v("fist character: %s", firstWord);
            Timber.v("char list: %s", uniqueCharacters);

            List<String> chars = new ArrayList<>();
            List<String> filters = new ArrayList<>();
            int counter = 0;
            while (counter < value.length()) {
                int index = ++counter;
                chars.add("substr(ii_i_title, " + index + ",1) a" + index);
                filters.add("a" + index + " IN (" + uniqueCharacters + ")");
            }

            // At most 400 candidates are read, in whatever order SQLite returns them, so similar
            // titles past that cap are never ranked.
            final String query =
                    "SELECT * " +
                            " FROM items_info" +
                            " WHERE  ii_i_title LIKE ? AND " +
                            "ii_i_title NOT LIKE '% %' AND ii_i_id != " + item.id + " " +
                            (Configuration.isTwoLanguageSupport(context) ? " AND ii_lang = " + item.lang : " ") +
                            " LIMIT 0, 400";
            Timber.v("select query: " + query);
            List<DictItem> results = new ArrayList<>();
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor;
            try {
                cursor = db.rawQuery(query, new String[]{firstWord + "%"});
            } catch (RuntimeException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                databaseErrorOccured("no such table:".equals(e.getMessage().substring(0, "no such table:".length())));
                return new ArrayList<>();
            }
            try {
                if (cursor.moveToFirst()) {
                    do {
                        int id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                        String sourceTitle = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                        results.add(new DictItem(id, sourceTitle, 0, 0));
                    } while (cursor.moveToNext());
                }
            } catch (RuntimeException e) {
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            // Candidates are sorted by descending findSimilarity against the source title. The
            // score is recomputed on every comparison.
            Collections.sort(results, (o1, o2) -> {
                double dist1 = Helper.findSimilarity(o1.title, item.title);
                double dist2 = Helper.findSimilarity(o2.title, item.title);
                return Double.compare(dist2, dist1);
            });

            // Only the top 4 are returned, as a view over the sorted list. Example: 10 candidates
            // give 4, and 2 candidates give both.
            return results.size() > 0 ? results.subList(0, Math.min(4, results.size())) : new ArrayList<>();
        }
    }
}
