package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHelper extends SQLiteOpenHelper {

	private Context context;

	static class BookmarkHolder {
		int id;
		String title;
		int color;
		int createDate;
		
		List<Integer> items;
		
		BookmarkHolder() {
			items = new ArrayList<>();
		}
		
		BookmarkHolder(int id) {
			this.id = id;
		}
		
		public void addItem(int id) {
			items.add(id);
		}

		/**
		 * Equality and hashing use id alone, so two holders with the same id count as equal in
		 * collections whatever their title, color or items.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			BookmarkHolder that = (BookmarkHolder) o;
			return id == that.id;
		}

		@Override
		public int hashCode() {
			return id;
		}
	}
	
	/**
	 * Builds one JSON snapshot of user data. Each table section has its own try block, so a
	 * failure ends only that section, leaves its array partly filled, and the later sections still
	 * run. The result is never null.
	 */
	public JSONObject exportData(boolean addTimestamp, Context context) {
		JSONArray favArray = new JSONArray();
		JSONArray noteArray = new JSONArray();
		JSONArray editArray = new JSONArray();
		JSONArray historyArray = new JSONArray();
		JSONArray bookmarkArray = new JSONArray();
		JSONArray categoryArray = new JSONArray();
		
		JSONArray itemsArray = new JSONArray();
		
		boolean categoryMode = Configuration.isCategoryModeEnabled(context);
		
		if (categoryMode) {
			// Only categories with c_col_3 = 1 go into the category array.
			String query = "SELECT * FROM category WHERE c_col_3=1";
			Cursor cursor = getReadableDatabase().rawQuery(query, null);
			try {
				cursor.getCount();
				if (cursor.moveToFirst()) {
					do {
						JSONObject jsonObject = new JSONObject();

						int id = cursor.getInt(cursor.getColumnIndex("c_id"));
						String title = cursor.getString(cursor.getColumnIndex("c_title"));
						String searchTitle = cursor.getString(cursor.getColumnIndex("c_s_title"));
						int itemCount = cursor.getInt(cursor.getColumnIndex("c_i_count"));
						int folderCount = cursor.getInt(cursor.getColumnIndex("c_f_count"));

						jsonObject.put("id", id);
						jsonObject.put("title", title);
						jsonObject.put("search_title", searchTitle);
						jsonObject.put("item_count", itemCount);
						jsonObject.put("folder_count", folderCount);

						categoryArray.put(jsonObject);
					} while (cursor.moveToNext());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				// The cursor is closed in finally so it is released even when a row fails partway
				// through.
				if (cursor !=null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		
		/**
		 * Favorite table
		 */
		
		SQLiteDatabase db = getReadableDatabase();
		
		// "ii_added!=1" is NULL, not true, when ii_added is NULL, so the IS NULL test keeps those
		// rows. Rows with ii_added = 1 are left out here because the items section exports them
		// with their favorite, note, edit and history data inline.
		Cursor cursor = db.rawQuery("SELECT * FROM favorite INNER JOIN items_info ON ii_i_id=f_i_id WHERE ii_added!=1 OR ii_added IS NULL;", null);

		Log.v("devtrace", "devtrace: exportData: 1");
    	try {			
			cursor.getCount();
			if (cursor.moveToFirst()) {
				do {
					JSONObject jObj = new JSONObject();	    		
		    		
		    		int id = cursor.getInt(cursor.getColumnIndex("f_i_id"));
		    		int timeStamp = cursor.getInt(cursor.getColumnIndex("f_created_date"));
		    		jObj.put("id", id);
		    		jObj.put("ts", timeStamp);
		    		
		    		favArray.put(jObj);
		    		
		    	} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor !=null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		/**
		 * History table
		 */
		
		cursor = db.rawQuery(" SELECT * FROM history INNER JOIN items_info ON ii_i_id=hi_i_id WHERE ii_added!=1 OR ii_added IS NULL;", null);	
    	try {			
			cursor.getCount();
			if (cursor.moveToFirst()) {
				do {
					JSONObject jObj = new JSONObject();	    		
		    		
		    		int id = cursor.getInt(cursor.getColumnIndex("hi_i_id"));		    		
		    		int timeStamp = cursor.getInt(cursor.getColumnIndex("hi_created_date"));
		    		
		    		jObj.put("id", id); 
		    		jObj.put("ts", timeStamp);
		    		
		    		historyArray.put(jObj);
		    		
		    	} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor !=null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		/**
		 * Edit table
		 */
		
		cursor = db.rawQuery("SELECT * FROM edit INNER JOIN items_info ON ii_i_id=e_i_id WHERE ii_added!=1 OR ii_added IS NULL;", null);
    	try {			
			cursor.getCount();
			if (cursor.moveToFirst()) {
				do {
					JSONObject jObj = new JSONObject();
		    		
		    		int id = cursor.getInt(cursor.getColumnIndex("e_i_id"));
		    		// The blob is decoded with the platform default charset.
		    		String description = new String(cursor.getBlob(cursor.getColumnIndex("e_desc")));
		    		int timeStamp = cursor.getInt(cursor.getColumnIndex("e_updated_date"));
		    		
		    		jObj.put("id", id);
		    		jObj.put("desc", description);
		    		jObj.put("ts", timeStamp);
		    		
		    		editArray.put(jObj);
		    		
		    	} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor !=null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
    	/**
		 * Note table
		 */
		
		cursor = db.rawQuery("SELECT * FROM note INNER JOIN items_info ON ii_i_id=n_i_id WHERE ii_added!=1 OR ii_added IS NULL;", null);	
    	try {			
			cursor.getCount();
			if (cursor.moveToFirst()) {
				do {
					JSONObject jObj = new JSONObject();	    		
		    		
		    		int id = cursor.getInt(cursor.getColumnIndex("n_i_id"));
		    		String note = cursor.getString(cursor.getColumnIndex("n_note"));
		    		int position = cursor.getInt(cursor.getColumnIndex("n_position"));
		    		int updatedDate = cursor.getInt(cursor.getColumnIndex("n_updated_date"));
		    		int createdDate = cursor.getInt(cursor.getColumnIndex("n_created_date"));
		    		
		    		jObj.put("id", id); 
		    		jObj.put("note", note);
		    		jObj.put("pos", position);
		    		jObj.put("updated_ts", updatedDate);
		    		jObj.put("ts", createdDate);
		    		
		    		noteArray.put(jObj);
		    		
		    	} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor !=null && !cursor.isClosed()) {
				cursor.close();
			}
		}
    	
    	/**
    	 * items_info table
    	 */
		String query = "SELECT * FROM items_info"
				+ " LEFT JOIN (SELECT h.hi_i_id, GROUP_CONCAT(h.hi_created_date) hs FROM history h GROUP BY h.hi_i_id) ON hi_i_id = ii_i_id"
				+ " LEFT JOIN (SELECT b.bi_i_id, GROUP_CONCAT(b.bi_b_id) bm FROM bookmark_items b GROUP BY b.bi_i_id) ON bi_i_id = ii_i_id"
				+ " LEFT JOIN items ON i_id = ii_i_id"
				+ " LEFT JOIN note ON  n_i_id = ii_i_id"
				+ " LEFT JOIN favorite ON  f_i_id = ii_i_id"
				+ " LEFT JOIN edit ON  e_i_id = ii_i_id"
				+ " LEFT JOIN search_items ON  search_i_id = ii_i_id"
				+ (categoryMode ? " LEFT JOIN category ON c_id=ii_col_int_2" : "")
			    + " WHERE ii_added = 1";
		
		cursor = db.rawQuery(query, null);		
    	try {			
			cursor.getCount();
			if (cursor.moveToFirst()) {
				do {
					JSONObject jObj = new JSONObject();	    		
		    		
		    		int id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
		    		String title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
		    		String searchTitle = cursor.getString(cursor.getColumnIndex("i_title"));
		    		int lang = cursor.getInt(cursor.getColumnIndex("ii_lang"));
		    		String body = new String(cursor.getBlob(cursor.getColumnIndex("i_body")));
		    		
		    		boolean isFavorite = !cursor.isNull(cursor.getColumnIndex("ii_fav")) 
		    				&& cursor.getInt(cursor.getColumnIndex("ii_fav")) == 1;		    				
		    		// The favorite, note and edit joins are LEFT JOINs. When an item has no such
		    		// row, Android's SQLite cursor returns 0 from getInt, so the timestamps and
		    		// position export as 0.
		    		int favCreateDate = cursor.getInt(cursor.getColumnIndex("f_created_date"));
		    		
		    		boolean isNote = !cursor.isNull(cursor.getColumnIndex("ii_note")) 
		    				&& cursor.getInt(cursor.getColumnIndex("ii_note")) == 1;
		    		String note = !cursor.isNull(cursor.getColumnIndex("n_note"))
							? cursor.getString(cursor.getColumnIndex("n_note")) : "";

		    		int notePosition = cursor.getInt(cursor.getColumnIndex("n_position"));
		    		int noteCreatedDate = cursor.getInt(cursor.getColumnIndex("n_created_date"));
		    		int noteUpdatedDate = cursor.getInt(cursor.getColumnIndex("n_updated_date"));
		    				    		
					boolean isEdited = false;
					if (!cursor.isNull(cursor.getColumnIndex("ii_edited"))
							&& cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1) {
						isEdited = true;
					}
					String editedBody = "";
					if (!cursor.isNull(cursor.getColumnIndex("e_desc"))) {
						editedBody = new String(cursor.getBlob(cursor.getColumnIndex("e_desc")));
					}

					// comma-separated history timestamps
					String histories = "";
					if (!cursor.isNull(cursor.getColumnIndex("hs"))) {
						histories = cursor.getString(cursor.getColumnIndex("hs"));
					}

					// comma-separated bookmark ids
					String bookmarkItems = "";
					if (!cursor.isNull(cursor.getColumnIndex("bm"))) {
						bookmarkItems = cursor.getString(cursor.getColumnIndex("bm"));
					}

					if (categoryMode) {
						// With no matching category, c_col_3 is NULL and reads as 0, so
						// category_text is omitted while category_id is still written.
						boolean isCategoryEnable = cursor.getInt(cursor.getColumnIndex("c_col_3")) == 1;
						String categoryTitle = cursor.getString(cursor.getColumnIndex("c_title"));

						if (isCategoryEnable) {
							jObj.put("category_text", categoryTitle);
						}
						jObj.put("category_id", cursor.getInt(cursor.getColumnIndex("ii_col_int_2")));
					}
		    		
		    		jObj.put("id", id);
		    		jObj.put("title", title);
		    		jObj.put("searchTitle", searchTitle);
		    		jObj.put("lang", lang);
		    		jObj.put("description", body);	    		
		    		jObj.put("favorite", isFavorite); 
		    		jObj.put("favoriteTs", favCreateDate);
		    		jObj.put("note", isNote);
		    		jObj.put("noteCreatedTs", noteCreatedDate);
		    		jObj.put("noteUpdatedTs", noteUpdatedDate);
		    		jObj.put("noteText", note);
		    		jObj.put("notePosition", notePosition);
		    		jObj.put("edit", isEdited);
		    		jObj.put("editText", editedBody);

					// Each token becomes an int, so "1700,1800" becomes [1700,1800]. A token that
					// fails to parse is reported to Crashlytics and skipped, and the item is still
					// exported.
					JSONArray hsJSONs = new JSONArray();
					if (!histories.isEmpty()) {
						for (String s : histories.split(",")) {
							try {
								hsJSONs.put(Integer.parseInt(s));
							} catch (NumberFormatException ne) {
								FirebaseCrashlytics.getInstance().recordException(ne);
							}
						}
					}

					JSONArray bmJSONs = new JSONArray();
					// The empty check avoids parsing "", which split would return as a single
					// token.
					if (!bookmarkItems.isEmpty()) {
						for (String s : bookmarkItems.split(",")) {
							try {
								bmJSONs.put(Integer.parseInt(s));
							} catch (NumberFormatException ne) {
								FirebaseCrashlytics.getInstance().recordException(ne);
							}
						}
					}

					jObj.put("history", hsJSONs);
					jObj.put("bookmark", bmJSONs);

		    		itemsArray.put(jObj);
		    		
		    	} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor !=null && !cursor.isClosed()) {
				cursor.close();
			}
		}
    	
		/**
		 * Bookmarks table
		 */
		
		List<BookmarkHolder> bookmarkHolders = getBookmarks(true);
		
		Log.v("devtrace", "devtrace: bookmarks size: " + bookmarkHolders.size());

		try {
			for (BookmarkHolder h : bookmarkHolders) {
				h.items.size();
			}

			for (BookmarkHolder bookmarkHolder : bookmarkHolders) {							
				JSONObject jObject = new JSONObject();						
				jObject.put("id", bookmarkHolder.id);
				jObject.put("t", bookmarkHolder.title);
				jObject.put("c", bookmarkHolder.color);
				jObject.put("ts", bookmarkHolder.createDate);
				
				List<Integer> ids = bookmarkHolder.items;
				
				JSONArray jList = new JSONArray();	 						
					
				for (int id : bookmarkHolder.items) {
					JSONObject jItem = new JSONObject();
					jItem.put("id", id);
					
					jList.put(jItem);
				}
				
				jObject.put("items", jList);
				
				bookmarkArray.put(jObject);			
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Create a json object

		JSONObject Json = new JSONObject();

		try {

			Json.put("bookmark", bookmarkArray);
			// The key is spelled "favority", and anything reading the export must use that same
			// key.
			Json.put("favority", favArray);
			Json.put("note", noteArray);
			Json.put("edit", editArray);
			Json.put("history", historyArray);
			Json.put("items", itemsArray);	
			Json.put("category", categoryArray);
			
			// This reads the helper's context field, not the context parameter.
			Json.put("name", this.context.getPackageName());
			// The timestamp and the export version counter are touched only when addTimestamp is
			// true, so plain exports leave the counter as it was.
			if (addTimestamp) {
				Json.put("timestamp", System.currentTimeMillis());
				Json.put("version", Configuration.increaseExportVersion(this.context));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return Json;
	}
}
