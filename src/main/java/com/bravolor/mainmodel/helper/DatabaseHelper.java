package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.helper.db.Enums;
import com.bravolor.mainmodel.helper.dictionarymanager.DictionaryConfiguration;
import com.bravolor.mainmodel.helper.dictionarymanager.shareable.AppUnit;
import com.bravolor.mainmodel.screen.bookmark.Bookmark;
import com.bravolor.model.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Manages the app's SQLite dictionary database: creating it, copying it from the assets,
// upgrading it while keeping user data, and restoring bookmarks from a backup.
public class DatabaseHelper extends SQLiteOpenHelper {

    private boolean runningUpgrade;
    private Context context;
    public OnDataBaseLoadListener listener;
    static String DB_PATH;
    int counter = 0;
    private static String SOURCE_FILENAME = "database.db";
    private SQLiteDatabase DB;
    private int oldVersion;
    private int newVersion;
    /**
     * Static, so only the most recently started copy task is referenced.
     */
    private static AsyncTask<Boolean, Long, Integer> task;
    /**
     * Set in onPreExecute only when a listener is present, and cleared when the copy finishes.
     */
    public static boolean isTaskIsRunning = false;

    public static String TAG = "sql";
    static String TAG1 = "restore123";

    private static int VERSION = -1;
    public static String DEFAULT_DB_NAME = "dictionary66";
    public static String DB_NAME_ = "dictionary66";
    public static int DATABASE_STATUS_MISSING = 2;
    public static int DATABASE_STATUS_OK = 0;
    public static int DATABASE_STATUS_DISK_IS_FULL = 1;


    public static final int DATABASE_FILE_COPYING_RESULT_OK = 0;
    public static final int DATABASE_FILE_COPYING_RESULT_ERROR = -1;

    public MainActivity.DatabaseErrorListener databaseErrorListener;


    public static final int DATABASE_FILE_COPYING_RESULT_NO_SPACE = 1;
    public static final int DATABASE_FILE_COPYING_RESULT_CORRUPED = 2;


    private void log(String value) {
        Log.v("database", "database: " + value);
    }

    /**
     * Returns the shared helper. A non-null listener always builds a fresh helper, and its
     * constructor runs initializeDatabase again, which may start a copy. A null listener keeps the
     * existing one and only swaps its context. VERSION is read from resources once and then kept.
     */
    public static synchronized DatabaseHelper newInstance(Context context, OnDataBaseLoadListener listener) {

        if (VERSION < 0) {
            if (context != null && context.getResources() != null) {
                VERSION = context.getResources().getInteger(R.integer.database_version);
            }
        }

        if (mDatabaseHelper == null) {
            mDatabaseHelper = new DatabaseHelper(context, listener);
        } else if (listener != null) {
            mDatabaseHelper = new DatabaseHelper(context, listener);
        } else {
            mDatabaseHelper.context = context;
        }

        return mDatabaseHelper;
    }

    /**
     * DB_NAME_ is static, so this name also applies to every helper constructed after this call.
     */
    public static synchronized DatabaseHelper newInstance(Context context, OnDataBaseLoadListener listener, String dbName) {
        DB_NAME_ = dbName;
        return newInstance(context, listener);
    }

    /**
     * Always builds a new helper without a listener and does not store it in mDatabaseHelper. A
     * null or empty name falls back to DEFAULT_DB_NAME.
     */
    public static synchronized DatabaseHelper instance(Context context, String dbName) {
        DB_NAME_ = dbName != null && !dbName.isEmpty() ? dbName : DEFAULT_DB_NAME;
        if (VERSION < 0) {
            if (context != null && context.getResources() != null) {
                VERSION = context.getResources().getInteger(R.integer.database_version);
            }
        }
        DatabaseHelper instance = new DatabaseHelper(context, null);
        return instance;
    }

    /**
     * Drops the shared helper, so the next newInstance builds one for the chosen name. A Single
     * app uses the active unit's uid plus ".db", or an empty name when there is no active unit.
     * All other types use DEFAULT_DB_NAME.
     */
    public static void init(Context context) {
        mDatabaseHelper = null;
        Configuration.AppType appType = Configuration.getAppType(context);
        if (appType == Configuration.AppType.Single) {
            AppUnit activeAppUnit = DictionaryConfiguration.getActiveAppUnit(context);
            DB_NAME_ = activeAppUnit != null ? activeAppUnit.getUid() + ".db" : "";
        } else if (appType == Configuration.AppType.Separated) {
            DB_NAME_ = DEFAULT_DB_NAME;
        } else {
            DB_NAME_ = DEFAULT_DB_NAME;
        }
    }

    public static DatabaseHelper mDatabaseHelper;

    /**
     * Any exception while opening read-only counts as a missing file.
     */
    private boolean checkDbExists() {
        SQLiteDatabase checkDB = null;
        try {
            checkDB = SQLiteDatabase.openDatabase(DB_PATH + getDatabaseFileName(), null, SQLiteDatabase.OPEN_READONLY);
        } catch (Exception ignore) {
        }
        if (checkDB != null) {
            checkDB.close();
            return true;
        } else return false;
    }


    /**
     * Recopies the asset as an upgrade only for the com.bravolor.english package.
     */
    private void patcherVersionEng() {
        if (context.getPackageName().equals("com.bravolor.english")) {
            copyDatabaseFile(true);
        }
    }

    private void patcherVersionAzRu() {
        copyDatabaseFile(true);
    }

    private void patcherForNewFeatures(SQLiteDatabase db) {
        // Ends the load for the listener and clears the running flag.
        if (listener != null) listener.onEnd();
        isTaskIsRunning = false;
    }

    private void copyDatabaseFile(boolean upgrading) {

        task = new AsyncTask<Boolean, Long, Integer>() {
            long lastProgressVal;
            long size;
            String outFileName;

            boolean isUpgrading;

            @Override
            protected Integer doInBackground(Boolean[] overwrite) {
                isUpgrading = overwrite[0];

                // An upgrade writes beside the live file as ".new". A first install writes
                // straight to the final name, which initializeDatabase has just created empty.
                outFileName = isUpgrading ? DB_PATH + getDatabaseFileName() + ".new" : DB_PATH + getDatabaseFileName();

                if (isUpgrading) {

                    listener.setMessage(context.getResources().getString(R.string.datafile_upgrading_database_file));


                    try {

                        getDatabasePath(outFileName).delete();
                        if (getDatabasePath(outFileName + "-journal").exists()) {
                            getDatabasePath(DB_PATH + getDatabaseFileName() + "-journal").delete();
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }

                }


                try {

                    InputStream mInput = context.getAssets().open(SOURCE_FILENAME);

                    FileOutputStream mOutput = new FileOutputStream(outFileName, false);
                    byte[] mBuffer = new byte[1024];
                    int mLength;
                    long totalLength = 0;
                    // The asset is copied in 1,024-byte chunks, and the running byte total is
                    // published after each chunk.
                    while ((mLength = mInput.read(mBuffer)) > 0) {
                        mOutput.write(mBuffer, 0, mLength);
                        totalLength += mLength;
                        publishProgress(totalLength);
                    }
                    mOutput.flush();
                    mOutput.close();
                    mInput.close();


                    return DATABASE_FILE_COPYING_RESULT_OK;
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    return DATABASE_FILE_COPYING_RESULT_ERROR;
                }
            }


            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);

                // On failure, the partial copy and its journal are removed, so a half-written file
                // is never opened as a database.
                if (result != DATABASE_FILE_COPYING_RESULT_OK) {
                    try {
                        getDatabasePath(outFileName).delete();
                        if (getDatabasePath(outFileName + "-journal").exists()) {
                            getDatabasePath(outFileName + "-journal").delete();
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }

                    // A failed upgrade stamps the stored version back to oldVersion, so the file
                    // does not read as already upgraded.
                    if (isUpgrading) {
                        try {
                            getReadableDatabase();
                            SQLiteDatabase db = getWritableDatabase();
                            db.setVersion(oldVersion);
                            db.close();
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                    }


                    if (listener != null) {
                        isTaskIsRunning = false;
                        listener.onErrorOccurred(result);
                    } else
                        Toast.makeText(context, R.string.error_occurs, Toast.LENGTH_SHORT).show();

                    return;
                }

                // On this path the copy went to the ".new" file. The old file is still the open
                // database. User rows are moved from it into ".new" before the two files swap
                // places.
                if (getDatabasePath(DB_PATH + getDatabaseFileName() + ".new").exists()) {

                    SQLiteDatabase database = null;

                    try {
                        database = getWritableDatabase();
                        database.execSQL("ATTACH DATABASE ? as AttachedDB", new String[]{getDatabasePath(DB_PATH + getDatabaseFileName() + ".new").getPath()});
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                    if (database != null) {

                        try {
                            // Item ids change between versions, so user rows are first remapped
                            // through ids_convettor. A row with no mapping gets a null id here and
                            // is removed by the DELETEs below. The UPDATEs must run before the
                            // DELETEs, and both before the copies.
                            database.execSQL("UPDATE favorite set f_i_id = (select newid from ids_convettor where oldid=f_i_id)");
                            database.execSQL("UPDATE history set hi_i_id = (select newid from ids_convettor where oldid=hi_i_id)");
                            database.execSQL("UPDATE bookmark_items set bi_i_id = (select newid from ids_convettor where oldid=bi_i_id)");
                            database.execSQL("UPDATE note set n_i_id = (select newid from ids_convettor where oldid=n_i_id)");

                            database.execSQL("DELETE FROM favorite where f_i_id is null");
                            database.execSQL("DELETE FROM history where hi_i_id is null");
                            database.execSQL("DELETE FROM bookmark_items where bi_i_id is null");
                            database.execSQL("DELETE FROM note where n_i_id is null");
                        } catch (SQLException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                    try {
                        // Each table is copied in its own try, so a failure in one table does not
                        // stop the others. INSERT ... SELECT * needs both files to have the same
                        // column count and order for that table.
                        database.execSQL("INSERT INTO AttachedDB.items_from_user SELECT * FROM items_from_user");
                    } catch (SQLException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    try {
                        database.execSQL("INSERT INTO AttachedDB.favorite SELECT * FROM favorite");
                    } catch (SQLException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    try {
                        database.execSQL("INSERT INTO AttachedDB.bookmark_items SELECT * FROM bookmark_items");
                    } catch (SQLException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    try {
                        database.execSQL("INSERT INTO AttachedDB.bookmarks SELECT * FROM bookmarks");
                    } catch (SQLException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }


                    try {
                        database.execSQL("INSERT INTO AttachedDB.history SELECT * FROM history");
                    } catch (SQLException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    try {
                        database.execSQL("INSERT INTO AttachedDB.note SELECT * FROM note");
                    } catch (SQLException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    try {
                        database.execSQL("INSERT INTO AttachedDB.edit SELECT * FROM edit");
                    } catch (SQLException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    // The attached file must be detached and the connection closed before the
                    // files are renamed.
                    database.execSQL("DETACH AttachedDB");
                    database.close();

                    File dbOld = getDatabasePath(DB_PATH + getDatabaseFileName());
                    File dbOld_old = new File(DB_PATH + getDatabaseFileName() + ".old");

                    // The current file becomes ".old" only if no ".old" exists yet. ".old" is
                    // deleted only after ".new" has taken the main name, so a failed swap leaves
                    // the earlier file as ".old".
                    if (dbOld.exists()) {
                        if (!dbOld_old.exists()) {
                            dbOld.renameTo(dbOld_old);
                        }
                    }
                    File dbOld_new = new File(DB_PATH + getDatabaseFileName() + ".new");
                    if (dbOld_new.exists()) {
                        if (dbOld_new.renameTo(getDatabasePath(DB_PATH + getDatabaseFileName()))) {
                            dbOld_old.delete();
                        }
                    }

                    try {
                        // Opens the swapped-in file once through the helper, so SQLiteOpenHelper's
                        // version check runs against the new file.
                        getWritableDatabase().close();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }


                }

                // Also reached when no ".new" file exists, such as after a successful
                // first-install copy.
                if (listener != null) listener.onEnd();
                isTaskIsRunning = false;
                configureDatabase();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (listener != null) {
                    // The full decompressed size comes from a string resource and is the 100 %
                    // mark of the progress bar.
                    size = Long.parseLong(context.getResources().getString(R.string.datafile_decompressed_size));
                    listener.onStart(size, 100);
                    listener.setMessage(context.getResources().getString(R.string.datafile_decompressed_message));
                    lastProgressVal = 0;
                    isTaskIsRunning = true;
                }
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                super.onProgressUpdate(values);

                if (listener != null) {

                    // The integer percent is reported only when it grows. With size 50,000,000,
                    // the first 1,024 bytes give 0, so listener.onProgressUpdate gets at most
                    // about 100 calls. size is read in onPreExecute only when a listener exists,
                    // and this branch also requires one.
                    long val = values[0] * 100 / size;

                    if (val > lastProgressVal) {
                        lastProgressVal = val;
                        listener.onProgressUpdate(val, values[0]);
                    }

                }
            }
        };
        task.execute(upgrading);


    }

    private void configureDatabase() {
    }

    /**
     * The name and VERSION are passed to SQLiteOpenHelper as they are at construction time.
     * DB_PATH is static and is rewritten by every construction.
     */
    public DatabaseHelper(Context context, OnDataBaseLoadListener listener) {
        super(context, DB_NAME_, null, VERSION);

        this.context = context;
        this.listener = listener;
        runningUpgrade = false;
        DB_PATH = context.getApplicationInfo().dataDir + "/databases/";

        log("init database file");
        // Construction itself checks the file and may start the asset copy.
        initializeDatabase();

    }


    /**
     * A missing file is created empty and then overwritten by a non-upgrade copy. A file that
     * exists but cannot be opened is deleted and copied again. Otherwise, getWritableDatabase lets
     * SQLiteOpenHelper run any version upgrade.
     */
    private void initializeDatabase() {

        if (!checkDbExists()) {
            SQLiteDatabase db = null;
            try {
                db = context.openOrCreateDatabase(getDatabaseFileName(),
                        Context.MODE_PRIVATE, null, new DatabaseErrorHandler() {
                            @Override
                            public void onCorruption(SQLiteDatabase dbObj) {
                            }
                        });
                DB = db;
            } catch (SQLiteFullException sqLiteFullException) {
                FirebaseCrashlytics.getInstance().recordException(sqLiteFullException);
                context.deleteDatabase(DB_PATH + getDatabaseFileName());
                sqLiteFullException.printStackTrace();
                if (listener != null) {
                    listener.onErrorOccurred(DatabaseHelper.DATABASE_FILE_COPYING_RESULT_CORRUPED);
                }
                return;
            } catch (Exception exc) {
                FirebaseCrashlytics.getInstance().recordException(exc);
                context.deleteDatabase(DB_PATH + getDatabaseFileName());
                exc.printStackTrace();
                if (listener != null) {
                    listener.onErrorOccurred(DatabaseHelper.DATABASE_FILE_COPYING_RESULT_CORRUPED);
                }
                return;
            }
            if (db != null)
                db.close();
            copyDatabaseFile(false);
        } else {
            if (isDatabaseCorrupted()) {
                context.deleteDatabase(DB_PATH + getDatabaseFileName());
                DB = context.openOrCreateDatabase(getDatabaseFileName(), Context.MODE_PRIVATE, null);
                DB.close();
                copyDatabaseFile(false);
            } else {
                DB = getWritableDatabase();
                DB.close();
                // onCompleted is sent only when no upgrade or copy task is in progress. Otherwise
                // the task's onEnd ends the load.
                if (!runningUpgrade && !DatabaseHelper.isTaskIsRunning) {
                    if (listener != null)
                        listener.onCompleted();
                }
            }
        }


    }

    private File getDatabasePath(String filename) {
        return context.getDatabasePath(filename);
    }


    /**
     * Lines are joined with no separator, so "a\nb" decompresses to "ab". The whole text is held
     * in memory.
     */
    public static String decompress(byte[] compressed) throws Exception {
        StringBuilder res = new StringBuilder();
        ByteArrayInputStream bis = new ByteArrayInputStream(compressed);
        GZIPInputStream gis = new GZIPInputStream(bis);
        BufferedReader br = new BufferedReader(new InputStreamReader(gis, Charset.forName("UTF-8")));
        String line;
        while ((line = br.readLine()) != null) {
            res.append(line);
        }
        return res.toString();
    }

    /**
     * All items are counted first, so progress has a fixed maximum. Example: bookmarks with 3 and
     * 2 items give total 5 and reports 0 to 4. getInt and getString throw JSONException when "ts",
     * "c" or "t" is missing.
     */
    private void restoreBookmarks(SQLiteDatabase database, JSONObject json, DataImportListener dataImportListener) throws JSONException {
        if (json.has("bookmark")) {

            JSONArray bookmarks = json.getJSONArray("bookmark");

            int progress = 0, total = 0;
            for (int b = 0; b < bookmarks.length(); b++) {
                if (((JSONObject) bookmarks.get(b)).has("items"))
                    total += ((JSONObject) bookmarks.get(b)).getJSONArray("items").length();
            }

            for (int b = 0; b < bookmarks.length(); b++) {
                JSONObject bookmark = (JSONObject) bookmarks.get(b);

                if (dataImportListener != null && dataImportListener.isProcessTerminated()) {
                    break;
                }

                int ts = bookmark.getInt("ts");
                int c = bookmark.getInt("c");
                String name = bookmark.getString("t");

                // A bookmark is inserted only if its title is new. Its id is then looked up by
                // title, so an import merges into an existing bookmark of the same name.
                database.execSQL("INSERT INTO bookmarks(b_title,b_color,b_created_date) SELECT ?,?,? WHERE NOT EXISTS" +
                        "(SELECT 1 FROM bookmarks WHERE b_title = ?);", new String[]{name, "" + c, "" + ts, name});
                Bookmark bookmarkEntity = getBookmarkByTitle(name);
                if (bookmarkEntity == null) {
                    continue;
                }
                int bookmarkId = bookmarkEntity.id;

                if (bookmark.has("items")) {
                    JSONArray result1 = bookmark.getJSONArray("items");
                    for (int item = 0; item < result1.length(); item++) {

                        // This break leaves only the item loop. The outer loop stops at its own
                        // check before the next bookmark.
                        if (dataImportListener != null && dataImportListener.isProcessTerminated()) {
                            break;
                        }

                        JSONObject itemJson = (JSONObject) result1.get(item);
                        int itemId = itemJson.getInt("id");

                        // The NOT EXISTS guard makes re-importing the same pair a no-op.
                        String query = "INSERT INTO bookmark_items(bi_b_id,bi_i_id) SELECT ?,? WHERE NOT EXISTS(SELECT 1 FROM " +
                                "bookmark_items WHERE bi_b_id=? and bi_i_id=?);";
                        String[] array = new String[]{bookmarkId + "", itemId + "", bookmarkId + "", itemId + ""};
                        database.execSQL(query, array);
                        if (dataImportListener != null)
                            dataImportListener.onImport(progress++, total);
                    }
                }
            }
        }
    }

    public interface DataImportListener {
        void onImport(int progress, int maxProgress);

        boolean isProcessTerminated();
    }

    // Notes joined with item info; format args: extra join clause, order column, order direction, offset, limit
    String a15 = " SELECT * from note LEFT JOIN items_info ON n_i_id=ii_i_id %s " +
            " WHERE ii_i_id IS NOT NULL " +
            " ORDER BY %s %s " +
            " LIMIT %s, %s";

    /**
     * Returns the first column of the first row plus one. An empty result or a query error gives
     * -1.
     */
    private int getNextItemId() {

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(Enums.b32, null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                int result = cursor.getInt(0);
                return result + 1;
            }
        } catch (RuntimeException e) {
            return -1;
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return -1;
    }

    private boolean isParsable(String string) {
        try {
            Integer.parseInt(string);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    public static int FAV_UPDATE = 1;

    public static int FAV_DELETE = 2;

    public static int FAV_FAULT = 3;

    private boolean isAddedItemToBookmark(int itemId, int bookmarkId) {
        boolean result = false;
        Cursor cursor = null;
        try {
            // The parameters are bound in the order bookmarkId, then itemId. A query error reads
            // as "not added".
            cursor = getReadableDatabase().rawQuery(Enums.b35, new String[]{bookmarkId + "", itemId + ""});
            if (cursor.getCount() > 0) {
                return true;
            }
        } catch (RuntimeException e) {
            return false;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    /**
     * With no where clause, delete removes every row and returns how many were removed.
     */
    private long clearItemsFromUserTable() {
        SQLiteDatabase db = getWritableDatabase();
        long result = db.delete("items_from_user", null, null);
        return result;
    }


    public interface OnDataBaseLoadListener {

        void onStart(long size, int currentVal);

        void setMessage(String message);

        void onProgressUpdate(long progress, long val);

        void onCompleted();

        void onErrorOccurred(int errCode);

        void onCanceled();

        void onEnd();

        int getCurrentProgress();

        int getMaxSize();

        String getProgressValue_1();

        String getProgressValue_2();

        String getMessage();

    }

    /**
     * Counts as corrupted only when opening throws. The handle is stored in DB and closed again
     * before returning.
     */
    private boolean isDatabaseCorrupted() {
        boolean wrong;
        try {
            DB = context.openOrCreateDatabase(getDatabaseFileName(), Context.MODE_PRIVATE, null, new DatabaseErrorHandler() {
                @Override
                public void onCorruption(SQLiteDatabase dbObj) {
                }
            });
            wrong = false;
        } catch (Exception e) {
            wrong = true;
        }
        if (DB != null && DB.isOpen())
            DB.close();
        return wrong;
    }

    private void databaseErrorOccured(boolean isDeleted) {
        if (isDeleted) {
            context.deleteDatabase(DB_PATH + getDatabaseFileName());
        }
        if (databaseErrorListener != null) {
            databaseErrorListener.onErrorOccurred();
        }
    }


    private String getDatabaseFileName() {
        return DB_NAME_;
    }


}
