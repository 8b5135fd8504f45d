/*
 * These tests check DatabaseHelper through the same entry point the screens use. Before any query
 * runs, open() runs the paused copy task and then idles the main looper. One test checks a first
 * install. Another writes an older database by hand from the same asset at version 1 and checks
 * that the upgrade keeps the user's favourite, note and added word while bringing back a
 * dictionary row. The last test imports a JSON backup through a stream.
 */
package com.bravolor.mainmodel.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.bravolor.mainmodel.screen.note.NoteItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The dictionary database as the screens use it: DatabaseHelper.newInstance(context, null), then
 * its queries. The helper copies the shipped asset in an AsyncTask; the tests run that task and
 * its main-thread end before reading.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    /**
     * Queues AsyncTask background work until runAll, so each test decides when the copy happens.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Each test is a fresh install: drop the shared helper an earlier test left.
        DatabaseHelper.mDatabaseHelper = null;
    }

    /**
     * Until both the background copy and its main-thread end have run, the helper's file may not
     * exist yet; every test therefore reads through this method.
     */
    private DatabaseHelper open() {
        DatabaseHelper db = DatabaseHelper.newInstance(context, null);
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        return db;
    }

    @Test
    public void firstStartCopiesTheShippedDatabaseWhereAWordIsFoundByTitleThenById() {
        DatabaseHelper db = open();

        // Checks that the copy landed at the application's own database path under
        // DEFAULT_DB_NAME.
        assertTrue(context.getDatabasePath(DatabaseHelper.DEFAULT_DB_NAME).exists());
        // The copied database takes its version from the database_version integer resource.
        assertEquals(context.getResources().getInteger(com.bravolor.model.R.integer.database_version),
                db.getReadableDatabase().getVersion());
        // The shipped sample asset holds 7 dictionary words.
        assertEquals(7, db.getItemsCount());

        DictItem found = db.getItem("cat", false, false);
        // Looking the word up by title and then by that id checks that both lookups reach the same
        // row.
        DictItem item = db.getItem(found.id, false, false);

        assertEquals("cat", item.title);
        // getBody renders the stored markup as HTML, with the title in bold followed by the
        // meaning.
        String html = item.getBody(context);
        assertTrue(html, html.contains("<b>cat</b>"));
        assertTrue(html, html.contains("a small animal with soft fur"));
    }

    @Test
    public void newDatabaseVersionKeepsTheUsersRows() throws Exception {
        // An older install: the previous dictionary (without "water") at version 1, with a
        // favourite, a note and an added word of the user's.
        File file = context.getDatabasePath(DatabaseHelper.DEFAULT_DB_NAME);
        // The databases directory may not exist yet on a fresh install, so it is created before
        // the raw copy.
        file.getParentFile().mkdirs();
        // The asset is copied directly rather than through the helper, so no helper runs on it and
        // its version can be lowered below.
        try (InputStream in = context.getAssets().open("database.db"); FileOutputStream out = new FileOutputStream(file)) {
            in.transferTo(out);
        }
        SQLiteDatabase old = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Removing "water" lets the test tell whether the upgrade brings the new dictionary rows
        // back.
        old.delete("items_info", "ii_i_title = ?", new String[]{"water"});
        old.execSQL("INSERT INTO favorite (f_i_id) VALUES (3)");
        old.execSQL("INSERT INTO note (n_i_id, n_note) VALUES (2, 'my note')");
        ContentValues added = new ContentValues();
        added.put("iu_i_id", 8);
        added.put("iu_title", "kite");
        added.put("iu_s_title", "ǂk i t e ǂ");
        added.put("iu_lang", 0);
        // The body is stored as bytes, matching the column's use elsewhere as a BLOB that is cast
        // to text when read.
        added.put("iu_body", "[m1]a toy that flies[/m]".getBytes());
        old.insert("items_from_user", null, added);
        old.setVersion(1);
        old.close();

        DatabaseHelper db = open();

        assertEquals(2, db.getReadableDatabase().getVersion());
        // "water" being found again shows that the dictionary part came from the new asset.
        assertNotNull(db.getItem("water", false, false));
        // Item 3 is still marked as a favourite, so user tables survived the upgrade.
        assertEquals(1, db.getItem(3, false, false).favorite);
        NoteItem note = db.getItemNote(2);
        assertEquals("my note", note.getNote());
        // The single row in items_from_user comes back once as the user's added word.
        List<DictItem> addedWords = db.getAddedItems(0, 50);
        assertEquals(1, addedWords.size());
        assertEquals("kite", addedWords.get(0).title);
    }

    @Test
    public void anOlderBackupsItemsBringTheirNotesBack() throws Exception {
        DatabaseHelper db = open();
        // A backup in the older shape has only an items array; the note text and position sit
        // inside each item instead of in a separate note list.
        String backup = "{\"items\":[{\"title\":\"cat\",\"note\":true,\"noteText\":\"mine\",\"notePosition\":3}]}";

        // The null second argument passes no progress callback; true means the import completed.
        assertTrue(db.importDataStreaming(new ByteArrayInputStream(backup.getBytes(StandardCharsets.UTF_8)), null, context));

        // The note is attached by looking up the title, so it lands on cat's id in this database.
        assertEquals("mine", db.getItemNote(db.getItem("cat", false, false).id).getNote());
    }
}
