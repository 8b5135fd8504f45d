/*
 * These tests drive PageBackup through the UI: Settings' backup row opens PageBackup, and the
 * page's rows live in a child PageBackupPreference. File backup and restore answer
 * ACTION_CREATE_DOCUMENT and ACTION_OPEN_DOCUMENT with a file in the cache. Cloud work goes
 * through the app's sign-in dialog and writes under a temporary folder named by the
 * firebase.local.dir property. settle() alternates the main looper and the paused executor until
 * no background work is left. rows() takes a sorted text snapshot of every user table, which
 * restores must reproduce exactly. Backups are gzip-compressed JSON on a single line.
 */
package com.bravolor.mainmodel.pages;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragment;
import androidx.preference.SwitchPreferenceCompat;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.SettingActivity;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.screen.bookmark.Bookmark;
import com.bravolor.mainmodel.screen.note.NoteItem;
import com.bravolor.model.R;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Back up and restore, to a file and in the cloud: Settings' backup row opens PageBackup, whose rows
 * are clicked; the file picker is answered with a file in the app's cache; the cloud is the Storage
 * stand-in's folder, signed in through the app's own sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PageBackupTest {
    /**
     * A new folder for each test, deleted afterwards; setUp passes its root to the
     * firebase.local.dir property, so cloud files land here.
     */
    @Rule
    public final TemporaryFolder cloud = new TemporaryFolder();
    private final PausedExecutorService background = new PausedExecutorService();
    private ActivityController<SettingActivity> controller;
    private SettingActivity activity;
    private DatabaseHelper db;
    /**
     * Re-fetched after sign-in, because the page is opened again for the account and the old
     * fragment no longer shows it.
     */
    private PageBackup.PageBackupPreference page;
    private File file;

    @Before
    public void setUp() {
        // The property is set before the activity and any cloud call exist, so storage writes go
        // under the temporary folder.
        System.setProperty("firebase.local.dir", cloud.getRoot().getPath());
        ShadowPausedAsyncTask.overrideExecutor(background);
        DatabaseHelper.mDatabaseHelper = null;
        db = DatabaseHelper.newInstance(RuntimeEnvironment.getApplication(), null);
        // Running the asset copy first makes the rows added below land in the copied database.
        settle();

        // The user's lists: an added word, a favourite, history, a note, a bookmark with a word.
        DictItem word = new DictItem();
        word.title = "kite";
        word.description = "[m1]a toy that flies[/m]";
        // addItem fills in word.id, which the bookmark uses below.
        assertTrue(db.addItem(word));
        // Creation times are fixed because rows() compares them, so a restore has to carry them
        // over unchanged.
        db.addFavorite(3, 1700000000);
        // Two history rows for item 2; the backup groups them under one entry with a two-element
        // history array.
        db.addHistory(2, 1700000100);
        db.addHistory(2, 1700000200);
        NoteItem note = new NoteItem();
        note.setItemId(1);
        note.setNote("my note");
        note.setPosition(4);
        note.setCreatedDate(1700000300);
        note.setUpdateDate(1700000400);
        assertTrue(db.addNote(note));
        Bookmark bookmark = new Bookmark();
        bookmark.title = "animals";
        bookmark.color = 0xFF3F51B5;
        // addBookmark returns the new row id as a long.
        int bookmarkId = (int) db.addBookmark(bookmark);
        // The bookmark holds one dictionary word and the added word, which gives the 2 bookmark
        // items checked in the backup, metadata and summary.
        db.addItemToBookmark(3, bookmarkId);
        db.addItemToBookmark(word.id, bookmarkId);

        // The page as the user opens it: Settings' backup row.
        controller = Robolectric.buildActivity(SettingActivity.class).setup();
        activity = controller.get();
        settle();
        // Opening the page also raises the offer to sign in; tests either take it with signIn() or
        // dismiss it.
        page = openPage();
        file = new File(activity.getCacheDir(), "my.backup");
    }

    @After
    public void tearDown() {
        controller.close();
        // Signing out makes the next test start signed out, and clearing the property stops the
        // folder path from leaking into other tests.
        FirebaseAuth.getInstance().signOut();
        System.clearProperty("firebase.local.dir");
    }

    /** Settings' backup row: the page, and over it the offer to sign in. */
    private PageBackup.PageBackupPreference openPage() {
        // The settings screen is a framework PreferenceFragment, so it is found through
        // getFragmentManager rather than the support manager.
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.setting_container);
        settings.findPreference(activity.getString(R.string.key_backup)).performClick();
        settle();
        return findPage();
    }

    private PageBackup.PageBackupPreference findPage() {
        PageBackup pageBackup = (PageBackup) activity.getSupportFragmentManager().findFragmentByTag("page_backup");
        // The preference rows live in PageBackup's child fragment manager, inside
        // backup_frame_layout.
        return (PageBackup.PageBackupPreference) pageBackup.getChildFragmentManager().findFragmentById(R.id.backup_frame_layout);
    }

    /** Takes the offer to sign in, gives an e-mail and a name; the page opens again for that account. */
    private PageBackup.PageBackupPreference signIn() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The positive button leads to the sign-in form, which fillSignIn completes.
        return fillSignIn();
    }

    private PageBackup.PageBackupPreference fillSignIn() {
        // The latest dialog is the sign-in form with e-mail and name fields.
        AlertDialog signIn = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) signIn.findViewById(R.id.sign_in_email)).setText("ann@example.com");
        ((EditText) signIn.findViewById(R.id.sign_in_name)).setText("Ann");
        signIn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // settle lets the sign-in and the page's reopening finish; findPage then returns the new
        // fragment.
        settle();
        return findPage();
    }

    /** The signed-in user's backup of this app, in the Storage stand-in's folder. */
    private File cloudBackup() {
        // The path is storage/default/<uid>/apps/<package>/data.backup; getCurrentUser() is null
        // when signed out, so this must only be called after signIn().
        return new File(cloud.getRoot(), "storage/default/" + FirebaseAuth.getInstance().getCurrentUser().getUid()
                + "/apps/" + activity.getPackageName() + "/data.backup");
    }

    /**
     * Removes every user row so a restore has everything to bring back; only one word was added,
     * so the first added item is the only one.
     */
    private void clearLists() {
        db.clearFavorities();
        db.clearHistory();
        db.clearNotes();
        db.clearBookmarks();
        db.removeAddedItem(db.getAddedItems(0, 50).get(0).id);
        assertEquals(0, rows().size());
    }

    @Test
    public void backupWritesTheListsToThePickedFile() throws Exception {
        runRow("backup", Intent.ACTION_CREATE_DOCUMENT);

        JSONObject backup;
        // The file is gzip-compressed with the whole JSON on one line, so one readLine reads all
        // of it.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file))))) {
            backup = new JSONObject(reader.readLine());
        }
        // The name field holds the application's package name.
        assertEquals(activity.getPackageName(), backup.getString("name"));
        assertEquals("kite", backup.getJSONArray("add").getJSONObject(0).getString("title"));
        assertEquals("cat", backup.getJSONArray("favorite").getJSONObject(0).getString("title"));
        // Both history rows of item 2 appear inside one entry.
        assertEquals(2, backup.getJSONArray("history").getJSONObject(0).getJSONArray("history").length());
        assertEquals("my note", backup.getJSONArray("note").getJSONObject(0).getString("note"));
        assertEquals(2, backup.getJSONArray("bookmark").getJSONObject(0).getJSONArray("items").length());
        // The snackbar is attached above the page's own view, so it is looked up from the root
        // view.
        TextView snackbar = page.requireView().getRootView().findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.preference_backup_successful), snackbar.getText().toString());
    }

    @Test
    public void restoreBringsEveryRowBackAndRestarts() {
        // Snapshot taken before the backup, to compare with after the restore.
        List<String> before = rows();
        runRow("backup", Intent.ACTION_CREATE_DOCUMENT);
        clearLists();

        runRow("restore", Intent.ACTION_OPEN_DOCUMENT);

        // The sorted lists match only if every row, including its dates, positions and colour,
        // came back.
        assertEquals(before, rows());
        // Clears the queue, so the next started activity can only be the restart triggered by the
        // dialog.
        shadowOf(activity).clearNextStartedActivities();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // a new task in place of the old one: CLEAR_TASK alone is ignored
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Test
    public void cloudBackupFromTheLauncherLandsInTheStorageFolder() throws Exception {
        // The run starts from the launcher: the drawer's settings item starts SettingActivity, and
        // that intent is passed on to build it.
        try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup()) {
            NavigationView navView = main.get().findViewById(R.id.nav_view);
            navView.getMenu().performIdentifierAction(R.id.nav_settings, 0);
            Intent started = shadowOf(main.get()).getNextStartedActivity();
            try (ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class, started).setup()) {
                activity = c.get();
                settle();
                openPage();
                page = signIn();
                // After sign-in the account row shows the entered name as its title and the e-mail
                // as its summary.
                assertEquals("Ann", page.findPreference("account_info").getTitle().toString());
                assertEquals("ann@example.com", page.findPreference("account_info").getSummary().toString());

                page.findPreference("backup_to_cloud").performClick();
                settle();
            }
        }

        JSONObject backup;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(cloudBackup()))))) {
            backup = new JSONObject(reader.readLine());
        }
        assertEquals(activity.getPackageName(), backup.getString("name"));
        assertEquals("cat", backup.getJSONArray("favorite").getJSONObject(0).getString("title"));
        // The upload also writes a sidecar file ending in .metadata.json, with the row counts
        // stored as strings.
        JSONObject metadata = new JSONObject(new String(Files.readAllBytes(new File(cloudBackup().getPath() + ".metadata.json").toPath())));
        // With 1 favourite, 2 bookmark items and 1 added word, the counts read "1", "2" and "1".
        assertEquals("1", metadata.getString("favorite"));
        assertEquals("2", metadata.getString("bookmarkitem"));
        assertEquals("1", metadata.getString("added"));
    }

    @Test
    public void signedOutTheCloudBackupFailsAndTheAccountRowSignsIn() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The sign-in offer was declined, so the cloud backup runs while signed out.
        page.findPreference("backup_to_cloud").performClick();
        settle();
        // On failure, no progress dialog fragment is left behind.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("progress_dialog_fragment"));
        TextView snackbar = page.requireView().getRootView().findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.preference_backup_fail), snackbar.getText().toString());

        // While signed out, the account row opens the sign-in form directly.
        page.findPreference("account_info").performClick();
        settle();
        assertEquals("Ann", fillSignIn().findPreference("account_info").getTitle().toString());
    }

    @Test
    public void cloudRestoreBringsEveryRowBack() {
        page = signIn();
        List<String> before = rows();
        page.findPreference("backup_to_cloud").performClick();
        settle();
        clearLists();

        page.findPreference("restore_from_cloud").performClick();
        settle();

        // A cloud restore brings back the same sorted rows as the file restore does.
        assertEquals(before, rows());
        // After the restore, a dialog asks for the application to be restarted.
        assertEquals(activity.getString(R.string.the_application_should_be_restarted_after_the_restore),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void cloudSummaryShowsTheCountsOfTheBackup() {
        page = signIn();
        page.findPreference("backup_to_cloud").performClick();
        settle();

        // The category summary lists each count after its label, and each line ends with a
        // newline.
        String summary = page.findPreference("online_backup_category").getSummary().toString();
        assertTrue(summary, summary.contains(activity.getString(R.string.preference_backup_favorities) + ": 1\n"));
        assertTrue(summary, summary.contains(activity.getString(R.string.preference_backup_history_list) + ": 2\n"));
        assertTrue(summary, summary.contains(activity.getString(R.string.preference_backup_notes) + ": 1\n"));
        assertTrue(summary, summary.contains(activity.getString(R.string.bookmark_item) + ": 2\n"));
        assertTrue(summary, summary.contains(activity.getString(R.string.added_words) + ": 1\n"));
    }

    @Test
    public void automaticBackupRunsOnItsScheduleAndIsArmedAgainAfterBoot() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        page = signIn();
        SwitchPreferenceCompat auto = page.findPreference("online_auto_backup");
        // The first click turns the automatic backup on and schedules an alarm, the second turns
        // it off and cancels it, and the third turns it back on.
        auto.performClick();
        assertNotNull(alarms.peekNextScheduledAlarm());
        auto.performClick();
        assertNull(alarms.peekNextScheduledAlarm());
        auto.performClick();

        // a reboot drops the alarm; the receiver arms it again
        ((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).cancel(alarms.peekNextScheduledAlarm().operation);
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
        // it goes off later, with no page open
        PageBackup.activity = null;
        // getNextScheduledAlarm removes the alarm that the boot receiver set, and send delivers it
        // as if it had gone off.
        alarms.getNextScheduledAlarm().operation.send();
        settle();

        // The backup file exists only if the alarm-driven backup reached the cloud folder.
        assertTrue(cloudBackup().isFile());
    }

    /** Clicks the row, answers the file picker it opens with the file, and lets the work finish. */
    private void runRow(String key, String pickerAction) {
        // Clicking the row starts the file picker for a result.
        page.findPreference(key).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Backup must ask for ACTION_CREATE_DOCUMENT and restore for ACTION_OPEN_DOCUMENT.
        assertEquals(pickerAction, picker.intent.getAction());
        // The picker's answer is RESULT_OK with a file URI pointing at the cache file, delivered
        // back to the activity.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        settle();
    }

    private void settle() {
        // Each background task can post main-thread work that queues more tasks, so the loop
        // repeats while runAll still ran something; the last idle runs whatever the final task
        // posted.
        do {
            shadowOf(getMainLooper()).idle();
        } while (background.runAll() > 0);
        shadowOf(getMainLooper()).idle();
    }

    /** The user's rows, by word title, as text. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // One query per user table, joined to item titles so rows are compared by word rather than
        // by id; the added word's body is cast to text so it compares as a string.
        String[] queries = {
                "SELECT 'added', ii_i_title, CAST(i_body AS TEXT) FROM items_info JOIN items ON i_id = ii_i_id WHERE ii_added = 1",
                "SELECT 'favorite', ii_i_title, f_created_date FROM favorite JOIN items_info ON ii_i_id = f_i_id",
                "SELECT 'history', ii_i_title, hi_created_date FROM history JOIN items_info ON ii_i_id = hi_i_id",
                "SELECT 'note', ii_i_title, n_note, n_position, n_created_date, n_updated_date FROM note JOIN items_info ON ii_i_id = n_i_id",
                "SELECT 'bookmark', b_title, b_color, b_created_date FROM bookmarks",
                "SELECT 'bookmark item', b_title, ii_i_title FROM bookmark_items JOIN bookmarks ON b_id = bi_b_id JOIN items_info ON ii_i_id = bi_i_id"};
        for (String query : queries) {
            try (Cursor cursor = db.getReadableDatabase().rawQuery(query, null)) {
                while (cursor.moveToNext()) {
                    StringBuilder row = new StringBuilder();
                    // Each row becomes its columns joined by spaces, so a whole row is compared as
                    // one string.
                    for (int i = 0; i < cursor.getColumnCount(); i++) row.append(cursor.getString(i)).append(' ');
                    rows.add(row.toString());
                }
            }
        }
        // Sorting makes the comparison independent of insertion order and of the ids a restore
        // assigns.
        rows.sort(null);
        return rows;
    }
}
