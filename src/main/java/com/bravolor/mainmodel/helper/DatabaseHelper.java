/*
 * Keeps the app's SQLite dictionary database on disk and runs the queries on it, from dictionary
 * lookups and searches to favorites, history, notes, edits, bookmarks and categories. A shared
 * helper comes from newInstance, and each constructor checks the file. It then either copies the
 * bundled asset in a background AsyncTask that reports to an OnDataBaseLoadListener, or reports
 * completion at once. onUpgrade starts the same copy into a ".new" file, carries the user tables
 * across through an attached database and swaps the files. Backups are built as one JSONObject by
 * exportData or streamed page by page by exportDataV2Streaming, and read back by importData or
 * importDataStreaming, many of whose restore statements guard inserts with NOT EXISTS so a backup
 * can be loaded over existing data. Static fields such as DB_NAME_, DB_PATH, VERSION and
 * isTaskIsRunning are shared by all instances, so the file name and version must be set before a
 * helper is built.
 */
package com.bravolor.mainmodel.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.dialogs.WordGeneratorManager;
import com.bravolor.mainmodel.extension.ListUtils;
import com.bravolor.mainmodel.helper.backup.BackupProcessData;
import com.bravolor.mainmodel.helper.backup.BackupRestoreProcessListener;
import com.bravolor.mainmodel.helper.db.Enums;
import com.bravolor.mainmodel.helper.dictionarymanager.DictionaryConfiguration;
import com.bravolor.mainmodel.helper.dictionarymanager.shareable.AppUnit;
import com.bravolor.mainmodel.mapper.BookmarkMapper;
import com.bravolor.mainmodel.mapper.JsonObjectMapperBuilder;
import com.bravolor.mainmodel.others.MyTagHandler;
import com.bravolor.mainmodel.screen.bookmark.Bookmark;
import com.bravolor.mainmodel.screen.bookmark.BookmarkItem;
import com.bravolor.mainmodel.screen.note.NoteItem;
import com.bravolor.mainmodel.testing.EspressoConnection;
import com.bravolor.mainmodel.thirdparty.CustomSoundex;
import com.bravolor.model.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import ja.lingo.readers.dsl.DslConverter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

// Manages the app's SQLite dictionary database: creating it, copying it from the assets,
// upgrading it while keeping user data, and restoring bookmarks from a backup.
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Set by onUpgrade before it starts the replacement copy. initializeDatabase reads it after
     * getWritableDatabase, which is where SQLiteOpenHelper calls onUpgrade, so a helper that has
     * just begun an upgrade does not tell its listener that loading is complete.
     */
    private boolean runningUpgrade;
    /**
     * Used for assets, resources, file paths and the Configuration lookups. newInstance swaps it
     * on the shared helper when called without a listener, so the helper follows the latest
     * caller's context rather than the one it was built with.
     */
    private Context context;
    /**
     * Receives progress and results of the copy task. When it is null the task neither tracks
     * progress nor sets isTaskIsRunning, and a failed copy is reported with a Toast instead of a
     * callback.
     */
    public OnDataBaseLoadListener listener;
    /**
     * Static and rewritten by every constructor as the app's data directory plus "/databases/".
     * The trailing slash matters, because paths such as DB_PATH + getDatabaseFileName() + ".new"
     * are built by plain concatenation.
     */
    static String DB_PATH;
    /**
     * Progress counter shared by the streaming restores: those that report progress reset it to 0
     * when they start and pass it to DataImportListener.onImport with a total of -1, so progress
     * restarts with each backup section.
     */
    int counter = 0;
    /**
     * Name of the asset that copyDatabaseFile streams into the databases directory, both on first
     * install and on upgrade.
     */
    private static String SOURCE_FILENAME = "database.db";
    /**
     * Holds the handle most recently opened by initializeDatabase or isDatabaseCorrupted; each of
     * those closes it right after opening.
     */
    private SQLiteDatabase DB;
    /**
     * Saved by onUpgrade. If the upgrade copy fails, onPostExecute writes this value back as the
     * database version so the next open sees the old version again.
     */
    private int oldVersion;
    private int newVersion;
    /**
     * Static, so a second copyDatabaseFile call replaces the reference to the first task without
     * cancelling it.
     */
    private static AsyncTask<Boolean, Long, Integer> task;
    /**
     * Static flag raised in onPreExecute, only when a listener exists. It is lowered after a
     * successful copy, after a failure reported to a listener, and in patcherForNewFeatures.
     * initializeDatabase checks it so a helper built while a copy is running does not report
     * onCompleted.
     */
    public static boolean isTaskIsRunning = false;

    public static String TAG = "sql";
    static String RESTORE_TAG = "restore123";

    /**
     * Stays -1 until newInstance or instance reads R.integer.database_version. The constructor
     * passes it straight to SQLiteOpenHelper, which rejects a version below 1, so a helper must be
     * built through one of those factories or after one of them has run with a usable context.
     */
    private static int VERSION = -1;
    public static String DEFAULT_DB_NAME = "dictionary66";
    /**
     * Static file name that getDatabaseFileName returns and the constructor passes to
     * SQLiteOpenHelper. init, instance and the three-argument newInstance change it, which affects
     * every helper that reads it afterwards.
     */
    public static String DB_NAME_ = "dictionary66";
    /**
     * Status values for the database as a whole, kept apart from the copy result codes below.
     */
    public static int DATABASE_STATUS_MISSING = 2;
    public static int DATABASE_STATUS_OK = 0;
    public static int DATABASE_STATUS_DISK_IS_FULL = 1;


    /**
     * Results of the copy task's doInBackground. Only OK lets onPostExecute go on to the swap; any
     * other value is passed to OnDataBaseLoadListener.onErrorOccurred.
     */
    public static final int DATABASE_FILE_COPYING_RESULT_OK = 0;
    public static final int DATABASE_FILE_COPYING_RESULT_ERROR = -1;

    /**
     * Notified by databaseErrorOccured when a query fails, after the file has been deleted if the
     * error was a missing table.
     */
    public MainActivity.DatabaseErrorListener databaseErrorListener;


    public static final int DATABASE_FILE_COPYING_RESULT_NO_SPACE = 1;
    /**
     * initializeDatabase reports this code when it cannot create or open the database file at all.
     */
    public static final int DATABASE_FILE_COPYING_RESULT_CORRUPED = 2;


    private void log(String value) {
        Log.v("database", "database: " + value);
    }

    /**
     * Hands out the shared helper. When there is none, or whenever a listener is passed, a new
     * helper is built, which reruns initializeDatabase and may start another copy; with a null
     * listener the existing helper is returned with its context replaced. Synchronized on the
     * class, so two threads cannot both build the first helper.
     */
    public static synchronized DatabaseHelper newInstance(Context context, OnDataBaseLoadListener listener) {

        // Read once per process; a null context or one without resources leaves VERSION at -1.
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
     * The new name only reaches helpers built after this call, because SQLiteOpenHelper keeps the
     * name it was constructed with; with a null listener and an existing helper, newInstance
     * reuses that helper.
     */
    public static synchronized DatabaseHelper newInstance(Context context, OnDataBaseLoadListener listener, String dbName) {
        DB_NAME_ = dbName;
        return newInstance(context, listener);
    }

    /**
     * Builds a separate helper on every call and leaves mDatabaseHelper untouched. A null or empty
     * name falls back to DEFAULT_DB_NAME, and DB_NAME_ keeps the chosen name afterwards.
     */
    public static synchronized DatabaseHelper instance(Context context, String dbName) {
        DB_NAME_ = dbName != null && !dbName.isEmpty() ? dbName : DEFAULT_DB_NAME;
        if (VERSION < 0) {
            if (context != null && context.getResources() != null) {
                VERSION = context.getResources().getInteger(R.integer.database_version);
            }
        }
        return new DatabaseHelper(context, null);
    }

    /**
     * Drops the shared helper so the next newInstance builds one with the name chosen here. In a
     * Single app the name is the active unit's uid plus ".db", or an empty string when there is no
     * active unit; Separated and every other type use DEFAULT_DB_NAME.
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

    /**
     * The helper newInstance returns; init clears it and newInstance replaces it whenever a
     * listener is passed.
     */
    public static DatabaseHelper mDatabaseHelper;

    /**
     * Opens the file read-only at DB_PATH plus the current name. Any exception counts as "does not
     * exist", so an unreadable file and a missing one take the same path in initializeDatabase; a
     * successful handle is closed at once.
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

    /**
     * Reached from onUpgrade when a version pair from R.array.upgrade_list matches; it starts the
     * same overwriting copy as the unpatched path.
     */
    private void patcherVersionAzRu() {
        copyDatabaseFile(true);
    }

    /**
     * Ends the load for the listener and clears isTaskIsRunning without opening or changing the
     * database.
     */
    private void patcherForNewFeatures(SQLiteDatabase db) {
        if (listener != null) listener.onEnd();
        isTaskIsRunning = false;
    }

    /**
     * Copies the asset database in an AsyncTask. onPreExecute and onProgressUpdate run on the main
     * thread and feed the listener, doInBackground streams the asset to a file, and onPostExecute
     * either cleans up after a failure or, for an upgrade, merges user data and swaps files. With
     * upgrading false the asset goes straight to the live file; with true it goes to a ".new" file
     * next to it. The call returns at once, so the constructor that triggers it finishes before
     * the file is ready.
     */
    private void copyDatabaseFile(boolean upgrading) {

        task = new AsyncTask<Boolean, Long, Integer>() {
            // Per-task state: the last percent sent, the expected size, the output path chosen in
            // doInBackground and the upgrade flag. AsyncTask makes values written in
            // doInBackground visible in onPostExecute.
            long lastProgressVal;
            long size;
            String outFileName;

            boolean isUpgrading;

            @Override
            protected Integer doInBackground(Boolean[] overwrite) {
                isUpgrading = overwrite[0];

                // For a name such as dictionary66, a fresh install writes DB_PATH + "dictionary66"
                // and an upgrade writes DB_PATH + "dictionary66.new", leaving the open database
                // untouched while the copy runs.
                outFileName = isUpgrading ? DB_PATH + getDatabaseFileName() + ".new" : DB_PATH + getDatabaseFileName();

                if (isUpgrading) {

                    // On an upgrade this listener call comes from the background thread, unlike
                    // the other listener calls in this task.
                    if (listener != null) listener.setMessage(context.getResources().getString(R.string.datafile_upgrading_database_file));


                    try {

                        // Removes a ".new" file and journal left from an earlier attempt so the
                        // copy starts from an empty file; a failure here is only recorded.
                        getDatabasePath(outFileName).delete();
                        if (getDatabasePath(outFileName + "-journal").exists()) {
                            getDatabasePath(outFileName + "-journal").delete();
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }

                }


                try {

                    InputStream mInput = context.getAssets().open(SOURCE_FILENAME);

                    // Opened with append false, so an existing file at this path is truncated
                    // rather than extended.
                    FileOutputStream mOutput = new FileOutputStream(outFileName, false);
                    byte[] mBuffer = new byte[1024];
                    int mLength;
                    long totalLength = 0;
                    // Reads 1 KB at a time and publishes the running byte total after each chunk;
                    // onProgressUpdate thins these to whole-percent steps.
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

                // Failure path: the partial output is deleted, which on a fresh install is the
                // live file itself.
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

                    // SQLiteOpenHelper stamped the new version when onUpgrade returned, even
                    // though the copy failed. Writing oldVersion back makes the next open call
                    // onUpgrade again.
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


                    // isTaskIsRunning is only reset here when a listener exists, matching
                    // onPreExecute, which only sets it in that case.
                    if (listener != null) {
                        isTaskIsRunning = false;
                        listener.onErrorOccurred(result);
                    } else
                        Toast.makeText(context, R.string.error_occurs, Toast.LENGTH_SHORT).show();

                    return;
                }

                // Only an upgrade leaves a ".new" file, so a fresh install skips the merge and
                // goes straight to onEnd.
                if (getDatabasePath(DB_PATH + getDatabaseFileName() + ".new").exists()) {

                    SQLiteDatabase database = null;

                    try {
                        database = getWritableDatabase();
                        // The current file stays the main database and the fresh copy is attached
                        // as AttachedDB, so one connection can read the user's tables and write
                        // into the new file.
                        database.execSQL("ATTACH DATABASE ? as AttachedDB", new String[]{getDatabasePath(DB_PATH + getDatabaseFileName() + ".new").getPath()});
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                    if (database != null) {

                        try {
                            // Rewrites each item reference in the old file through ids_convettor,
                            // mapping oldid to newid. A favorite with f_i_id 57 and a row mapping
                            // 57 to 63 becomes 63; an id with no row gets NULL from the subselect.
                            // An unqualified table name is looked up in the main database before
                            // attached ones, so the mapping may come from either file.
                            database.execSQL("UPDATE favorite set f_i_id = (select newid from ids_convettor where oldid=f_i_id)");
                            database.execSQL("UPDATE history set hi_i_id = (select newid from ids_convettor where oldid=hi_i_id)");
                            database.execSQL("UPDATE bookmark_items set bi_i_id = (select newid from ids_convettor where oldid=bi_i_id)");
                            database.execSQL("UPDATE note set n_i_id = (select newid from ids_convettor where oldid=n_i_id)");

                            // Drops the references that had no mapping in the step above. These
                            // eight statements share one try, so a failure stops the remaining
                            // ones.
                            database.execSQL("DELETE FROM favorite where f_i_id is null");
                            database.execSQL("DELETE FROM history where hi_i_id is null");
                            database.execSQL("DELETE FROM bookmark_items where bi_i_id is null");
                            database.execSQL("DELETE FROM note where n_i_id is null");
                        } catch (SQLException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                        try {
                            // Each table is copied in its own try so a missing table or a
                            // constraint failure in one does not stop the others. SELECT * into
                            // the attached table requires both files to have the same column count
                            // and order for that table.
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
                        try {
                            // The attachment is released before the file is closed and renamed.
                            database.execSQL("DETACH AttachedDB");
                        } catch (SQLException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                        database.close();
                    }

                    // The swap keeps the current file as ".old" unless one already exists, then
                    // renames ".new" to the live name. ".old" is deleted only after that rename
                    // succeeds, so a failed rename leaves the previous data on disk.
                    File dbOld = getDatabasePath(DB_PATH + getDatabaseFileName());
                    File dbOld_old = new File(DB_PATH + getDatabaseFileName() + ".old");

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
                        // Opens and closes the helper once on the swapped file.
                        getWritableDatabase().close();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }


                }

                // Reached after a successful copy of either kind: the listener is told the load
                // has ended, the running flag drops and configureDatabase runs.
                if (listener != null) listener.onEnd();
                isTaskIsRunning = false;
                configureDatabase();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (listener != null) {
                    // The expected size comes from a string resource; a value that is not a number
                    // makes parseLong throw here. Without a listener size stays 0, and that 0 is
                    // never divided by, because onProgressUpdate skips its work when the listener
                    // is null.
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

                    // Turns bytes into a percent and forwards only increases. With size
                    // 50,000,000, a total of 12,500,000 gives 25; the many 1 KB chunks that still
                    // give 25 are dropped, so the listener sees at most one update per percent.
                    long val = values[0] * 100 / size;

                    if (val > lastProgressVal) {
                        lastProgressVal = val;
                        listener.onProgressUpdate(val, values[0]);
                    }

                }
            }
        };
        // The flag is passed as the single element of doInBackground's argument array.
        task.execute(upgrading);


    }

    /**
     * Runs at the end of onPostExecute on the success path; its body is empty.
     */
    private void configureDatabase() {
    }

    /**
     * Must be built after VERSION and DB_NAME_ are set, because both go to SQLiteOpenHelper here.
     * The fields are assigned before initializeDatabase because it uses context, listener and
     * DB_PATH.
     */
    public DatabaseHelper(Context context, OnDataBaseLoadListener listener) {
        super(context, DB_NAME_, null, VERSION);

        this.context = context;
        this.listener = listener;
        runningUpgrade = false;
        DB_PATH = context.getApplicationInfo().dataDir + "/databases/";

        log("init database file");
        initializeDatabase();

    }


    /**
     * Chooses among three starts. A missing file is created empty and then filled by the copy
     * task; a file that cannot be opened is deleted, recreated and refilled. A healthy file is
     * opened once, which lets SQLiteOpenHelper run onCreate or onUpgrade, and onCompleted is sent
     * only if neither an upgrade nor a copy is under way.
     */
    private void initializeDatabase() {

        if (!checkDbExists()) {
            SQLiteDatabase db = null;
            try {
                // The empty onCorruption replaces the platform's default handler, which deletes a
                // corrupt file; here the file stays for the copy to overwrite.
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
            // The empty file exists only so the path is in place; the asset copy then overwrites
            // it from the start.
            copyDatabaseFile(false);
        } else {
            if (isDatabaseCorrupted()) {
                context.deleteDatabase(DB_PATH + getDatabaseFileName());
                DB = context.openOrCreateDatabase(getDatabaseFileName(), Context.MODE_PRIVATE, null);
                DB.close();
                copyDatabaseFile(false);
            } else {
                // getWritableDatabase is where onUpgrade can run, so runningUpgrade must be read
                // after this call, not before.
                DB = getWritableDatabase();
                DB.close();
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
     * Gunzips the bytes and decodes them as UTF-8. readLine drops line terminators, so a payload
     * of "a\nb" comes back as "ab".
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
     * Restores the bookmark section of a JSONObject backup. A first pass counts every item across
     * all bookmarks so onImport can report a real total. The second pass inserts each bookmark
     * whose title is new, finds its local id by title, and links its item ids, skipping pairs
     * already linked.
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

                // Keys as exportData writes them: "ts" for creation time, "c" for color and "t"
                // for title. A missing key throws JSONException out of the method.
                int ts = bookmark.getInt("ts");
                int c = bookmark.getInt("c");
                String name = bookmark.getString("t");

                // Inserted only if no bookmark has this title; an existing one keeps its color and
                // date, and its id is reused below.
                database.execSQL("INSERT INTO bookmarks(b_title,b_color,b_created_date) SELECT ?,?,? WHERE NOT EXISTS" +
                        "(SELECT 1 FROM bookmarks WHERE b_title = ?);", new String[]{name, "" + c, "" + ts, name});
                Bookmark bookmarkEntity = getBookmarkByTitle(name);
                if (bookmarkEntity == null) {
                    continue;
                }
                int bookmarkId = bookmarkEntity.id;

                if (bookmark.has("items")) {
                    JSONArray bookmarkItems = bookmark.getJSONArray("items");
                    for (int item = 0; item < bookmarkItems.length(); item++) {

                        if (dataImportListener != null && dataImportListener.isProcessTerminated()) {
                            // This break only leaves the item loop; the check at the top of the
                            // outer loop then ends the restore.
                            break;
                        }

                        JSONObject itemJson = (JSONObject) bookmarkItems.get(item);
                        // Item ids are inserted as they appear in the backup, with no remapping.
                        int itemId = itemJson.getInt("id");

                        String query = "INSERT INTO bookmark_items(bi_b_id,bi_i_id) SELECT ?,? WHERE NOT EXISTS(SELECT 1 FROM " +
                                "bookmark_items WHERE bi_b_id=? and bi_i_id=?);";
                        String[] array = new String[]{bookmarkId + "", itemId + "", bookmarkId + "", itemId + ""};
                        database.execSQL(query, array);
                        // progress++ passes the value before incrementing, so the first call
                        // reports 0 of total.
                        if (dataImportListener != null)
                            dataImportListener.onImport(progress++, total);
                    }
                }
            }
        }
    }

    /**
     * Callback for restores. current counts finished entries from 0; total is the section size for
     * the JSONObject restores and -1 for the streaming ones, which do not know it.
     * isProcessTerminated is polled between entries to stop early.
     */
    public interface DataImportListener {
        void onImport(int current, int total );
        boolean isProcessTerminated();
    }

    // Notes joined with item info; format args: extra join clause, order column, order direction, offset, limit
    String sortedNotesQuery = " SELECT * from note LEFT JOIN items_info ON n_i_id=ii_i_id %s " +
            " WHERE ii_i_id IS NOT NULL " +
            " ORDER BY %s %s " +
            " LIMIT %s, %s";

    /**
     * Returns the highest id from Enums.QUERY_MAX_SEARCH_ITEM_ID plus one, or -1 when the query
     * fails or returns no row; addItem stores whatever this gives.
     */
    private int getNextItemId() {

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(Enums.QUERY_MAX_SEARCH_ITEM_ID, null);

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

    /**
     * True when Integer.parseInt accepts the whole string: "12" passes, while "1a", "" and a value
     * beyond int range such as "99999999999" fail.
     */
    private boolean isParsable(String string) {
        try {
            Integer.parseInt(string);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Codes returned by addFavorite and updateFavorite; in addFavorite FAV_UPDATE covers both
     * "added" and "already present".
     */
    public static int FAV_UPDATE = 1;

    public static int FAV_DELETE = 2;

    public static int FAV_FAULT = 3;

    /**
     * Binds bookmarkId first and itemId second, so the placeholders of Enums.QUERY_BOOKMARK_ITEM
     * must come in that order. A query failure reads as "not added".
     */
    private boolean isAddedItemToBookmark(int itemId, int bookmarkId) {
        boolean result = false;
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery(Enums.QUERY_BOOKMARK_ITEM, new String[]{bookmarkId + "", itemId + ""});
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
     * Deletes every user-added row and returns how many went.
     */
    private long clearItemsFromUserTable() {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete("items_from_user", null, null);
    }


    /**
     * In this class the copy task calls onStart and setMessage first, then onProgressUpdate with a
     * percent and the byte count, then onEnd or onErrorOccurred. onCompleted comes from
     * initializeDatabase instead when no copy or upgrade is needed.
     */
    public interface OnDataBaseLoadListener {

        /**
         * Receives the expected size from resources and 100 as its second argument.
         */
        void onStart(long size, int currentVal);

        void setMessage(String message);

        /**
         * progress is a whole percent from 0 to 100 and val the bytes copied so far.
         */
        void onProgressUpdate(long progress, long val);

        void onCompleted();

        /**
         * Receives one of the DATABASE_FILE_COPYING_RESULT_* codes.
         */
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
     * Returns true only when opening the file throws. The no-op corruption handler keeps the
     * platform from deleting the file during the check, and any handle opened is closed before
     * returning.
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

    /**
     * With isDeleted true the file is removed before the listener hears of the error, so the next
     * helper built will copy a fresh database.
     */
    private void databaseErrorOccured(boolean isDeleted) {
        if (isDeleted) {
            context.deleteDatabase(DB_PATH + getDatabaseFileName());
        }
        if (databaseErrorListener != null) {
            databaseErrorListener.onErrorOccurred();
        }
    }


    /**
     * Read on every call, so a later change to DB_NAME_ changes the files this helper's path
     * building points at.
     */
    private String getDatabaseFileName() {
        return DB_NAME_;
    }

    /**
     * Restores the v2 bookmark section. The mapper's first callback gets a bookmark with title,
     * color and dates, the second a single entry that names its bookmark by title. Every statement
     * here locates bookmarks by title, never by the backup's ids.
     */
    private void restoreBookmarksStreaming(SQLiteDatabase db, JsonReader jr, DataImportListener listener) throws IOException {
        Timber.v(RESTORE_TAG,"restore restoreBookmarksStreaming");
        counter=0;
        boolean isCategoryEnabled = Configuration.isCategoryModeEnabled(context);
        Timber.v("restore: restoreBookmarksStreaming");
        JsonObjectMapperBuilder.Companion.streamArray(jr, new BookmarkMapper(item -> {
            Timber.v("item: %s", item.toString());

            // Color always takes the backup's value. The two date statements only move a stored
            // date forward: with a stored creation date of 100 and a backup value of 150 it
            // becomes 150, while a backup value of 90 leaves 100.
            db.execSQL("UPDATE bookmarks SET b_color= ? WHERE b_title = ?", new Object[]{item.color, item.title});
            db.execSQL("UPDATE bookmarks SET b_created_date = ? WHERE b_created_date< ? AND b_title = ?", new Object[]{item.createDate, item.createDate, item.title});
            db.execSQL("UPDATE bookmarks SET b_updated_date = ? WHERE b_updated_date< ? AND b_title = ?", new Object[]{item.updateDate, item.updateDate, item.title});

            // Runs after the updates, so a bookmark that did not exist is inserted with the
            // backup's values and the updates above matched nothing.
            db.execSQL("INSERT INTO bookmarks(b_title,b_color,b_created_date,b_updated_date) " +
                            "SELECT ?,?,?,? " +
                            "WHERE NOT EXISTS(SELECT 1 FROM bookmarks WHERE b_title = ?)",
                    new Object[]{item.title, item.color, item.createDate, item.updateDate, item.title});
        }, item -> {
            Timber.v("item: %s", item.toString());
            // A positive id links the item directly; the bookmark id comes from a subselect on the
            // title, and the NOT EXISTS guard repeats that subselect so a second restore adds
            // nothing.
            if (item.getId() > 0) {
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

            // Category mode adds a category condition inside both title lookups, each with its own
            // placeholder, so the argument array grows from five values to seven: bookmark, title,
            // category, timestamp, bookmark, title, category.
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
     * Inserts each category of a JSONObject backup as a top-level row (c_p_id 0) with c_col_3 set
     * to 1, the flag that getCategories reads as isAdded and exportData selects on. There is no
     * duplicate check here, unlike restoreCategoriesStreaming.
     */
    private void restoreCategories(SQLiteDatabase db, JSONObject jsonObject, DataImportListener listener) throws JSONException {
        if(jsonObject.has("category")) {
            JSONArray categoryJsonArray = jsonObject.getJSONArray("category");
            int additem = 0;
            int totalItem = categoryJsonArray.length();
            for (int j = 0; j < categoryJsonArray.length(); j++) {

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
                // insert returns -1 when the row is rejected; the value is only logged.
                long insertId = db.insert("category", null, cv);

                Timber.v("import: category: %s: %d", title, insertId);

                if (null != listener)
                    listener.onImport(additem, totalItem);
                additem++;
            }
        }
    }

    /**
     * Inserts a category only when its title is new. The counter advances only when a listener
     * exists.
     */
    private void restoreCategoriesStreaming(SQLiteDatabase db, JsonReader jr, DataImportListener listener) throws IOException {
        Timber.v(RESTORE_TAG,"restore categories");
        counter=0;
        JsonObjectMapperBuilder.Companion.streamArray(jr, JsonObjectMapperBuilder.Companion::readCategory, item -> {
            Timber.v("restoreCategoriesStreaming: " + item.toString());
            Timber.v("restoreCategoriesStreaming:sql: " + item.title + ":" + item.searchTitle + ":" + item.itemCount + ":" + item.folderCount);
            db.execSQL("INSERT INTO category(c_title,c_s_title, c_col_3,c_i_count, c_f_count,c_p_id) " +
                            "SELECT ?,?,1,?,?,0 " +
                            "WHERE NOT EXISTS(SELECT 1 FROM category WHERE c_title=?)",
                    new Object[]{item.title, item.searchTitle, item.itemCount, item.folderCount, item.title});
            if (null != listener) {
                listener.onImport(counter, -1);
                counter++;
            }
        });
    }

    /**
     * Applies each edit of a JSONObject backup to the item id given, through addEditedItem. A
     * missing "ts" falls back to the current time in seconds, so 5,000,250 ms gives 5000.
     * addEditedItem opens its own handle rather than using db.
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

    /**
     * Restores v2 edits. A positive id is an upsert on that id: update, then insert if still
     * absent, then mark the item edited. Otherwise the item is found by title, and by category
     * title in category mode; there the update only replaces an edit older than the backup's, and
     * the insert only adds one where none exists.
     */
    private void restoreEditsStreaming(SQLiteDatabase db, JsonReader jr, DataImportListener listener) throws IOException {
        Timber.v(RESTORE_TAG,"restore restoreEditsStreaming");
        counter=0;
        boolean isCategoryEnabled = Configuration.isCategoryModeEnabled(context);
        JsonObjectMapperBuilder.Companion.streamArray(jr, JsonObjectMapperBuilder.Companion::readEdit, item -> {
            if (item.getId() > 0) {
                // This update runs before the insert so an existing edit is overwritten and the
                // insert then adds nothing. For a new item the update matches nothing and the
                // insert adds the row.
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

                // ii_edited is the flag the item readers use to choose e_desc over the original
                // body, so it is set together with the edit row.
                db.execSQL(
                        "UPDATE items_info SET ii_edited = 1 " +
                                "WHERE ii_i_id = ?",
                        new Object[]{item.getId()}
                );

            } else {
                String category = "";
                if (isCategoryEnabled) {
                    // A missing category becomes "", which matches only a category titled "".
                    category = item.getCategory() != null ? item.getCategory() : "";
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

                // Selects ii_i_id from items_info, so every item with this title, and category
                // when enabled, that has no edit yet gets one. The category placeholder is present
                // only when isCategoryEnabled.
                String query = "INSERT INTO edit (e_i_id, e_desc, e_updated_date) " +
                        "SELECT ii_i_id, ?, ? " +
                        "FROM items_info " +
                        "WHERE ii_i_title = ? " +
                        (isCategoryEnabled ? " AND ii_col_int_2 = (SELECT c_id FROM category WHERE c_title=?) " : "") +
                        "AND NOT EXISTS (SELECT 1 FROM edit WHERE e_i_id = ii_i_id)";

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
     * Restores the "favority" section of a JSONObject backup, inserting each item id with its
     * timestamp unless it is already a favorite. Both values are ints read from the JSON and are
     * concatenated into the SQL text.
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
                // A missing "ts" uses the current time in seconds.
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

    /**
     * Restores the v2 favorite section, also used for the "favority" key. A positive id inserts
     * directly; otherwise the item is found by title, and by category title in category mode. Both
     * paths also set ii_fav to 1 on items_info, the flag the item readers expose as favorite.
     */
    private void restoreFavoritesStreaming(SQLiteDatabase db, JsonReader jr, DataImportListener listener) throws IOException {
        Timber.v(RESTORE_TAG,"restore restoreFavoritesStreaming");
        counter=0;
        boolean isCategoryEnabled = Configuration.isCategoryModeEnabled(context);
        JsonObjectMapperBuilder.Companion.streamArray(jr, JsonObjectMapperBuilder.Companion::readFavorite, item -> {
            Timber.v("restoreFavoritesStreaming: favorite item: " + item.toString());
            if (item.id > 0) {
                db.execSQL("INSERT INTO favorite (f_i_id, f_created_date) " +
                        "SELECT " + item.id + "," + item.processDate + " " +
                        "WHERE NOT EXISTS(SELECT 1 FROM favorite WHERE f_i_id = " + item.id + ");");

                db.execSQL("UPDATE items_info " +
                        "SET ii_fav = 1 " +
                        "WHERE ii_i_id = " + item.id);
            } else {
                // The category join and condition are only added in category mode, so the argument
                // array has two values there and one otherwise.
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
            if (null != listener) {
                listener.onImport(counter, -1);
                counter++;
            }
        });

    }

    /**
     * Restores history from a JSONObject backup. A ts below 1 is replaced by the current time in
     * seconds. The guard skips only a row with the same item and the same timestamp, so entries
     * {5,100}, {5,100}, {5,200} leave two rows.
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

    /**
     * Restores v2 history. A positive id adds one row with its single timestamp. Otherwise each
     * timestamp in the entry is inserted for the items with that title, and category in category
     * mode, skipping item-and-timestamp pairs already stored. The counter advances once per entry,
     * not per timestamp.
     */
    private void restoreHistoryStreaming(SQLiteDatabase db, JsonReader jr, DataImportListener listener) throws IOException {
        counter=0;
        Timber.v(RESTORE_TAG,"restore restoreHistoryStreaming");
        boolean isCategoryEnabled = Configuration.isCategoryModeEnabled(context);
        JsonObjectMapperBuilder.Companion.streamArray(jr, JsonObjectMapperBuilder.Companion::readHistory, item -> {
            if (item.getId() > 0) {
                db.execSQL("INSERT INTO history (hi_i_id, hi_created_date) " +
                                "SELECT ?, ? " +
                                "WHERE NOT EXISTS (SELECT 1 FROM history WHERE hi_i_id = ? AND hi_created_date = ?)",
                        new Object[]{item.getId(), item.getTimestamp(), item.getId(), item.getTimestamp()});
            } else {
                String query = "INSERT INTO history (hi_i_id, hi_created_date) " +
                        "SELECT ii_i_id, ? " +
                        "FROM items_info " +
                        "WHERE ii_i_title = ? " +
                        (isCategoryEnabled ? " AND ii_col_int_2 = (SELECT c_id FROM category WHERE c_title=?)" : "") +
                        "AND NOT EXISTS (SELECT 1 FROM history WHERE hi_i_id = ii_i_id AND hi_created_date = ? )";
                String category = item.getCategory() != null ? item.getCategory() : "";
                List<Integer> timeStamps = item.getTimestamps();
                // Each timestamp is its own insert with its own guard, so an entry with [100, 200,
                // 200] adds at most two rows per matching item.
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
     * Restores the items section; the getters on each entry mirror the keys exportData writes
     * under items. Each title is looked up exactly, and an unknown one is added to
     * items_from_user, whose new id then carries favorite, note, edit, history and bookmark data.
     * Bookmark ids from the backup are used as they are.
     */
    private void restoreItemsStreamingV1(SQLiteDatabase db, JsonReader jr, DataImportListener listener) throws IOException {
        if(Configuration.isCategoryModeEnabled(context))
            return;
        Timber.v(RESTORE_TAG,"restore restoreItemsStreamingV1");

        Configuration.isCategoryModeEnabled(context);

        JsonObjectMapperBuilder.Companion.streamArray(jr, JsonObjectMapperBuilder.Companion::readItems, item -> {
            Timber.v(TAG + ": added items: " + item);

            DictItem dictItem = new DictItem();
            dictItem.title = item.getTitle();
            // itemExists returns -1 for an unknown title; addItem then gives dictItem a fresh id
            // from getNextItemId.
            int itemId = itemExists(dictItem);
            if (itemId == -1) {
                dictItem.title  = item.getTitle();
                dictItem.lang = item.getLang();
                dictItem.description = item.getDescription();
                addItem(dictItem);
            } else {
                dictItem.id = itemId;
            }
            // One timestamp, the current time in seconds, serves the favorite, note and edit of
            // this entry.
            int defaultTS = (int) (System.currentTimeMillis() / 1000);

            if (item.getFavorite())
                addFavorite(dictItem.id, defaultTS);

            if (item.getNote()) {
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
     * Restores the items section of a JSONObject backup: user-added items carried whole with their
     * favorite, note, edit, history, bookmark and category data. Bookmarks are inserted first so
     * the id map exists before any item is linked.
     */
    private void restoreNewItems(SQLiteDatabase db, JSONObject jsonObject, DataImportListener listener) throws JSONException {
        if(jsonObject.has("items")) {
            HashMap<Integer, Integer> bookmarks = new HashMap<>();
            // Each backup bookmark id maps to the local bookmark of the same title, added here when
            // missing, as restoreBookmarks does.
            JSONArray bookmarkArray = jsonObject.has("bookmark") ? jsonObject.getJSONArray("bookmark") : new JSONArray();
            for (int b = 0; b < bookmarkArray.length(); b++) {
                JSONObject bookmark = bookmarkArray.getJSONObject(b);
                String name = bookmark.getString("t");
                db.execSQL("INSERT INTO bookmarks(b_title,b_color,b_created_date) SELECT ?,?,? WHERE NOT EXISTS" +
                        "(SELECT 1 FROM bookmarks WHERE b_title = ?);", new Object[]{name, bookmark.getInt("c"), bookmark.getInt("ts"), name});
                // The title lookup gives the local id whether the bookmark was just inserted or
                // already existed; the map then turns a backup bookmark id such as 3 into the
                // local one, say 12.
                Bookmark bookmarkEntity = getBookmarkByTitle(name);
                if (bookmarkEntity != null)
                    bookmarks.put(bookmark.getInt("id"), bookmarkEntity.id);
            }

            JSONArray itemsJsonArray = jsonObject.getJSONArray("items");
            int additem = 0;
            int totalItem = itemsJsonArray.length();
            for (int i = 0; i < itemsJsonArray.length(); i++) {
                if (null != listener) {
                    if (listener.isProcessTerminated())
                        break;
                }
                JSONObject itemsJsonObject = (JSONObject) itemsJsonArray.get(i);

                // Keys read with get... are required, and a missing one throws JSONException out
                // of the method, which importData catches and ignores, ending this section. Only
                // category_text and the three timestamp keys are optional.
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
                // itemExists gives -1 for an unknown title; addItem then assigns a new id, and
                // everything below uses dictItem.id.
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
                    // Only bookmark ids of the backup's bookmark section are linked.
                    if(bookmarks.containsKey(bookmarkId)) {
                        // The local b_id recorded in the map above.
                        int importedBookmarkId = bookmarks.get(bookmarkId);
                        addItemToBookmark(dictItem.id,importedBookmarkId);
                    }
                }

                // A category title is matched against local titles, and the backup's numeric id is
                // used only when no title was written. exportData writes the title only for
                // categories with c_col_3 set, so other categories arrive with their numeric id
                // alone.
                if (category_id > 0) {

                    if(category_text.isEmpty()) {

                        updateItemCategory(dictItem.id, category_id);

                    } else {
                        // With no local category of that title the item's category column is left
                        // as it was.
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
     * Restores v2 added items. In category mode it checks for an item with the same title in the
     * named category, adds it with addItem, sets its category by title and then recounts that
     * category. Otherwise one statement inserts into items_from_user unless items_info already has
     * the title.
     */
    private void restoreNewItemsStreaming(SQLiteDatabase db, JsonReader reader, DataImportListener importListener) throws IOException {
        Timber.v(RESTORE_TAG, "restore new items");
        counter = 0;
        boolean isCategoryModeEnabled = Configuration.isCategoryModeEnabled(context);
        JsonObjectMapperBuilder.Companion.streamArray(reader, JsonObjectMapperBuilder.Companion::readAddItem, item -> {
            // The new id is the highest search_i_id plus one, taken from the first row of the
            // descending subselect. This statement is only run in the non-category branch.
            String insertQuery = "INSERT INTO items_from_user (iu_i_id, iu_title, iu_s_title, iu_lang, iu_body) SELECT (select (search_i_id+1) from search_items order by search_i_id desc), ?, ?, ?, ? WHERE NOT EXISTS (SELECT 1 FROM items_info WHERE ii_i_title = ? " +
                    (isCategoryModeEnabled ? " AND ii_col_int_2 = (SELECT c_id FROM category WHERE c_title=?)" : "" ) +
                    ")";
            if (isCategoryModeEnabled) {
                String categoryTitle = item.categoryItem != null ? item.categoryItem.title : "";
                Cursor cursor = db.query("items_info", null, "ii_i_title = ? AND ii_col_int_2 = (SELECT c_id FROM category WHERE c_title=?)", new String[]{item.title, categoryTitle}, null, null, null);
                boolean isExist = cursor.getCount() != 0;
                cursor.close();
                Timber.v("restoreNewItemsStreaming: isExist" +  isExist + " : " + item.title);
                if(!isExist) {
                    // addItem fills item.id, which the category update below needs.
                    if(addItem(item)) {
                        Timber.v("restoreNewItemsStreaming: categoryTitle"  + categoryTitle + " : " + item.id);
                        // The category is set through a subselect on the title, so when no local
                        // category has that title the column is set to NULL.
                        String categoryUpdateSql = "UPDATE items_info SET ii_col_int_2 = (SELECT c_id FROM category WHERE c_title=?) WHERE ii_i_id = ?";
                        Timber.v("restoreNewItemsStreaming: categoryUpdateSql:" + categoryUpdateSql);
                        db.execSQL(categoryUpdateSql, new Object[]{categoryTitle, item.id + ""});
                    }
                }
                // Runs for every entry, new or not, so c_i_count matches the items now in that
                // category.
                db.execSQL("UPDATE category SET c_i_count = (SELECT COUNT(1) FROM items_info WHERE ii_col_int_2 = (SELECT c_id FROM category WHERE c_title=?))  WHERE c_title = ?", new Object[]{categoryTitle, categoryTitle});
                Timber.v("restoreNewItemsStreaming: categoryTitle: " + categoryTitle);
            } else {
                db.execSQL(insertQuery, new Object[]{item.title, item.searchTitle, item.lang, item.description.getBytes(), item.title});
            }
            if (importListener == null) return;
            importListener.onImport(((counter++)), -1);
        });
    }

    /**
     * Adds each note of a JSONObject backup to the item id given. Missing "ts" or "updated_ts" use
     * the current time in seconds, and a failing note is logged while the rest continue.
     * Termination returns at once, and progress reports the index i.
     */
    private void restoreNote(JSONObject jsonObject, DataImportListener importListener) throws JSONException {
        if (!jsonObject.has("note")) return;
        JSONArray noteArray = jsonObject.getJSONArray("note");
        int total = noteArray.length();
        for (int i = 0; i < noteArray.length(); i++) {
            JSONObject noteData = (JSONObject) noteArray.get(i);
            if (importListener != null && importListener.isProcessTerminated()) {
                return;
            }
            int itemid = noteData.getInt("id");
            String note = noteData.getString("note");
            int position = noteData.getInt("pos");
            int ts = noteData.has("ts") ? noteData.getInt("ts") : (int) (System.currentTimeMillis() / 1000);
            int updatedTs = noteData.has("updated_ts") ? noteData.getInt("updated_ts") : (int) (System.currentTimeMillis() / 1000);
            NoteItem noteItem = new NoteItem();
            noteItem.setItemId(itemid);
            noteItem.setNote(note);
            noteItem.setPosition(position);
            noteItem.setCreatedDate(ts);
            noteItem.setUpdateDate(updatedTs);
            try {
                addNote(noteItem);
            } catch (SQLException e) {
                Timber.e(e, "Error adding note for item id: %d", itemid);
            }

            if (importListener != null) {
                importListener.onImport(i, total);
            }
        }
    }

    /**
     * Restores v2 notes. A positive id updates the note of that item unconditionally and inserts
     * one when none exists. Otherwise the item is found by title, and category in category mode;
     * the update only replaces a note older than the backup's, and the insert fills items that
     * have none.
     */
    private void restoreNoteStreaming(SQLiteDatabase db, JsonReader reader, DataImportListener importListener) throws IOException {
        Timber.v(RESTORE_TAG + "restore restoreNoteStreaming");
        counter = 0;
        boolean isCategoryModeEnabled = Configuration.isCategoryModeEnabled(context);
        JsonObjectMapperBuilder.Companion.streamArray(reader, JsonObjectMapperBuilder.Companion::readNote, noteItem -> {
            if (noteItem.getId() > 0) {
                // The id comes from getId as a number and is concatenated; the other values are
                // bound.
                String updateQuery = "UPDATE note SET n_note = ?, n_position = ?, n_updated_date = ?, n_created_date = ? WHERE n_i_id = " + noteItem.getId();
                db.execSQL(updateQuery, new Object[]{noteItem.getDescription(), noteItem.getPosition(), noteItem.getUpdateDate(), noteItem.getCreatedDate()});
                String insertQuery = "INSERT INTO note (n_i_id, n_note, n_position, n_created_date, n_updated_date) " +
                        "SELECT ?, ?, ?, ?, ? " +
                        "WHERE NOT EXISTS (SELECT 1 FROM note WHERE n_i_id = ?)";
                db.execSQL(insertQuery, new Object[]{noteItem.getId(), noteItem.getDescription(), noteItem.getPosition(), noteItem.getCreatedDate(), noteItem.getUpdateDate(), noteItem.getId()});
            } else {
                String categoryTitle = noteItem.getCategory() != null ? noteItem.getCategory() : "";
                if (isCategoryModeEnabled) {
                    String updateQuery = "UPDATE note SET n_note = ?, n_position = ?, n_updated_date = ?, n_created_date = ? " +
                            "WHERE n_i_id = (SELECT ii_i_id FROM items_info LEFT JOIN category ON c_id=ii_col_int_2  WHERE ii_i_title = ? AND c_title=?) " +
                            "AND n_updated_date < ?";
                    db.execSQL(updateQuery, new Object[]{noteItem.getDescription(), noteItem.getPosition(), noteItem.getUpdateDate(), noteItem.getCreatedDate(), noteItem.getTitle(), categoryTitle, noteItem.getUpdateDate()});
                } else {
                    String updateQuery = "UPDATE note SET n_note = ?, n_position = ?, n_updated_date = ?, n_created_date = ? WHERE n_i_id = (SELECT ii_i_id FROM items_info WHERE ii_i_title = ?) AND n_updated_date < ?";
                    db.execSQL(updateQuery, new Object[]{noteItem.getDescription(), noteItem.getPosition(), noteItem.getUpdateDate(), noteItem.getCreatedDate(), noteItem.getTitle(), noteItem.getUpdateDate()});
                }

                String insertQuery = "INSERT INTO note (n_i_id, n_note, n_position, n_created_date, n_updated_date) " +
                        "SELECT ii_i_id, ?, ?, ?, ? " +
                        "FROM items_info WHERE ii_i_title = ? " + ((isCategoryModeEnabled ? "AND ii_col_int_2 = (SELECT c_id FROM category WHERE c_title=?) " : "")) +
                        "AND NOT EXISTS (SELECT 1 FROM note WHERE n_i_id = ii_i_id)";
                if(isCategoryModeEnabled) {
                    db.execSQL(insertQuery, new Object[]{noteItem.getDescription(), noteItem.getPosition(), noteItem.getCreatedDate(), noteItem.getUpdateDate(), noteItem.getTitle(), categoryTitle});
                } else {
                    db.execSQL(insertQuery, new Object[]{noteItem.getDescription(), noteItem.getPosition(), noteItem.getCreatedDate(), noteItem.getUpdateDate(), noteItem.getTitle()});
                }
            }
            if (importListener == null) return;
            importListener.onImport(counter++, -1);
        });
    }

    // Fills the favorite table with random test entries
    public void addBatchFavorite() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Adds 999 rows, j running from 1 to 999. Item ids fall in 10 to 6000, since nextInt(5991)
        // gives 0 to 5990. Dates are in milliseconds: now minus 1,000,000,000 plus j days of
        // 86,400,000 ms each, values the favorite readers divide by 1000 because they exceed
        // Integer.MAX_VALUE.
        for (long j = 1; j < 1000; j++) {
            ContentValues cv = new ContentValues();
            int num = 10 + new Random().nextInt(6001 - 10);
            System.out.println("id:" + num);
            cv.put("f_i_id", num);
            cv.put("f_created_date", (System.currentTimeMillis() - 1000000000L) + (1000 * 60 * 60 * 24) * (j));
            db.insert("favorite", null, cv);
        }
    }

    // Fills the history table with random test entries
    public void addBatchHistory() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Same scheme as addBatchFavorite for history: 999 rows, ids 10 to 6000, millisecond dates
        // one day apart.
        for (long j = 1; j < 1000; j++) {
            ContentValues cv = new ContentValues();
            int num = 10 + new Random().nextInt(6001 - 10);
            System.out.println("id:" + num);
            cv.put("hi_i_id", num);
            cv.put("hi_created_date", (System.currentTimeMillis() - 1000000000L) + (1000 * 60 * 60 * 24) * (j));
            db.insert("history", null, cv);
        }
    }

    /**
     * Inserts with no check for an existing title, unlike the restore methods; returns the new row
     * id or -1.
     */
    public long addBookmark(Bookmark bookmark) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("b_title", bookmark.title);
        cv.put("b_color", bookmark.color);
        log("add bookmark: title:" + bookmark.title + "; color:" + bookmark.color);
        return db.insert("bookmarks", null, cv);
    }

    /**
     * Links an item to a bookmark unless already linked. On success it fills bookmarkItem with the
     * row id and reloads both the item and the bookmark from the database, so the caller's object
     * reflects stored values.
     */
    public boolean addBookmarkWithItem(BookmarkItem bookmarkItem) {
        if (isAddedItemToBookmark(bookmarkItem.item.id, bookmarkItem.bookmark.id)) {
            return false;
        }
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("bi_b_id", bookmarkItem.bookmark.id);
        cv.put("bi_i_id", bookmarkItem.item.id);

        long rowId = db.insert("bookmark_items", null, cv);

        if (rowId < 0) {
            return false;
        }
        bookmarkItem.id = (int) rowId;
        bookmarkItem.item = getItem(bookmarkItem.item.id, false, false);
        bookmarkItem.bookmark = getBookmark(bookmarkItem.bookmark.id);
        bookmarkItem.item.bookmarkItemId = bookmarkItem.id;
        return true;
    }

    /**
     * The search title is the title lowercased with the default locale; item and folder counts
     * start at 0 and c_col_3 is 1, marking the category as user-added. Returns the new row id, or
     * -1 on failure.
     */
    public int addCategory(CategoryItem item) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("c_p_id", 0);
        values.put("c_title", item.title);
        values.put("c_s_title", item.title.toLowerCase());
        values.put("c_i_count", 0);
        values.put("c_f_count", 0);
        values.put("c_col_3", 1);
        long rowId = db.insert("category", null, values);
        return (int) rowId;
    }

    /**
     * Stores the text as UTF-8 bytes. An updatedDate below 0 leaves e_updated_date to the table
     * default. Returns false when the insert fails, which includes an item that already has an
     * edit if the table forbids a second one; updateEditedItem changes an existing edit instead.
     */
    public boolean addEditedItem(DictItem item, String describe, int updatedDate) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("e_i_id", item.id);
        byte[] desc = (describe).getBytes(Charset.forName("UTF-8"));
        cv.put("e_desc", desc);
        if (updatedDate > -1)
            cv.put("e_updated_date", updatedDate);
        long row = -1;
        try {
            row = db.insert("edit", null, cv);
        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return row >= 0;
    }

    /**
     * Returns FAV_UPDATE without inserting when the item is already a favorite; otherwise
     * FAV_UPDATE if the insert gave a positive row id, FAV_FAULT if not.
     */
    public int addFavorite(int itemId, int createdDate) {
        if (isFavorite(itemId)) {
            return FAV_UPDATE;
        }
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("f_i_id", itemId);
        cv.put("f_created_date", createdDate);
        long row = db.insert("favorite", null, cv);
        if (row > 0) log("add favorite: id: " + itemId);
        return (row > 0) ? FAV_UPDATE : FAV_FAULT;
    }

    /**
     * Always inserts, so repeated visits to one item give one row each.
     */
    public long addHistory(int itemId, int createdDate) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("hi_i_id", itemId);
        cv.put("hi_created_date", createdDate);
        return db.insert("history", null, cv);
    }

    /**
     * Requires item.description to be set, since its bytes become the body. The id comes from
     * getNextItemId and is written into item.id; the search title is built from the cleaned title,
     * while iu_title keeps the title as given.
     */
    public boolean addItem(DictItem item) {
        SQLiteDatabase db = getWritableDatabase();
        int id;
        item.id = (id = this.getNextItemId());
        item.body = item.description.getBytes();

        String title = Helper.clearTextWithReplaceMap(item.title, context);
        String searchTitle;
        searchTitle = Helper.generateSearchTitle(context, title);

        ContentValues values = new ContentValues();
        values.put("iu_i_id", id);
        values.put("iu_lang", item.lang);
        values.put("iu_title", item.title);
        values.put("iu_s_title", searchTitle);
        values.put("iu_body", item.body);

        long rowId = db.insert("items_from_user", null, values);
        return rowId >= 0;
    }

    /**
     * Inserts without checking for an existing link; addBookmarkWithItem is the checked variant.
     */
    public long addItemToBookmark(int itemId, int bookmarkId) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("bi_i_id", itemId);
        cv.put("bi_b_id", bookmarkId);
        log("add bookmark: itemId:" + itemId + "; bookmarkId:" + bookmarkId);
        return db.insert("bookmark_items", null, cv);
    }

    /**
     * Dates of 0 or less are left to the table defaults. On success the note object gets its new
     * row id.
     */
    public boolean addNote(NoteItem noteItem) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("n_i_id", noteItem.getItemId());
        values.put("n_note", noteItem.getNote());
        values.put("n_position", noteItem.getPosition());
        if (noteItem.getCreatedDate() > 0)
            values.put("n_created_date", noteItem.getCreatedDate());
        if (noteItem.getUpdateDate() > 0)
            values.put("n_updated_date", noteItem.getUpdateDate());
        long row = database.insert("note", null, values);
        if (row < 0) {
            return false;
        }
        noteItem.setId((int) row);
        return true;
    }

    /**
     * Returns the id of the first item with this title in this category, or -1 when there is none
     * or the query fails.
     */
    public int categoryItemExists(String title, int category) {
        Cursor cursor = null;
        SQLiteDatabase db = getReadableDatabase();
        int id = -1;
        try {
            cursor = db.rawQuery(Enums.QUERY_ITEM_IDS_BY_TITLE_AND_CATEGORY, new String[]{title, category + ""});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
            }
        } catch (RuntimeException e) {
            return -1;
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return id;
    }

    /**
     * Removes every item of one bookmark and returns the count; the bookmark row itself stays.
     */
    public int clearBookmarkItems(int bookmarkId) {
        SQLiteDatabase db = getWritableDatabase();

        return db.delete("bookmark_items", "bi_b_id = ?", new String[]{bookmarkId + ""});
    }

    public long clearBookmarkItems() {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete("bookmark_items", null, null);
    }

    /**
     * Removes the links first, then the bookmarks; the return value counts only bookmark rows.
     */
    public long clearBookmarks() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("bookmark_items", null, null);
        return db.delete("bookmarks", null, null);
    }

    public long clearFavorities() {
        SQLiteDatabase database = this.getWritableDatabase();
        return database.delete("favorite", null, null);
    }

    public long clearHistory() {
        SQLiteDatabase database = this.getWritableDatabase();
        return database.delete("history", null, null);
    }

    /**
     * Deletes entries newer than createdDate: with 1000, an entry at 1001 goes and one at 1000
     * stays.
     */
    public long clearHistory(int createdDate) {
        SQLiteDatabase database = this.getWritableDatabase();
        return database.delete("history", "hi_created_date > ? ", new String[]{createdDate + ""});
    }

    public long clearNotes() {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete("note", null, null);
    }

    /**
     * getReadableDatabase opens the database if it is closed, so this call may open and close it
     * in one step.
     */
    public synchronized void closeDatabase() {
        SQLiteDatabase database = getReadableDatabase();
        if (database != null && database.isOpen()) {
            database.close();
        }
    }

    /**
     * Copies the database file byte for byte to backup.db at the root of external storage when
     * that is writable. Any failure, including a missing file or a denied permission, is
     * swallowed.
     */
    public void copyFile() {
        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();
            FileChannel source = null;
            FileChannel destination = null;

            if (sd.canWrite()) {
                String currentDBPath = "/data/" + context.getPackageName() + "/databases/" + getDatabaseFileName();
                String backupDBPath = "backup.db";
                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(sd, backupDBPath);
                if (currentDB.exists()) {
                    source = new FileInputStream(currentDB).getChannel();
                    destination = new FileOutputStream(backupDB).getChannel();
                    destination.transferFrom(source, 0, source.size());
                    source.close();
                    destination.close();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Deletes only the bookmarks row; its bookmark_items rows are removed by
     * clearBookmarkItems(bookmarkId).
     */
    public int deleteBookmark(int bookmarkId) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete("bookmarks", "b_id = ?", new String[]{bookmarkId + ""});
    }

    public int deleteBookmarkItem(int bookmarkItemId) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete("bookmark_items", "bi_id = ? ", new String[]{bookmarkItemId + ""});
    }

    /**
     * Removes one item from one bookmark, matching on both ids.
     */
    public int deleteBookmarkItem(int bookmarkId, int itemId) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete("bookmark_items", "bi_b_id = ? AND bi_i_id = ?", new String[]{bookmarkId + "", itemId + ""});
    }

    public long deleteHistoryItems(int itemId) {
        SQLiteDatabase database = this.getWritableDatabase();
        return database.delete("history", "hi_i_id=" + itemId, null);
    }

    public boolean deleteNote(int noteId) {
        SQLiteDatabase db = getWritableDatabase();
        long row = db.delete("note", "n_id=" + noteId, null);
        return row > 0;
    }

    /**
     * Collects one bookmark and its item ids while getBookmarks(boolean) walks a joined result.
     * equals and hashCode use only id, so indexOf with new BookmarkHolder(id) finds an existing
     * holder. That constructor leaves items null, so such an instance serves only as a search key.
     */
    static class BookmarkHolder {
        int id;
        String title;
        int color;
        int createDate;
        List<Integer> items;

        BookmarkHolder() {
            items = new ArrayList<Integer>();
        }

        BookmarkHolder(int id) {
            this.id = id;
        }

        public void addItem(int id) {
            items.add(id);
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            BookmarkHolder holder = (BookmarkHolder) obj;
            return (id == holder.id);
        }

        @Override
        public int hashCode() {
            return id;
        }
    }

	/**
	 * Builds a whole backup as one JSONObject. Items the user added go in "items" with their
	 * favorite, note, edit, history, bookmark ids and category inside each entry, while
	 * "favority", "history", "edit" and "note" cover only the other items, so no item is written
	 * twice. "bookmark" lists bookmarks with their non-added item ids. A failing section is logged
	 * and keeps its array as far as it got; the keys are the ones importData reads.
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
			// Only categories with c_col_3 = 1, the ones the user created, are exported.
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
				if (cursor !=null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		
		/**
		 * Favorite table
		 */
		
		SQLiteDatabase db = getReadableDatabase();
		
		// The IS NULL test is needed because ii_added != 1 is NULL, not true, for a NULL value.
		// The inner join drops favorites whose item no longer exists.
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
		    		// The blob is decoded with the default charset, which is UTF-8 on Android and
		    		// matches how addEditedItem stores it.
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
		
		// The two grouped subqueries collapse each item's history timestamps into hs and its
		// bookmark ids into bm with GROUP_CONCAT, so an item with two visits reads, for example,
		// hs = "100,200". Only rows with ii_added = 1 are read.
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
		    		String body = !cursor.isNull(cursor.getColumnIndex("i_body"))
							? new String(cursor.getBlob(cursor.getColumnIndex("i_body"))) : "";
		    		
		    		boolean isFavorite = !cursor.isNull(cursor.getColumnIndex("ii_fav")) 
		    				&& cursor.getInt(cursor.getColumnIndex("ii_fav")) == 1;		    				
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

					// category_text is written only when the item's category has c_col_3 = 1;
					// restoreNewItems then matches by title and otherwise falls back to
					// category_id.
					if (categoryMode) {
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

					JSONArray hsJSONs = new JSONArray();
					if (!histories.isEmpty()) {
						// "100,200" becomes [100, 200]; a piece that is not an integer is recorded
						// and skipped while the rest are kept.
						for (String s : histories.split(",")) {
							try {
								hsJSONs.put(Integer.parseInt(s));
							} catch (NumberFormatException ne) {
								FirebaseCrashlytics.getInstance().recordException(ne);
							}
						}
					}

					JSONArray bmJSONs = new JSONArray();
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

			// Each holder carries the ids of its non-added items; bookmarks that have none do not
			// appear.
			for (BookmarkHolder bookmarkHolder : bookmarkHolders) {							
				JSONObject jObject = new JSONObject();						
				jObject.put("id", bookmarkHolder.id);
				jObject.put("t", bookmarkHolder.title);
				jObject.put("c", bookmarkHolder.color);
				jObject.put("ts", bookmarkHolder.createDate);
				
				List<Integer> ids = bookmarkHolder.items;
				
				JSONArray jList = new JSONArray();	 						
					
				// Items are written as objects {"id": n}, the shape restoreBookmarks reads.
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
			Json.put("favority", favArray);
			Json.put("note", noteArray);
			Json.put("edit", editArray);
			Json.put("history", historyArray);
			Json.put("items", itemsArray);	
			Json.put("category", categoryArray);
			
			// The package name is always written; "timestamp" and the value returned by
			// Configuration.increaseExportVersion are added only when addTimestamp is true.
			Json.put("name", this.context.getPackageName());
			if (addTimestamp) {
				Json.put("timestamp", System.currentTimeMillis());
				Json.put("version", Configuration.increaseExportVersion(this.context));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return Json;
	}

    /**
     * Writes a backup as one JSON object, section by section, reading the data in pages of 25 to
     * 100 rows rather than all at once. Entries name items by title and category title instead of
     * ids, and the section names match the cases importDataStreaming dispatches on. Each section
     * closes its array in a finally block, so a failed page read still leaves the array closed and
     * later sections are written; a failure inside an open entry makes that endArray throw
     * instead.
     */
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
        // OutputStreamWriter without a charset uses the default, UTF-8 on Android, which matches
        // the reader in importDataStreaming. The writer is flushed at the end but not closed, so
        // the caller owns the stream.
        jsonWriter.beginObject();

        //  category
        if (isCategorySupported) {
            try {
                final String CATEGORY_JSON_NAME = "category";
                jsonWriter.name(CATEGORY_JSON_NAME);
                jsonWriter.beginArray();

                // Only the categories returned for CategoryItem.root() are read, and only those
                // marked isAdded are written. The count passed to the listener runs over the
                // written ones against the full result size.
                List<DictItem> results = getCategories(CategoryItem.root());
                int count = 1;
                for (DictItem dictItem : results) {
                    CategoryItem item = (CategoryItem) dictItem;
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
                // Pages are read until one comes back empty. With 120 added items the offsets are
                // 0, 50, 100 and 150, and the fourth, empty page ends the loop. count restarts at
                // 1 on every page, so the listener sees progress within the current page.
                List<DictItem> results = getAddedItems(offset, 50);
                offset += 50; // every time that we will get a new offset
                if (results.isEmpty()) {
                    break;
                }
                int count = 1;
                for (DictItem item : results) {
                    jsonWriter.beginObject();
                    jsonWriter.name("title").value(item.title);
                    jsonWriter.name("search_title").value(item.searchTitle);
                    jsonWriter.name("description").value(item.description);
                    jsonWriter.name("lang").value(item.lang);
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
                // getFavorities also stores "f_created_date" and DESC as the last favorite sort,
                // which generateId reads later.
                List<DictItem> results = getFavorities(offset, 50, 0);
                offset += 50; // every time that we will get a new offset
                if (results.isEmpty()) {
                    break;
                }
                int count = 1;
                for (DictItem item : results) {
                    jsonWriter.beginObject();
                    jsonWriter.name("title").value(item.title);
                    jsonWriter.name("ts").value(item.favoriteDate);
                    if (isCategorySupported && item.categoryItem != null) {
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
                // Pages of 25 history entries; for each, the item's timestamps are read in inner
                // pages of 100, and historyCount counts timestamps, not entries.
                List<HistoryItem> results = getRawHistoryItems(offset, 25);
                offset += 25; // every time that we will get a new offset
                if (results.isEmpty()) {
                    break;
                }
                int count = 1;
                for (HistoryItem historyItem : results) {
                    jsonWriter.beginObject();
                    jsonWriter.name("title").value(historyItem.title);
                    if (isCategorySupported && historyItem.categoryItem != null) {
                        jsonWriter.name("category").value(historyItem.categoryItem.title);
                    }
                    jsonWriter.name("history");
                    jsonWriter.beginArray();
                    int historyOffset = 0;
                    while (true) {
                        // historyItem.id is the item id, so all of that item's timestamps are
                        // written under one entry.
                        List<Integer> historyTsResult = getRawHistoryItemTimestamps(historyItem.id, historyOffset, 100);
                        historyOffset += 100; // every time that we will get a new offset
                        if (historyTsResult.isEmpty()) {
                            break;
                        }
                        for (Integer historyTs : historyTsResult) {
                            jsonWriter.value(historyTs);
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
                for (DictItem item : results) {
                    jsonWriter.beginObject();
                    jsonWriter.name("title").value(item.title);
                    jsonWriter.name("description").value(item.description);
                    jsonWriter.name("ts").value(item.processDate);
                    if (isCategorySupported && item.categoryItem != null) {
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
                // A sortType of -1 takes the default branch of getNotes, newest update first, and
                // getNotes stores that as the last note sort.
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
                    // An item without a category is written without the key, as in every section.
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
                // Bookmarks are read 50 at a time with their counts and dates, and each bookmark's
                // items in inner pages of 50.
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
                        List<DictItem> bookmarkItemResults = getBookmarkItems(bookmark.id, bookmarkOffset, 50);
                        bookmarkOffset += 50; // every time that we will get a new offset
                        if (bookmarkItemResults.isEmpty()) {
                            break;
                        }
                        for (DictItem item : bookmarkItemResults) {
                            jsonWriter.beginObject();
                            jsonWriter.name("title").value(item.title);
                            jsonWriter.name("ts").value(item.bookmarkDate);
                            if (isCategorySupported && item.categoryItem != null) {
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

        // These trailing keys fall into importDataStreaming's default branch, which skips them.
        jsonWriter.name("backup_version").value("v2_streaming");
        jsonWriter.name("timestamp").value(System.currentTimeMillis());
        jsonWriter.name("name").value(this.context.getPackageName());

        jsonWriter.endObject();
        Timber.v("backup: " + jsonWriter.toString() + " : ");
        // Needed because OutputStreamWriter buffers; without it the tail of the backup may not
        // reach the stream.
        jsonWriter.flush();
        if (listener != null) {
            listener.onFinished(true, new BackupProcessData(
                    favoriteCount, bookmarkCount, bookmarkItemCount,
                    historyCount, addCount, editCount, noteCount, categoryCount));
        }
    }

    /**
     * Chooses a matching method by the item's language: lang 0 uses the first language code, any
     * other value the second. For English, soundex results are returned when there are at least
     * two; with fewer, and for other languages, findSoundexAlgorithm2 is used.
     */
    public List<DictItem> findSimilarItems(int id) {
        DictItem item = getItem(id, false, false);
        String sourceLang = item.lang == 0 ? Configuration.getFirstLanguageCode(context) : Configuration.getSecondLanguageCode(context);
        if (sourceLang.equals("en")) {
            List<DictItem> results = findSoundex(item);
            if (results.size() < 2) {
                return findSoundexAlgorithm2(item);
            } else {
                return results;
            }
        } else {
            return findSoundexAlgorithm2(item);
        }
    }

    /**
     * Returns other single-word items starting with the same first character whose soundex code
     * equals the item's, and in two-language mode only those in the item's language. Blank titles
     * and one-character titles give an empty list.
     */
    public List<DictItem> findSoundex(DictItem item) {
        String title = item.title;
        CustomSoundex soundex = new CustomSoundex();
        String soundexResult = soundex.encode(item.title); // get its soundex code
        if (title == null || title.trim().equals("") || title.length() == 1) {
            return new ArrayList<>();
        } else {
            List<DictItem> results = new ArrayList<>();

            String sql = "SELECT * FROM items_info" +
                    " WHERE ii_i_id != " + item.id + "  AND ii_i_title NOT LIKE '% %'" +
                    " AND ii_i_title LIKE ? " +
                    (Configuration.isTwoLanguageSupport(context) ? " AND ii_lang = " + item.lang : " ") +
                    "";

            Timber.v("sql: " + sql);
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor;
            try {
                // The prefix is bound as an argument, so "house" gives "h%". SQLite's LIKE ignores
                // case for ASCII letters, so "House" matches as well.
                cursor = db.rawQuery(sql, new String[]{item.title.charAt(0) + "%"});
            } catch (RuntimeException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                // The file is deleted only when the message starts with "no such table:"; either
                // way databaseErrorListener is told.
                databaseErrorOccured("no such table:".equals(e.getMessage().substring(0, "no such table:".length())));
                return results;
            }
            try {
                if (cursor.moveToFirst()) {
                    do {
                        int id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                        String sourceTitle = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                        if (soundex.soundex(sourceTitle).equals(soundexResult)) {
                            // Matches carry only id and title; the two zeros fill the remaining
                            // constructor arguments.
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

    /**
     * Fetches up to 400 single-word items with the same first character, excluding the item
     * itself, sorts them by Helper.findSimilarity to its title, highest first, and returns at most
     * the first four. With ten candidates the four most similar come back; blank or one-character
     * titles give an empty list.
     */
    public List<DictItem> findSoundexAlgorithm2(DictItem item) {
        String value = item.title;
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

            // The comparator compares dist2 with dist1, so larger similarity sorts first;
            // similarity is recomputed on each comparison.
            Collections.sort(results, (o1, o2) -> {
                double dist1 = Helper.findSimilarity(o1.title, item.title);
                double dist2 = Helper.findSimilarity(o2.title, item.title);
                return Double.compare(dist2, dist1);
            });

            // With fewer than four candidates all of them are returned; with none, an empty list.
            return results.size() > 0 ? results.subList(0, Math.min(4, results.size())) : new ArrayList<>();
        }
    }

    /**
     * Picks the id of the next, previous or a random item for the word generator among the chosen
     * sources. Joins, source filters, cursor conditions and order terms are collected in lists and
     * assembled into one query; it returns -1 when the query fails or finds no row. When the ALL
     * source is present the other sources are ignored.
     */
    public int generateId(List<WordGenerator.SourceItem> sources,
                          WordGeneratorManager.ACTION_TYPE direction, int lastItemId) {


        // indexOf with a new SourceItem of one type finds an entry only if SourceItem.equals
        // compares the type. The bookmark and category entries must be CustomSourceItem and the
        // history entry HistorySourceItem, or the casts throw.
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


        // The saved description source picks which source's saved sort drives the cursor: 3 goes
        // with favorites, 8 with notes, 5 with bookmarks, 2 with history and 1 with categories.
        // Favorites, notes and history read the sorts saved by getFavorities or
        // getUnknownWordList, getNotes and getHistoryV3.
        int descriptionSource = Configuration.getLastDescriptionSource(context);

        StringBuilder querBuilder = new StringBuilder();
        SQLiteDatabase db;

        // sourceFilters are joined with OR, cursorConditions with AND, and orderByTerms in order
        // after the main sort term inserted below.
        String sortingColumn = "ii_i_id";
        List joinClauses = new ArrayList();
        List sourceFilters = new ArrayList();

        List cursorConditions = new ArrayList();
        List orderByTerms = new ArrayList();

        List extraColumns = new ArrayList();
        List extraClauses = new ArrayList();

        String sortType = Enums.ASC;


        if (allSource != null) {
            // With the ALL source the cursor is the item id, and a language of 2 means no language
            // filter.
            cursorConditions.add("( ii_i_id" + (direction == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS ? "<" : ">") + lastItemId + " )");


            if (allSource.language != 2) {
                sourceFilters.add(" ii_lang = " + allSource.language + " ");
            }
        } else {

            // Filters from all sources go into sourceFilters and are later joined with OR. The result is
            // the union of the chosen sources, and several bookmark or category ids widen it
            // rather than narrow it.
            if (favSource != null) {

                String joinLeft = " LEFT JOIN favorite ON f_i_id = ii_i_id ";
                joinClauses.add(joinLeft);
                String where = " ii_fav = 1 ";
                sourceFilters.add(where);


                if (descriptionSource == 3) {
                    sortingColumn = Configuration.getLastValue(context, "last_favorite_sort_column", "f_id");
                    sortType = Configuration.getLastValue(context, "last_favorite_sort_type", Enums.DESC);
                    // Chooses the comparison from direction and sort order. Moving next in an
                    // ascending list uses ">", in a descending list "<"; previous flips it. For
                    // favorites sorted by f_id DESC, next after an item whose f_id is 40 looks for
                    // f_id < 40.
                    String sign = direction == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS ? (sortType.equals(Enums.ASC) ? "<" : ">") : (sortType.equals(Enums.ASC) ? ">" : "<");

                    if (sortingColumn.equals("f_id")) {
                        // If lastItemId is not a favorite the subselect gives NULL, the comparison
                        // is never true, and the union in the final query falls back to the first
                        // favorite.
                        cursorConditions.add("( f_id" + sign + " (SELECT f_id FROM favorite WHERE f_i_id = " + lastItemId + ") )");

                    } else if (sortingColumn.equals("ii_i_title")) {
                        cursorConditions.add("( ii_i_title" + sign + " (SELECT ii_i_title FROM items_info WHERE ii_i_id = " + lastItemId + ") )");

                    }
                }
            }
            if (noteSource != null) {
                String joinLeft = " LEFT JOIN note ON n_i_id = ii_i_id ";
                joinClauses.add(joinLeft);

                String where = " ii_note = 1 ";
                sourceFilters.add(where);


                if (descriptionSource == 8) {
                    sortingColumn = Configuration.getLastValue(context, "last_note_sort_column", "n_updated_date");
                    sortType = Configuration.getLastValue(context, "last_note_sort_type", Enums.DESC);
                    String sign = direction == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS ? (sortType.equals(Enums.ASC) ? "<" : ">") : (sortType.equals(Enums.ASC) ? ">" : "<");

                    if (sortingColumn.equals("n_updated_date")) {
                        cursorConditions.add("( n_updated_date" + sign + " (SELECT n_updated_date FROM note WHERE n_i_id = " + lastItemId + ") )");

                    } else if (sortingColumn.equals("ii_i_title")) {
                        cursorConditions.add("( ii_i_title" + sign + " (SELECT ii_i_title FROM items_info WHERE ii_i_id = " + lastItemId + ") )");
                    }
                }
            }


            if (bookmarkSource != null) {

                String joinLeft = " lEFT JOIN bookmark_items ON bi_i_id = ii_i_id ";
                joinClauses.add(joinLeft);

                if (bookmarkSource.set != null && bookmarkSource.set.size() > 0) {

                    // -1 in the set stands for any bookmark; otherwise each id adds its own
                    // filter, so items in any of them qualify.
                    if (bookmarkSource.set.indexOf(-1) > -1) { /*any bookmark*/
                        String where = " bi_b_id IS NOT NULL ";
                        sourceFilters.add(where);

                    } else {

                        for (Integer bookmarkId : bookmarkSource.set) {
                            String where = " bi_b_id = " + bookmarkId.intValue() + " ";
                            sourceFilters.add(where);
                        }
                    }
                } else {
                    String where = " bi_b_id IS NOT NULL ";
                    sourceFilters.add(where);
                }


                if (descriptionSource == 5) {

                    sortingColumn = Configuration.getLastValue(context, "last_bookmark_sort_column", "bi_created_date");
                    sortType = Configuration.getLastValue(context, "last_bookmark_sort_type", Enums.DESC);
                    String sign = direction == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS ? (sortType.equals(Enums.ASC) ? "<" : ">") : (sortType.equals(Enums.ASC) ? ">" : "<");

                    // Used only by the bi_id cursor. With the default column bi_created_date
                    // neither branch below applies, so the ii_i_id fallback supplies the cursor
                    // while the order stays on bi_created_date.
                    int bookmarkId = Configuration.getLastBookmarkSource(context);


                    if (sortingColumn.equals("bi_id")) {
                        cursorConditions.add("( bi_id" + sign + " (SELECT bi_id FROM bookmark_items WHERE bi_i_id = " + lastItemId + " AND bi_b_id = " + bookmarkId + ") )");

                    } else if (sortingColumn.equals("ii_i_title")) {
                        cursorConditions.add("( ii_i_title" + sign + " (SELECT ii_i_title FROM items_info WHERE ii_i_id = " + lastItemId + ") )");

                    }
                }
            }


            if (historySource != null) {
                // Groups history by item so each item appears once with its view count, leaving
                // out lastItemId.
                String leftJoin = " LEFT JOIN (SELECT hi_id,hi_i_id, hi_created_date, count(*) viewcount FROM history WHERE hi_i_id != " + lastItemId + " GROUP BY hi_i_id ORDER BY hi_created_date) ON hi_i_id = ii_i_id ";
                String where = "";


                if (historySource.historySelectType == WordGenerator.HISTORY_SELECT_TYPE.DAY) {
                    // Cutoffs in seconds. A day is 86,400,000 ms and a week 604,800,000 ms, both
                    // within int range; thirty days is 2,592,000,000 ms, beyond the int maximum of
                    // 2,147,483,647, which is why the month literal starts with 1000L.
                    long intervel = 1000 * 60 * 60 * 24;
                    intervel = (System.currentTimeMillis() - intervel) / 1000;
                    where = " hi_created_date >  " + (int) intervel + " ";
                } else if (historySource.historySelectType == WordGenerator.HISTORY_SELECT_TYPE.WEEK) {
                    long intervel = 1000 * 60 * 60 * 24 * 7;
                    intervel = (System.currentTimeMillis() - intervel) / 1000;
                    where = " hi_created_date >  " + (int) intervel + " ";
                } else if (historySource.historySelectType == WordGenerator.HISTORY_SELECT_TYPE.MONTH) {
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
                        // Sorting by view count needs a tiebreak: items with a count past the
                        // current item's come first, and equal counts are compared by visit date
                        // against the current item's latest one; the second order term sorts those
                        // ties.
                        cursorConditions.add(" (viewcount" + sign + " (SELECT count(*) FROM history hh  WHERE hh.hi_i_id = " + lastItemId + " ) OR ( viewcount = (SELECT count(*) FROM history hh  WHERE hh.hi_i_id = " + lastItemId + " )  AND hi_created_date" + sign + " (SELECT hi_created_date FROM history hh where hh.hi_i_id = " + lastItemId + " ORDER BY hh.hi_created_date DESC LIMIT 1)) ) ");
                        orderByTerms.add(" hi_created_date " + (direction == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS ? (sortType.equals(Enums.ASC) ? Enums.DESC : Enums.ASC) : sortType) + " ");
                    } else if (sortingColumn.equals("hi_created_date")) {
                        cursorConditions.add(" hi_created_date" + sign + " (SELECT hi_created_date FROM history hh WHERE hh.hi_i_id = " + lastItemId + " ORDER BY hh.hi_created_date DESC LIMIT 1 ) ");
                    }
                }

                // The filter and join are added after the sort setup, and joins keep the order in
                // which sources were checked.
                sourceFilters.add(where);
                joinClauses.add(leftJoin);
            }

            if (categorySource != null) {

                if (categorySource.set != null) {
                    for (Integer catId : categorySource.set) {
                        // Negative category ids are skipped, so a set holding only -1 adds no
                        // category filter.
                        if (catId > -1) {
                            String where = " ii_col_int_2 = " + catId + " ";
                            sourceFilters.add(where);
                        }
                    }
                }

                if (descriptionSource == 1 /*category*/) {
                    sortType = Enums.ASC;
                    sortingColumn = "ii_i_id";
                    String sign = direction == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS ? "<" : ">";
                    cursorConditions.add("( ii_i_id" + sign + lastItemId + " )");
                }
            }
        }


        // When no source added a cursor, the item id serves, so next and previous still move
        // through the list.
        if (cursorConditions.size() == 0) {
            cursorConditions.add("( ii_i_id" + (direction == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS ? "<" : ">") + lastItemId + " )");
        }

        // The main order term goes first, ahead of any tiebreak. Previous reverses the order: with
        // DESC saved, previous sorts ASC and, with the flipped sign, the nearest larger value
        // comes first.
        String asc = "" +
                " " + sortingColumn + " " + (direction == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS ? (sortType.equals(Enums.ASC) ? Enums.DESC : Enums.ASC) : sortType) + " ";
        orderByTerms.add(0, asc);


        querBuilder.append("SELECT ii_i_id, ii_i_title" + (extraColumns.isEmpty() ? "" : ", " + TextUtils.join(",", extraColumns)) + " FROM ").append("items_info");
        querBuilder.append(TextUtils.join(" ", joinClauses));

        String query = querBuilder.toString();
        // For next and previous the query unions two single-row picks and keeps only the first
        // row. The first pick is the nearest item past the cursor conditions. The second is the
        // first item in the same order with no cursor condition. When nothing lies past lastItemId
        // this wraps around, e.g. next after the last favorite returns the first favorite. Both
        // branches build the same text, and direction only changes the signs and sort order chosen
        // earlier. Random ignores cursorConditions and orderByTerms.
        query = direction == WordGeneratorManager.ACTION_TYPE.TYPE_RANDOM ?
                query + (sourceFilters.isEmpty() ? " WHERE ii_i_id != " + lastItemId + " " : " WHERE (" + TextUtils.join(" OR ", sourceFilters) + ") AND ii_i_id != " + lastItemId + " ") + TextUtils.join(" ", extraClauses) + " ORDER BY random() LIMIT 1" :
                direction == WordGeneratorManager.ACTION_TYPE.TYPE_NEXT ?

                        "SELECT * FROM (" + query + " WHERE " + (sourceFilters.isEmpty() ? "" : "(" + TextUtils.join(" OR ", sourceFilters) + ") AND ") + "ii_i_id != " + lastItemId + (cursorConditions.isEmpty() ? "" : " AND " + TextUtils.join(" AND ", cursorConditions) + " ") + TextUtils.join(" ", extraClauses) + " ORDER BY " + TextUtils.join(", ", orderByTerms) + " LIMIT 1) UNION ALL SELECT * FROM " +
                                "(" + query + " WHERE " + (sourceFilters.isEmpty() ? "" : "(" + TextUtils.join(" OR ", sourceFilters) + ") AND ") + "ii_i_id != " + lastItemId + TextUtils.join(" ", extraClauses) + " ORDER BY " + TextUtils.join(", ", orderByTerms) + " LIMIT 1) " +
                                "LIMIT 1" :


                        "SELECT * FROM (" + query + " WHERE " + (sourceFilters.isEmpty() ? "" : "(" + TextUtils.join(" OR ", sourceFilters) + ") AND ") + "ii_i_id != " + lastItemId + (cursorConditions.isEmpty() ? "" : " AND " + TextUtils.join(" AND ", cursorConditions) + " ") + TextUtils.join(" ", extraClauses) + " ORDER BY " + TextUtils.join(", ", orderByTerms) + " LIMIT 1) UNION ALL SELECT * FROM " +
                                "(" + query + " WHERE " + (sourceFilters.isEmpty() ? "" : "(" + TextUtils.join(" OR ", sourceFilters) + ") AND ") + "ii_i_id != " + lastItemId + TextUtils.join(" ", extraClauses) + " ORDER BY " + TextUtils.join(", ", orderByTerms) + " LIMIT 1) " +
                                "LIMIT 1";
        // The query runs only here, after the whole text is built.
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

        if (cursor == null) {
            return -1;
        }

        try {

            if (cursor.moveToFirst()) {
                // Only ii_i_id is read; -1 below means nothing matched or the read failed.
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
     * Reads one page of items with ii_added = 1, taking the description from the items table body
     * and the search title from i_title. In category mode the category title is filled when the
     * item has one. exportDataV2Streaming reads it in pages of 50.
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
                    item.id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                    item.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));

                    item.description = new String(cursor.getBlob(cursor.getColumnIndex("i_body")));
                    item.searchTitle = cursor.getString(cursor.getColumnIndex("i_title"));
                    item.lang = Configuration.isTwoLanguageSupport(context) ? cursor.getInt(cursor.getColumnIndex("ii_lang")) : 0;

                    if (Configuration.isCategoryModeEnabled(context)) {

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
     * Builds header rows for the alphabet lists. One-language mode uses the first list; in
     * two-language mode primary type 0 picks the first list, 1 the second and any other value the
     * combined one. Header ids count down from 0, so ["A","B","C"] gets 0, -1 and -2.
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

        // Returns null when no row matches or the query fails.
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = null;
        Bookmark bookmark = null;
        try {

            cursor = database.rawQuery(
                    Enums.QUERY_BOOKMARK_BY_ID
                    , new String[]{"" + bookmarkId}
            );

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

    /**
     * Exact title lookup; the restore methods use it to turn a bookmark title into the local b_id.
     */
    public Bookmark getBookmarkByTitle(String title) {

        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = null;
        Bookmark bookmark = null;
        try {

            cursor = database.rawQuery(
                    Enums.QUERY_BOOKMARK_BY_TITLE
                    , new String[]{title}
            );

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

    /**
     * The format arguments fill Enums.QUERY_BOOKMARK_ITEMS_PAGED in order: category join, bookmark
     * id, offset, limit. Each item carries its link row id and link date.
     */
    public List<DictItem> getBookmarkItems(int bookmarkId, int offset, int limit) {
        List<DictItem> itemsList = new ArrayList<>();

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
                    item.lang = Configuration.isTwoLanguageSupport(context) ? cursor.getInt(cursor.getColumnIndex("ii_lang")) : 0;
                    item.bookmarkItemId = cursor.getInt(cursor.getColumnIndex("bi_id"));
                    item.bookmarkDate = cursor.getInt(cursor.getColumnIndex("bi_created_date"));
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
        return getBookmarkItemsId(bookmarks, limit, sortId, 2);
    }

    /**
     * A language of 2 means no language filter and an empty bookmark list means all bookmarks; [3,
     * 7] adds " AND bi_b_id IN (3,7)". Sort 0 orders by newest bookmark and then newest link, 2 by
     * title ignoring case, any other value randomly. A limit of 0 or less returns every row.
     */
    public List<Integer> getBookmarkItemsId(List<Integer> bookmarks, int limit, int sortId, int lang) {
        List<Integer> values = new ArrayList<>();
        String bookIds = "";

        if (bookmarks.size() > 0) {
            StringBuilder strBuilder = new StringBuilder();
            for (Integer bookmark : bookmarks) strBuilder.append(strBuilder.length() == 0 ? "" : ",").append(bookmark);
            bookIds = " AND bi_b_id IN (" + strBuilder.toString() + ")";
        }

        String langSelection = lang != 2 ? " AND  ii_lang = " + lang : " ";
        String condition;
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
        return getBookmarks(0, Integer.MAX_VALUE);
    }

    /**
     * Bookmarks holding this item, with only id and color filled; getItems calls it for items
     * whose bookmark count is positive.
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
     * A page of bookmarks with their item counts; updateDate is read from the bi_created_date
     * column of Enums.QUERY_BOOKMARKS_WITH_COUNTS_PAGED.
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

        // The ids are joined with commas into the template.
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
     * Walks one row per bookmark link, keeping only links to items that exist and are not
     * user-added, and folds them into one holder per bookmark; the first row of a bookmark
     * supplies its title, color and date. Bookmarks with no such links do not appear.
     */
    public List<BookmarkHolder> getBookmarks(boolean isForBackup) {

        List<BookmarkHolder> bookmarkHolders = new ArrayList<>();

        Configuration.isTwoLanguageSupport(context);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(" SELECT b_id,ii_i_id,b_title,b_color,b_created_date FROM bookmarks LEFT JOIN bookmark_items ON b_id=bi_b_id LEFT JOIN items_info ON bi_i_id=ii_i_id WHERE ii_i_id IS NOT NULL AND ii_i_title IS NOT NULL " +
                    " AND (" + "ii_added!=1" + " OR ii_added IS NULL)", null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            String message = e.getMessage();
            String errorString = message.substring(0, "no such table:".length());
            if (errorString.equals("no such table:")) databaseErrorOccured(true);
            else databaseErrorOccured(false);
            return bookmarkHolders;
        }
        try {
            if (cursor.moveToFirst()) {
                do {
                    int bookmarkId = cursor.getInt(cursor.getColumnIndex("b_id"));
                    int itemId = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                    // indexOf compares ids through BookmarkHolder.equals, scanning the list once
                    // for each row.
                    int index = bookmarkHolders.indexOf(new BookmarkHolder(bookmarkId));
                    if (index > -1) {
                        bookmarkHolders.get(index).addItem(itemId);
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
                        bookmarkHolders.add(item);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }

        Log.v("devlog", "devlog: getbookmark count: " + bookmarkHolders.size());
        return bookmarkHolders;
    }

    /**
     * Lists the bookmarks that do not yet contain itemId, empty ones included, newest first. COUNT
     * counts bi_id values, which are NULL for an empty bookmark, so that one shows 0, while the
     * others keep their full count because a bookmark passes or fails the filter as a whole.
     */
    public List<Bookmark> getBookmarksWithCountOut(boolean isForBackup, int itemId) {
        List<Bookmark> bookmarks = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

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

    /**
     * Returns the child categories of catItem. The title comes from computed_title when that
     * column exists, so with sort by last name callers see swapped titles. New or updated
     * categories are inserted at a moving front index, so they lead in their query order.
     */
    public List<DictItem> getCategories(CategoryItem catItem) {
        List<DictItem> itemsList = new ArrayList<>();

        String query;
        // With sort by last name, a title with exactly one space has its two words swapped for
        // sorting and display: "Alpha Beta" becomes "Beta Alpha", while "Alpha" or "Alpha Beta
        // Gamma" stay as they are.
        if (Configuration.isSortByLastName(context)) {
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
                int startFirstIndex = 0;
                do {
                    CategoryItem item = new CategoryItem();
                    item.id = cursor.getInt(cursor.getColumnIndex("c_id"));
                    item.parentId = cursor.getInt(cursor.getColumnIndex("c_p_id"));
                    item.index_1 = cursor.getInt(cursor.getColumnIndex("c_index_1"));
                    item.index_2 = cursor.getInt(cursor.getColumnIndex("c_index_2"));
                    item.itemCount = cursor.getInt(cursor.getColumnIndex("c_i_count"));
                    item.folderCount = cursor.getInt(cursor.getColumnIndex("c_f_count"));
                    int columnIndex = cursor.getColumnIndex("computed_title");
                    // computed_title exists only in the sort-by-last-name query, so the other
                    // query falls back to c_title.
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

    /**
     * Loads categories by id, with new or updated ones moved to the front as in
     * getCategories(CategoryItem); isAdded and search titles are not filled.
     */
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
            if (cursor.moveToFirst()) {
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
     * Only the id is filled; null when no category has this title or the query fails.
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
     * Collects every character of the item titles, uppercased with the default locale, optionally
     * for one language only. A failed query gives an empty set.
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
                    // continue in a do-while jumps to the moveToNext test, so a NULL title
                    // advances to the next row.
                    if (cursor.isNull(0)) continue;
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

    /**
     * Reads a page of edits joined with their items. processDate holds the edit's update time, and
     * description is the edited text decoded with the default charset.
     */
    public List<DictItem> getEditedItems(int offset, int limit) {
        SQLiteDatabase db = this.getReadableDatabase();
        boolean categoryMode = Configuration.isCategoryModeEnabled(this.context);
        String sql = "SELECT * FROM edit INNER JOIN items_info ON ii_i_id=e_i_id" + (categoryMode ? " LEFT JOIN category ON ii_col_int_2=c_id" : "") + " LIMIT " + offset + ", " + limit;
        Cursor cursor = db.rawQuery(sql, null);
        List<DictItem> editItems = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    DictItem item = new DictItem();
                    item.processDate = cursor.getInt(cursor.getColumnIndex("e_updated_date"));
                    item.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                    item.description = new String(cursor.getBlob(cursor.getColumnIndex("e_desc")));
                    boolean isTwoLanguageSupported = Configuration.isTwoLanguageSupport(context);
                    item.lang = isTwoLanguageSupported ? cursor.getInt(cursor.getColumnIndex("ii_lang")) : 0;
                    item.isAdded = !cursor.isNull(cursor.getColumnIndex("ii_added")) && cursor.getInt(cursor.getColumnIndex("ii_added")) == 1;
                    if (Configuration.isCategoryModeEnabled(this.context) && !cursor.isNull(cursor.getColumnIndex("ii_col_int_2"))) {
                        item.categoryItem = new CategoryItem();
                        item.categoryItem.title = cursor.getString(cursor.getColumnIndex("c_title"));
                    }

                    editItems.add(item);
                } while (cursor.moveToNext());

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return editItems;
    }

    public List<Integer> getFavoriteItemsId(int limit, int sort) {
        return this.getFavoriteItemsId(limit, sort, 2);
    }

    /**
     * Sort 0 orders by newest favorite row, 2 by title ignoring case, any other value randomly; a
     * language of 2 means no filter.
     */
    public List<Integer> getFavoriteItemsId(int limit, int sort, int lang) {
        List<Integer> favorityItemIds = new ArrayList<>();
        String orderBy;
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

        String langClause = lang != 2 ? " AND ii_lang = " + lang + " " : " ";
        // The arguments fill Enums.QUERY_FAVORITE_ITEMS in order: language filter, ordering, limit.
        // A limit of 0 or less leaves the result unbounded.
        String sql = String.format(Enums.QUERY_FAVORITE_ITEMS, langClause, orderBy, limit > 0 ? " LIMIT " + limit : "");
        Timber.v("select query: " + sql);
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            cursor = db.rawQuery(sql, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            String errorMessageNoSuchTable = "no such table:";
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

    /**
     * Returns the first column of the count query, or 0 when it fails.
     */
    public int getFavoritesCount(int lang) {
        SQLiteDatabase db = this.getReadableDatabase();
        // This filter starts with WHERE rather than AND, unlike the clauses passed to the other
        // templates, so it has to fit where Enums.QUERY_FAVORITES_COUNT places it.
        String langClause = lang != 2 ? " WHERE ii_lang=" + lang : " ";
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = db.rawQuery(String.format(Enums.QUERY_FAVORITES_COUNT, langClause), null);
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

    /**
     * Reads a page of favorites. Sort 0 and unknown values order by date descending, 1 by date
     * ascending, 2 by title descending and 3 ascending, ignoring case; a limit of 0 or less reads
     * 100. The chosen order is saved as the last favorite sort, which generateId reads.
     */
    public List<DictItem> getFavorities(int offset, int limit, int sort) {
        List<DictItem> favorityItems = new ArrayList<>();
        boolean isTwoLanguageSupported = Configuration.isTwoLanguageSupport(context);
        String listColumn = "f_created_date";
        String direction = Enums.DESC;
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

        Configuration.setLastValue(context, "last_favorite_sort_column", listColumn);
        Configuration.setLastValue(context, "last_favorite_sort_type", direction);

        String categoryConditionWhere = Configuration.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id" : "";
        String query = String.format(Enums.QUERY_FAVORITES_PAGED,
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

                    int lang = isTwoLanguageSupported ? cursor.getInt(cursor.getColumnIndex("ii_lang")) : 0;
                    item.lang = lang;

                    item.favorite = 1;
                    // dates stored in milliseconds are converted to seconds
                    item.favoriteDate = (cursor.getLong(cursor.getColumnIndex("f_created_date")) > Integer.MAX_VALUE)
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

    /**
     * Counts history rows joined with items; a date of 0 or less drops the date filter and a
     * language of 2 drops the language filter. The clauses fill Enums.QUERY_HISTORY_BY_DATE in
     * that order.
     */
    public int getHistoryCountByDate(int date, int lang) {
        SQLiteDatabase db = getReadableDatabase();
        String langClause = (lang != 2) ? " AND ii_lang = " + lang : " ";
        String dateClause = (date > 0) ? " AND hi_created_date > " + date : "";
        String sql = String.format(Enums.QUERY_HISTORY_BY_DATE, langClause, dateClause);

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            return cursor.getCount();
        } catch (RuntimeException runtimeException) {
            return 0;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Sort 0 orders by newest history row, 2 by title ignoring case, any other value randomly. The
     * language and date clauses share the first slot of the template.
     */
    public List<Integer> getHistoryItemsId(int limit, int date, int sort, int lang) {
        List<Integer> idList = new ArrayList<>();

        String langClause = (lang != 2) ? " AND ii_lang = " + lang + " " : " ";
        String dateClause = date > 0 ? " AND hi_created_date > " + date : "";

        String orderBy;
        switch (sort) {
            case 0:
                orderBy = " ORDER BY hi_id DESC ";
                break;
            case 2:
                orderBy = " ORDER BY ii_i_title COLLATE NOCASE ASC ";
                break;
            default:
                orderBy = " ORDER BY RANDOM() ";
        }

        String sql = String.format(Enums.QUERY_HISTORY_ITEMS,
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

    /**
     * Note the argument order: sort comes first here and offset first in getHistoryV3; pages are
     * 100.
     */
    public List<DictItem> getHistoryV2(int sort, int offset) {
        return this.getHistoryV3(offset, 100, sort);
    }

    /**
     * Sort 0 and unknown values order by last visit descending, 1 ascending, 2 and 3 by title
     * descending and ascending, 4 and 5 by view count descending and ascending. The column and
     * direction are saved as the last history sort for generateId.
     */
    public List<DictItem> getHistoryV3(int offset, int limit, int sort) {
        List<DictItem> items = new ArrayList<>();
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
        String query = String.format(Enums.QUERY_HISTORY_WITH_LAST_DATE_PAGED,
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
            return items;
        }

        try {
            if (cursor.moveToFirst()) {
                do {
                    HistoryItem item = new HistoryItem();
                    // dates stored in milliseconds are converted to seconds
                    item.createdDate = cursor.getLong(cursor.getColumnIndex("hi_created_date")) > Integer.MAX_VALUE
                            ? ((int) (cursor.getLong(cursor.getColumnIndex("hi_created_date")) / 1000))
                            : (cursor.getInt(cursor.getColumnIndex("hi_created_date")));
                    item.historyId = cursor.getInt(cursor.getColumnIndex("hi_id"));
                    item.viewCount = cursor.getInt(cursor.getColumnIndex("viewcount"));
                    item.id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                    item.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));

                    int lang = Configuration.isTwoLanguageSupport(context) ? cursor.getInt(cursor.getColumnIndex("ii_lang")) : 0;
                    item.lang = lang;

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
     * Picks one item whose title has exactly length characters, all of them in alphabet. The
     * matches are ordered by a fixed hash of the id and the day picks one: with 30 matches and day
     * 95, position 95 % 30 = 5 is returned. Null when nothing matches or the query fails.
     */
    public DictItem getItem(int lang, int length, int day, String alphabet) {
        boolean twoLanguageSupport = Configuration.isTwoLanguageSupport(context);

        List<String> columns = new ArrayList<>();
        List<String> conditions = new ArrayList<>();
        // Every condition below has the form "aN in allowedCharacters", so allowedCharacters must
        // form an SQL value list built from the characters of alphabet.
        String allowedCharacters = ListUtils.Companion.joinTo("','", "('", "')", alphabet);

        // With length 3 this adds columns a1, a2 and a3, one per character of the title, each
        // constrained to the allowed set.
        for (int i = 1; i <= length; i++) {
            columns.add("substr(ii_i_title," + i + ",1) a" + i);
            conditions.add("a" + i + " in " + allowedCharacters);
        }
        columns.add("ii_i_id");
        columns.add("ii_i_title");

        // stable pseudo-random ordering derived from the item id
        columns.add("((1103515245*ii_i_id+12345)%2147483648) order_column");

        if (twoLanguageSupport) {
            conditions.add("ii_lang = " + lang);
        }
        conditions.add("LENGTH(ii_i_title) = " + length);

        String query = "SELECT " + ListUtils.Companion.joinTo(",", "", "", columns) + " FROM items_info WHERE " + ListUtils.Companion.joinTo(" AND ", "", "", conditions) + " ORDER BY order_column ";

        Log.v("hasandb", "hasandb: sql:" + query);
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = null;

        DictItem item = null;
        try {
            cursor = db.rawQuery(query, null);

            if (cursor.getCount() > 0) {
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
     * Loads one item with its original body, or the edited one when ii_edited is 1, plus its
     * category in category mode and, on request, its bookmarks. Null when the id is unknown or the
     * query fails.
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

    /**
     * Looks up an exact title and returns an item with only its id filled, or null.
     */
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

    /**
     * All bookmarks containing the item, with id, title and color.
     */
    public List<Bookmark> getItemBookmarks(int itemId) {
        List<Bookmark> bookmarks = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(Enums.QUERY_BOOKMARKS_BY_ITEM, new String[]{itemId+""});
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

    /**
     * Returns the id of the item whose stored search key equals the cleaned word, or null.
     * Full-text mode spaces the word out, so "cat" becomes the beginning marker, then "c a t ",
     * then the end marker, compared with i_title; otherwise the beginning marker plus the word is
     * compared with ii_col_text_1.
     */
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
        String searchKey = Configuration.getSpecialCharacterBeginning(context);
        String searchKeyEnd = Configuration.getSpecialCharacter(context);
        if (Configuration.isFulltextSearchEnabled(context)) {
            for (int i = 0; i < clearedWord.length(); i++) {
                searchKey += clearedWord.charAt(i) + " ";
            }
            searchKey += searchKeyEnd;
            query= "SELECT ii_i_id FROM search_items LEFT JOIN items_info ON search_i_id=ii_i_id WHERE i_title=? "+languageField;
            searchArgument = searchKey;

        } else {
            String searchPattern = searchKey + clearedWord;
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

    /**
     * All history entries of one item, with millisecond dates brought down to seconds as in
     * getHistoryV3.
     */
    public List<HistoryItem> getItemHistoryV2(int itemId) {
        List<HistoryItem> items = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try{
            cursor = db.rawQuery(Enums.QUERY_HISTORY_BY_ITEM, new String[]{itemId+""});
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

    /**
     * The note of one item, or null when it has none.
     */
    public NoteItem getItemNote(int itemId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        NoteItem note = null;
        try{
            cursor = db.rawQuery(Enums.QUERY_NOTE_BY_ITEM, new String[]{itemId+""});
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

    /**
     * Searches items, and categories where relevant, in pages of 100. For a folder category with
     * no search text it returns the folder's children on the first page and nothing after. Text
     * that cleans to empty, outside any category, returns nothing.
     */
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

        // Both halves of the union have 14 columns read by position. Item rows hold id, title,
        // fav, bookmark count, bookmark color, note, edited, added and lang, then c_id, c_title,
        // c_icon, c_index_1, and 0 last; without category mode the literals 9 to 12 keep those
        // positions filled. Category rows end with 1 in column 13, which the reader uses to tell
        // them apart.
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
                // A folder covers the categories whose c_index_1 lies strictly between its own
                // index_1 and index_2.
                whereItems.add("c_index_1 > " + selectedCategory.index_1);
                whereItems.add("c_index_1 < "+selectedCategory.index_2);
            }
        }
        if (!word.isEmpty()) {
            if (Configuration.isFulltextSearchEnabled(context)) {
                // The %s is left for Helper.getQueryFts3 or Helper.getQuery, which insert the
                // search word below.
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
            // A category matches when its search title starts with the word or has a later word
            // starting with it: "ani" finds "animals" and "wild animals".
            queryArgs = new String[]{word + "%", "% " + word + "%"};
            mainQuery = categoryQuery + " UNION ALL " + mainQuery;
        }

        mainQuery += " LIMIT "+offset+",100";
        final SQLiteDatabase db = getReadableDatabase();
        Cursor cursor;
        try {
            cursor = db.rawQuery(mainQuery, queryArgs);
            // A null cursor returns null, while a failed query returns the empty list.
            if (cursor == null){
                return null;
            }
        }catch (RuntimeException e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            String noSuchTableMessage = "no such table:";
            String substring = e.getMessage().substring(0, noSuchTableMessage.length());
            if (substring.equals(noSuchTableMessage)){
                databaseErrorOccured(true);
            }else{
                databaseErrorOccured(false);
            }
            return items;
        }
        try {
            if (cursor.moveToFirst()) {
                do {
                    // Column 13 is 1 for rows from the category half of the union and 0 for item
                    // rows.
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
                        // One extra query per item that has bookmarks, to fill its color list.
                        item.bookmarkList = item.bookmarkCount > 0 ? getBookmarks(item.id) : null;
                        if (item.title == null) {
                            item.title = "";
                        }
                        if (Configuration.isCategoryModeEnabled(context) && !cursor.isNull(9)){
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

    /**
     * Returns titles containing text as typed, lowercased or uppercased, optionally in one
     * language. Since LIKE already ignores ASCII case, the variants matter for other letters:
     * "Ärger" also tries "ärger" and "ÄRGER".
     */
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

    /**
     * Loads items by id. With includeDefinition each body is decompressed when compression is on
     * and the item is neither edited nor added, converted from DSL to HTML and then to plain text.
     * The note, when asked for, goes in front after "\n---\n", and the category title in front of
     * that. Ids {4, 9, 12} become "4,9,12" in the query.
     */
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
        String query = String.format(Enums.QUERY_ITEMS_BY_IDS, noteFields, categoryFields, joinCategory, noteJoinQuery, idsString);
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
                                // Edited and added bodies skip decompression and are read as plain
                                // bytes.
                                str = Helper.decompress(blob);
                            } else {
                                str = new String(blob);
                            }
                            DslConverter converter = new DslConverter(context);
                            String htmlString = converter.convertBody("", str);
                            // The HTML from DslConverter is parsed with MyTagHandler and flattened
                            // to plain text by toString.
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

    /**
     * Total item count; it stays at its starting value of 1 when the query fails or gives no row.
     */
    public int getItemsCount() {
        int count = 1;
        final SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try{
            cursor = db.rawQuery(Enums.QUERY_ITEMS_COUNT, null);
            if (cursor.getCount() > 0){
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }
        }catch (RuntimeException ignored){
        }finally{
            if (cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
        return count;
    }

    /**
     * A language of 2 passes no argument; otherwise the language is bound as the single argument.
     */
    public int getItemsCount(int selectedLanguage) {
        int count = 1;
        final SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try{
            String[] binding = null;
            if (selectedLanguage != 2){
                binding = new String[]{selectedLanguage+""};
            }
            cursor = db.rawQuery(Enums.QUERY_ITEMS_COUNT_BY_LANGUAGE, binding);
            if (cursor.getCount() > 0){
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }
        }catch (RuntimeException ignored){
        }finally{
            if (cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Counts the titles getItem(lang, length, day, alphabet) chooses among, with the same
     * character and length conditions, so callers know the range of positions.
     */
    public int getItemsCount(int selectedLang, int maximumWordLength, String first20Chars) {
        List<String> colNames = new ArrayList<>();
        List<String> conditions = new ArrayList<>();
        String previousAlphabetsJoined = ListUtils.Companion.joinTo("','", "('", "')",first20Chars);
        for (int i = 1; i <= maximumWordLength ; i++){
            String colName = "a" + i;
            String str = "substr(ii_i_title,"+i+",1) "+colName;
            colNames.add(str);
            conditions.add(colName + " in " + previousAlphabetsJoined);
        }
        colNames.add("ii_i_id");
        colNames.add("ii_i_title");
        if (Configuration.isTwoLanguageSupport(context)) {
            conditions.add("ii_lang = "+selectedLang);
        }

        int lengthOfWord = maximumWordLength;
        conditions.add("LENGTH(ii_i_title) = "+lengthOfWord);

        String colString = ListUtils.Companion.joinTo(",", "","",colNames);
        String whereString = ListUtils.Companion.joinTo(" AND ", "","",conditions);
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

    /**
     * Counts full-text matches for the word, lowercased with the app's locale.
     */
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

    /**
     * Builds the optional filters: categories [2, 5] with language 1 give " WHERE ii_col_int_2 IN
     * (2,5) AND   ii_lang = 1 ". A language other than 0 or 1 adds no filter, and a limit of 0 or
     * less adds no limit.
     */
    public List<Integer> getItemsIdRandom(int limit, int languageType, List<Integer> categoryIds) {
        List<Integer> itemIds = new ArrayList<>();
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
            whereBuilder.append("  ii_lang = 1 ");
        }

        String whereClause = whereBuilder.length() > 0 ? " WHERE " + whereBuilder.toString() : "";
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
     * Same filters as getItemsIdRandom, plus the title rules below.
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
        whereBuilder.append(" ii_i_title NOT LIKE '% %'");
        whereBuilder.append(" AND ii_i_title NOT LIKE '%-%' ");
        whereBuilder.append(" AND ii_i_title NOT LIKE '%,%' ");
        whereBuilder.append(" AND ii_i_title NOT LIKE '%=%' ");
        whereBuilder.append(" AND ii_i_title NOT LIKE '%.%' ");
        whereBuilder.append(" AND ii_i_title NOT LIKE '%)%' ");
        whereBuilder.append(" AND ii_i_title NOT LIKE '%(%' ");
        // Titles need at least five characters, so "tree" is left out and "apple" kept.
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
     * Same filters as getItemsIdRandom, but through Enums.QUERY_RANDOM_ITEMS_ALTERNATE and with
     * titles filled in.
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
     * Works like getItems(String, ...) but builds its text from Enums templates, and the category
     * search wraps the item query through Enums.QUERY_CATEGORY_SEARCH. Category rows also get
     * isAdded from column 11.
     */
    public List<DictItem> getItems_v2(String query, int offset, CategoryItem node, boolean searchInAllCategories) {

        String searchQuery = Helper.clearSearchText(query, context);

        if (node != null && node.folderCount > 0 && !searchInAllCategories) {
            if (searchQuery.isEmpty()) {
                if (offset > 0) {
                    return new ArrayList<>();
                } else {
                    return getCategories(node);
                }
            }
        }


        List<DictItem> dictItemList = new ArrayList<>();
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
            categoryColumns = " 9, 10, 11, 12, ";
        }

        // The category columns or the literals 9 to 12 keep the column positions the reader below
        // depends on.
        String query_str = String.format(Enums.QUERY_ITEMS_INFO_COLUMNS, categoryColumns);
        if (Configuration.isFulltextSearchEnabled(context)) {
            query_str += Enums.SEARCH_ITEMS_JOIN_SUFFIX;
        } else {
            query_str += Enums.ITEMS_INFO_JOIN_SUFFIX;
        }
        query_str += categoryJoin;
        if (node != null && node != CategoryItem.root()) {
            if (node.folderCount == 0) {
                filters.add("ii_col_int_2 = " + node.id);
            } else {
                filters.add("c_index_1 > " + node.index_1);
                filters.add("c_index_1 < " + node.index_2);
            }
        }
        if (!searchQuery.isEmpty()) {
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
            // The search text goes into this template twice, for the two category title patterns,
            // with the item query in the third slot.
            query_str = String.format(Enums.QUERY_CATEGORY_SEARCH,
                    searchQuery,
                    searchQuery,
                    query_str);
        }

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

                        dictItem.lang = Configuration.isTwoLanguageSupport(context) ?
                                cursor.getInt(8) : 0;


                        dictItem.isEdited = !cursor.isNull(6) && cursor.getInt(6) == 1;
                        dictItem.isAdded = !cursor.isNull(7) && cursor.getInt(7) == 1;

                        dictItem.favorite = cursor.isNull(2) ? 0 : cursor.getInt(2);
                        dictItem.hasNote = !cursor.isNull(5) && cursor.getInt(5) == 1;
                        dictItem.bookmarkCount = cursor.isNull(3) ? 0 : cursor.getInt(3);
                        dictItem.bookmarkColor = cursor.isNull(4) ? 0 : cursor.getInt(4);
                        dictItem.bookmarkList = (dictItem.bookmarkCount > 0) ? getBookmarks(dictItem.id) : null;

                        if (dictItem.title == null) {
                            dictItem.title = "";
                        }

                        if (Configuration.isCategoryModeEnabled(context)) {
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

    /**
     * One note by its own id, or null.
     */
    public NoteItem getNote(int noteId) {
        NoteItem item = null;

        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            try {
                cursor = database.rawQuery(Enums.QUERY_NOTE_BY_ID, new String[]{"" + noteId});
            } catch (RuntimeException e) {
                return item;
            }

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
     * A page of 100 notes in the order of Enums.QUERY_NOTES_PAGED, each with its item and, in
     * category mode, its category.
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
     * Template for getNotes(offset, sortType, limit); its arguments are category join, sort
     * column, direction, offset and limit. Only rows whose item exists are kept.
     */
    String noteListQuery = " SELECT * from note LEFT JOIN items_info ON n_i_id=ii_i_id %s " +
            " WHERE ii_i_id IS NOT NULL " +
            " ORDER BY %s %s " +
            " LIMIT %s, %s";

    /**
     * Sort 0 and unknown values order by last update descending, 1 ascending, 2 and 3 by title
     * descending and ascending ignoring case; a limit of 0 or less reads 100. The choice is saved
     * as the last note sort for generateId.
     */
    public List<NoteItem> getNotes(int offset, int sortType, int limit) {
        List<NoteItem> noteItemList = new ArrayList<>();

        String joinClause = " ";
        if (Configuration.isCategoryModeEnabled(context)) {
            joinClause = " LEFT JOIN category ON ii_col_int_2 = c_id ";
        }

        String sortColumn;
        String sortDirection;
        if (sortType == 0) {
            sortDirection = Enums.DESC;
            sortColumn = "n_updated_date";
        } else if (sortType == 1) {
            sortDirection = Enums.ASC;
            sortColumn = "n_updated_date";
        } else if (sortType == 2) {
            sortDirection = " COLLATE NOCASE " + Enums.DESC;
            sortColumn = "ii_i_title";
        } else if (sortType == 3) {
            sortDirection = " COLLATE NOCASE " + Enums.ASC;
            sortColumn = "ii_i_title";
        } else {
            sortDirection = Enums.DESC;
            sortColumn = "n_updated_date";
        }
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

    /**
     * The number from Enums.QUERY_NOTES_COUNT, or 0 when the query fails.
     */
    public int getNotesCount () {
        SQLiteDatabase database = getReadableDatabase();
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(Enums.QUERY_NOTES_COUNT, null);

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

    /**
     * One random bookmarked item through Enums.QUERY_RANDOM_BOOKMARK_ITEM; the body is the edited
     * one when ii_edited is 1. The context argument, not the field, decides category mode.
     */
    public DictItem getRandomBookmarkItem(Context context){
        DictItem item = null;
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery(String.format(Enums.QUERY_RANDOM_BOOKMARK_ITEM,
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
     * Same as getRandomBookmarkItem, drawing from favorites through Enums.QUERY_RANDOM_FAVORITE.
     */
    public DictItem getRandomFavoriteItem(Context context){
        DictItem item = null;
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery(String.format(Enums.QUERY_RANDOM_FAVORITE,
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
     * Binds max as the only argument of Enums.QUERY_ITEM_BY_ID and fills id, title, original body
     * and favorite.
     */
    public DictItem getRandomItem(int max){
        SQLiteDatabase database = getReadableDatabase();
        DictItem item = null;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(Enums.QUERY_ITEM_BY_ID, new String[]{""+max});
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

    /**
     * Same fields as getRandomBookmarkItem, drawn from all items through Enums.QUERY_RANDOM_ITEM.
     */
    public DictItem getRandomItem(Context context){
        DictItem item = null;
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery(String.format(Enums.QUERY_RANDOM_ITEM,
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
     * One page of one item's history timestamps, in the order of
     * Enums.QUERY_HISTORY_BY_ITEM_PAGED; exportDataV2Streaming reads them 100 at a time.
     */
    public List<Integer> getRawHistoryItemTimestamps (int id, int offset, int count) {
        List<Integer> items = new ArrayList<>();
        String query = String.format (Enums.QUERY_HISTORY_BY_ITEM_PAGED, id+"", offset+"", count+"");
        SQLiteDatabase database = getReadableDatabase ();
        Cursor cursor = null;

        try{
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

    /**
     * One page of history entries, from a template that also joins categories in category mode.
     * Dates are taken as stored.
     */
    public List<HistoryItem> getRawHistoryItems(int offset, int limit){
        List<HistoryItem> items = new ArrayList<>();
        String query = String.format(
                Configuration.isCategoryModeEnabled(context) ? Enums.QUERY_RAW_HISTORY_PAGED_WITH_CATEGORY : Enums.QUERY_RAW_HISTORY_PAGED
                , offset+"", limit+"");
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
                    item.lang = Configuration.isTwoLanguageSupport(context) ? cursor.getInt(cursor.getColumnIndex("ii_lang")) : 0;
                    item.isAdded = cursor.isNull(cursor.getColumnIndex("ii_added")) ? false : cursor.getInt(cursor.getColumnIndex("ii_added")) == 1;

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

    /**
     * Full-text search over search_items for the lowercased text, first 100 matches, with id and
     * title only.
     */
    public List<DictItem> getSmartSearchItems (String query) {
        List<DictItem> listItems = new ArrayList<>();
        query = query.toLowerCase(Configuration.getLocale(context));
        query = Helper.getQueryFts3(context, Enums.QUERY_FULL_TEXT_SEARCH, query);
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

    /**
     * Reads a page of favorites like getFavorities: sort 3 and 2 by title ascending and
     * descending, 1 by date ascending, 0 and others by date descending. The choice is saved under
     * the same favorite sort keys.
     */
    public List<DictItem> getUnknownWordList(int offset, int limit, int sort){
        List<DictItem> items = new ArrayList<>();
        boolean twoLanguageSupport = Configuration.isTwoLanguageSupport(context);

        String sortColumn;
        String sortType;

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

        Configuration.setLastValue(context, "last_favorite_sort_column", sortColumn);
        Configuration.setLastValue(context, "last_favorite_sort_type", sortType);

        String query = String.format(Enums.QUERY_FAVORITES_PAGED, Configuration.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id" : "", sortColumn, sortType, offset+"", limit > 0 ? limit : 100);
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = null;
        try{

            cursor = database.rawQuery(query, null);

        }catch (RuntimeException e){
            e.printStackTrace();
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

            // Unlike the other readers, this checks that a message exists before testing the
            // prefix.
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
                    itemAdded.favorite = 1;
                    // dates stored in milliseconds are brought down to seconds
                    itemAdded.favoriteDate = cursor.getLong(cursor.getColumnIndex("f_created_date")) > Integer.MAX_VALUE? (int) (cursor.getLong(cursor.getColumnIndex("f_created_date"))/1000) : cursor.getInt(cursor.getColumnIndex("f_created_date"));
                    itemAdded.isEdited = cursor.isNull(cursor.getColumnIndex("ii_edited")) ? false : cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1;
                    itemAdded.isAdded = cursor.isNull(cursor.getColumnIndex("ii_added")) ? false : cursor.getInt(cursor.getColumnIndex("ii_added")) == 1;
                    itemAdded.hasNote = cursor.isNull(cursor.getColumnIndex("ii_note")) ? false : cursor.getInt(cursor.getColumnIndex("ii_note")) == 1;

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

    /**
     * Returns the item at wordIndex in the hashed order of all items, wrapping around: with 1000
     * items, index 2500 gives position 500. The body comes from the edit when the item is edited.
     */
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
                byte[] body = itemAdded.isEdited ? cursor.getBlob(cursor.getColumnIndex("e_desc")) : cursor.getBlob(cursor.getColumnIndex("i_body"));
                itemAdded.body = body;
                itemAdded.lang= cursor.isNull(cursor.getColumnIndex("ii_lang")) ? 0 : cursor.getInt(cursor.getColumnIndex("ii_lang"));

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

    //import from file
    public boolean importData(JSONObject jObject, DataImportListener impListener, Context context) {
        // Runs the JSONObject restores in a fixed order, each in its own try so a failing section
        // does not stop the others. Categories come before the items section so restoreNewItems
        // can resolve category titles, and restoreNewItems inserts the bookmarks it links to. The
        // database is closed at the end; the next getWritableDatabase reopens it.
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            restoreCategories(db, jObject, impListener);
        } catch (Exception ignore) {
        }

        try {
            restoreFavorites(db, jObject, impListener);
        } catch (Exception ignore) {
        }
        try {
            restoreNote(jObject, impListener);
        } catch (Exception ignore) {
        }
        try {
            restoreEdits(db, jObject, impListener);
        } catch (Exception ignore) {
        }
        try {
            restoreHistory(db, jObject, impListener);
        } catch (Exception ignore) {
        }
        try {
            restoreNewItems(db, jObject, impListener);
        } catch (Exception ignore) {
        }
        try {
            restoreBookmarks(db, jObject, impListener);
        } catch (Exception ignore) {
        }

        db.close();
        return false;
    }

    /**
     * Reads a backup as a stream. Each top-level name goes to a restore method that must consume
     * the whole value, since the loop reads the next name right after. Unknown names are skipped,
     * and both "favority" and "favorite" go to the favorite restore. The database and reader are
     * closed by try-with-resources, and the result is true only when the closing brace was read.
     */
    public boolean importDataStreaming(InputStream inputStream, DataImportListener impListener, Context context) throws IOException {
        boolean result = false;
        try (SQLiteDatabase db = this.getWritableDatabase();
             JsonReader reader = new JsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {

            reader.beginObject();
            while (reader.hasNext()) {
                // Termination is checked only between sections; the streaming restore methods do
                // not poll it.
                if (impListener != null && impListener.isProcessTerminated()) break;
                String name = reader.nextName();
                Timber.v(RESTORE_TAG + ": name: " + name);
                switch (name) {
                    case "items":
                        restoreItemsStreamingV1(db, reader, impListener);
                        continue;
                    case "category":
                        restoreCategoriesStreaming(db, reader, impListener);
                        continue;
                    case "history":
                        restoreHistoryStreaming(db, reader, impListener);
                        continue;
                    case "add":
                        restoreNewItemsStreaming(db, reader, impListener);
                        continue;
                    case "edit":
                        restoreEditsStreaming(db, reader, impListener);
                        continue;
                    case "favority":
                        restoreFavoritesStreaming(db, reader, impListener);
                        continue;
                    case "favorite":
                        restoreFavoritesStreaming(db, reader, impListener);
                        continue;
                    case "note":
                        restoreNoteStreaming(db, reader, impListener);
                        continue;
                    case "bookmark":
                        restoreBookmarksStreaming(db, reader, impListener);
                        continue;
                    default:
                        // skipValue consumes the whole value of an unknown name, whatever its
                        // shape, so the loop can read the next name.
                        reader.skipValue();
                        break;
                }
            }
            Timber.v("restoredev: end object");
            // If the loop stopped early through termination, names remain and endObject throws,
            // which leaves result false.
            reader.endObject();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return result;

    }

    public interface OnSelectItemListener {
        void onSelect(DictItem dictItem);
    }

    /**
     * True when Enums.QUERY_FAVORITE_BY_ITEM returns any row; a failed query counts as not
     * favorite.
     */
    public boolean isFavorite(int itemId) {
        SQLiteDatabase db = this.getReadableDatabase();
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(Enums.QUERY_FAVORITE_BY_ITEM, new String[]{String.valueOf(itemId)});
            count = cursor.getCount();
        } catch (Exception e) {
            return false;
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }

        return count > 0;
    }

    /**
     * True when the item has an edit row; a failed query counts as not edited.
     */
    public boolean isItemEdited(int itemId) {
        Cursor cursor = null;
        int count;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(Enums.QUERY_EDIT_BY_ITEM, new String[]{itemId + ""});
            count = cursor.getCount();
        } catch (RuntimeException e) {
            return false;
        } finally {
            if (cursor != null) cursor.close();
        }
        return count > 0;
    }

    /**
     * Builds the same search key as getItemExactly and reports whether any row matches; a failed
     * query counts as absent.
     */
    public boolean isItemExists(String title, int langId) {
        int count = 0;

        String transLang = (langId == 1) ? Configuration.getSecondLanguageCode(context) : Configuration.getFirstLanguageCode(context);
        String correctedTitle = Helper.clearSearchText(title, context, new Locale(transLang));
        String whereStr = (Configuration.isTwoLanguageSupport(context)) ? (" AND ii_lang = " + langId) : " ";
        String specialCharacterBeginning = Configuration.getSpecialCharacterBeginning(context);
        String specialCharacter = Configuration.getSpecialCharacter(context);

        String query;
        String searchTitle;
        if (Configuration.isFulltextSearchEnabled(context)) {
            // full-text titles are stored with a space after every character
            StringBuilder spacedTitle = new StringBuilder();
            spacedTitle.append(specialCharacterBeginning);
            for (int index = 0; index < correctedTitle.length(); index++) {
                spacedTitle.append(correctedTitle.charAt(index)).append(" ");
            }
            spacedTitle.append(specialCharacter);
            searchTitle = spacedTitle.toString();
            query = "SELECT search_i_id FROM search_items " + "LEFT JOIN items_info ON search_i_id=ii_i_id WHERE " + "i_title" + "=? " + whereStr;
        } else {
            searchTitle = specialCharacterBeginning + correctedTitle;
            query = "SELECT ii_i_id FROM items_info WHERE ii_col_text_1=?" + whereStr;
        }

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, new String[]{searchTitle});
            count = cursor.getCount();
        } catch (RuntimeException ignore) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return count > 0;
    }

    /**
     * Returns the id of the first item with exactly this title, or -1 when none exists or the
     * query fails.
     */
    public int itemExists(DictItem item) {
        SQLiteDatabase db = this.getReadableDatabase();
        int id = -1;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(Enums.QUERY_ITEM_IDS_BY_TITLE, new String[]{item.title});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
            }
        } catch (RuntimeException e) {
            return -1;
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return id;
    }

    public void printItemInfo() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT docid,* FROM search_items", null);
            if (cursor.moveToFirst()) {
                while (cursor.moveToNext()) {
                }
            }
        } catch (RuntimeException ignore) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * SQLiteOpenHelper calls this when the file has no version yet; the schema work is handed to
     * EspressoConnection.runSql.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        log("on Create");
        EspressoConnection.runSql(db, this, context);
    }

    /**
     * Turns write-ahead logging off on every open, so the database keeps a rollback journal; the
     * copy task's cleanup looks only for a "-journal" file.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        db.disableWriteAheadLogging();
    }

    /**
     * Stores both versions for the copy task and marks an upgrade. Entries of R.array.upgrade_list
     * have the form "old-new", e.g. "65-66", and entries that are not two integers are skipped. A
     * matching pair for one specific package starts the copy through patcherVersionAzRu, otherwise
     * copyDatabaseFile(true) starts it directly, so both paths replace the file. The copy runs
     * after this method returns, and SQLiteOpenHelper stamps newVersion meanwhile.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        this.oldVersion = oldVersion;
        this.newVersion = newVersion;
        runningUpgrade = true;
        // patch listed version pairs in place, otherwise replace the database file
        if (context != null) {
            String[] upgradeList = context.getResources().getStringArray(R.array.upgrade_list);
            String packageName = context.getPackageName();
            boolean isPatched = false;
            for (int i = 0; i < upgradeList.length; i++) {
                String[] str = upgradeList[i].split("-");
                if (str.length == 2 && isParsable(str[0]) && isParsable(str[1])) {
                    int oldVer = Integer.parseInt(str[0]);
                    int newVer = Integer.parseInt(str[1]);

                    if (oldVersion == oldVer && newVersion == newVer && packageName.equals("info.example.azerus")) {
                        isPatched = true;
                        patcherVersionAzRu();
                    }
                }
            }

            if (!isPatched)
                copyDatabaseFile(true);
        }
    }

    /**
     * Inserts only the item id; the date is left to the table default.
     */
    public long updateHistory(int itemId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("hi_i_id", itemId);
        return db.insert("history", null, cv);
    }

    /**
     * Deletes the items_info row of the item; true when at least one row went.
     */
    public boolean removeAddedItem(int itemId) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        return sqLiteDatabase.delete("items_info", "ii_i_id = ?",
                new String[]{itemId + ""}) >= 1;
    }

    public boolean removeEditedItem(int itemId) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        return sqLiteDatabase.delete("edit", "e_i_id = ?",
                new String[]{itemId + ""}) >= 1;
    }

    public boolean removeNote(int id) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        return sqLiteDatabase.delete("note", "n_id = ?",
                new String[]{id + ""}) >= 1;
    }

    /**
     * Writes all four fields; a zero date in the object is stored as 0.
     */
    public int updateBookmark(Bookmark bookmark) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("b_title", bookmark.title);
        cv.put("b_color", bookmark.color);
        cv.put("b_created_date", bookmark.createDate);
        cv.put("b_updated_date", bookmark.updateDate);
        return db.update("bookmarks", cv, "b_id = ? ", new String[]{bookmark.id + ""});
    }

    /**
     * Changes only the title and returns the number of rows updated.
     */
    public int renameBookmark(Bookmark bookmark) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("b_title", bookmark.title);
        return db.update("bookmarks", cv, "b_id = ? ", new String[]{bookmark.id + ""});
    }

    /**
     * Only changes an existing edit, storing UTF-8 bytes and the current time in seconds; returns
     * false when the item has no edit row.
     */
    public boolean updateEditedItem(DictItem item, String desc) {
        Timber.v("devtag: updateEditedItem: " + item.id + "." + desc);
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("e_desc", desc.getBytes(Charset.forName("UTF-8")));
        cv.put("e_updated_date", (int) (System.currentTimeMillis() / 1000));
        int res = sqLiteDatabase.update("edit", cv, "e_i_id = ? ",
                new String[]{item.id + ""});
        Timber.v("devtag: updateEditedItem: res:" + res);
        return res >= 1;
    }

    /**
     * Updates text, position and update date; the creation date stays.
     */
    public boolean updateNote(NoteItem noteItem) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("n_note", noteItem.getNote());
        cv.put("n_position", noteItem.getPosition());
        cv.put("n_updated_date", noteItem.getUpdateDate());
        int res = sqLiteDatabase.update("note", cv, "n_id = ? ",
                new String[]{noteItem.getId() + ""});
        return res >= 1;
    }

    /**
     * With isDeleteFav false, an item that is a favorite has its row deleted, giving FAV_DELETE
     * when exactly one row went. An item that is not a favorite gets a row with the default date,
     * giving FAV_UPDATE on a positive row id and FAV_FAULT otherwise.
     */
    public int updateFavorite(int itemId, boolean isDeleteFav) {
        int result = FAV_FAULT;
        boolean isFav = isFavorite(itemId);

        if (isFav && isDeleteFav)
            return FAV_UPDATE;

        SQLiteDatabase db = this.getReadableDatabase();
        if (isFav) {
            long deletedRows = db.delete("favorite", "f_i_id=" + itemId, null);
            if (deletedRows == 1)
                return FAV_DELETE;
        } else {
            ContentValues cv = new ContentValues();
            cv.put("f_i_id", itemId);
            long rowId = db.insert("favorite", null, cv);
            if (rowId > 0)
                result = FAV_UPDATE;
            log("add favorite: id: " + itemId);
        }
        return result;
    }

    /**
     * Sets the item's category column; true when a row changed.
     */
    public boolean updateItemCategory(int itemId, int categoryId) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("ii_col_int_2", categoryId);
        return sqLiteDatabase.update("items_info", cv, "ii_i_id = ? ",
                new String[]{itemId + ""}) >= 1;
    }

    public void test1() {

    }

    public void test2() {

    }

    /**
     * Recounts the items whose ii_col_int_2 equals this category's c_id.
     */
    public void updateCategoryItemCount(int categoryId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("UPDATE category SET c_i_count = (SELECT COUNT(*)  FROM items_info " +
                "WHERE  ii_col_int_2 = c_id) WHERE c_id=" + categoryId);
    }
}
