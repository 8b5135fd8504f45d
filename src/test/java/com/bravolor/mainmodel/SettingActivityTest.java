/*
 * Drives the settings screen through Robolectric the way a user would. AsyncTasks are held in a
 * paused executor, and the idle helper drains the main looper, then the background tasks, then the
 * main looper again. Each test opens the screen, works one row, and checks the stored
 * configuration, the shared preferences, a dialog, a started intent, or the database. Several
 * tests keep a paused MainActivity alive and then resume it, to check what it picks up. tearDown
 * resets the language, colour and default locale held for the whole process, so the next test
 * starts clean.
 */
package com.bravolor.mainmodel;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.bravolor.mainmodel.dialogs.TabVisibilityManager;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.LanguageManager;
import com.bravolor.mainmodel.screen.bookmark.Bookmark;
import com.bravolor.mainmodel.screen.note.NoteItem;
import com.bravolor.model.R;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Locale;

/**
 * The settings screen: opened from the main screen's drawer, then each row as the user works it
 * (a list's pick is what its dialog does: the change listener, then the value).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * Background tasks wait here until runAll, so each test chooses when they run relative to the
     * main thread.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(background);
        DatabaseHelper.mDatabaseHelper = null;
    }

    /**
     * Without these resets, a language or colour chosen in one test would carry into the next
     * test, which runs in the same process.
     */
    @After
    public void tearDown() {
        // the chosen language and colour are kept for the process; the next test starts as a fresh one
        LanguageManager.currentLanguage = null;
        // -1 is the value this test uses to mark that no colour has been kept yet.
        Configuration.lastPrimaryColor = -1;
        Locale.setDefault(Locale.US);
    }

    /** Main thread, then the AsyncTasks it started, then their ends on the main thread. */
    private void idle() {
        // The order matters: the main thread starts the tasks, runAll runs them, and the last idle
        // delivers their results posted back to the main thread.
        shadowOf(getMainLooper()).idle();
        background.runAll();
        shadowOf(getMainLooper()).idle();
    }

    private ActivityController<SettingActivity> openSettings() {
        ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class).setup();
        idle();
        return c;
    }

    /**
     * The preference type is inferred from the caller's variable, so a wrong type shows up as a
     * ClassCastException where the result is used.
     */
    private static <T extends Preference> T row(SettingActivity a, String key) {
        return a.settingFragment.findPreference(key);
    }

    /**
     * This matches what a list dialog does: the value is stored only if the change listener
     * accepts it.
     */
    private static void choose(ListPreference list, String value) {
        if (list.callChangeListener(value))
            list.setValue(value);
    }

    /**
     * Resolves the theme's isLightTheme attribute; any non-zero data counts as light.
     */
    private static boolean isLightTheme(android.app.Activity a) {
        TypedValue value = new TypedValue();
        a.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, value, true);
        return value.data != 0;
    }

    @Test
    public void drawerOpensSettingsAndUpGoesBack() {
        try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup()) {
            NavigationView navView = main.get().findViewById(R.id.nav_view);
            // Runs the drawer item's selection handling without opening the drawer.
            navView.getMenu().performIdentifierAction(R.id.nav_settings, 0);
            Intent started = shadowOf(main.get()).getNextStartedActivity();
            assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());

            // Builds the settings screen from the intent MainActivity actually started, so any
            // extras it carried are used.
            try (ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class, started).setup()) {
                idle();
                SettingActivity a = c.get();
                assertTrue(row(a, a.getString(R.string.key_startup_page)).isShown());
                // The toolbar's up arrow arrives as android.R.id.home and must finish the
                // activity.
                shadowOf(a).clickMenuItem(android.R.id.home);
                assertTrue(a.isFinishing());
            }
        }
    }

    @Test
    public void startupPageIsStoredForTheNextLaunch() {
        // The start page is set to 18 first, so reading 1 afterwards proves the choice was saved.
        Configuration.setDefaultStartPage(app, 18);
        try (ActivityController<SettingActivity> c = openSettings()) {
            ListPreference startup = row(c.get(), app.getString(R.string.key_startup_page));
            choose(startup, "1");
            assertEquals(1, Configuration.getDefaultStartPage(app));
        }
    }

    @Test
    public void chosenLanguageShowsOnSettingsAtOnceAndOnTheMainScreenWhenItComesBack() {
        try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup()) {
            // Pausing and stopping MainActivity reproduces it being covered by settings; it is
            // resumed later to check what it picks up on return.
            main.pause().stop();
            try (ActivityController<SettingActivity> c = openSettings()) {
                choose(row(c.get(), app.getString(R.string.key_language)), "ru");
                idle();
                // The title is already in Russian after one idle, so settings applies the new
                // locale without being reopened.
                assertEquals("Язык", row(c.get(), app.getString(R.string.key_language)).getTitle().toString());
            }
            // Coming back must show MainActivity's own strings in the chosen language.
            main.restart().start().resume();
            idle();
            assertEquals("Настройки", main.get().getString(R.string.nav_settings_title));
        }
    }

    @Test
    public void nightModeSwitchesTheThemeOfSettingsAtOnceAndOfTheMainScreenWhenItComesBack() {
        try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup()) {
            assertTrue(isLightTheme(main.get()));
            main.pause().stop();
            try (ActivityController<SettingActivity> c = openSettings()) {
                // Clicking the switch row toggles night mode, which turns the settings theme dark
                // after one idle.
                row(c.get(), app.getString(R.string.key_night_mode)).performClick();
                idle();
                assertFalse(isLightTheme(c.get()));
            }
            main.restart().start().resume();
            idle();
            assertFalse(isLightTheme(main.get()));
        }
    }

    @Test
    public void primaryColourRecoloursTheToolbarAndFlagsTheMainScreen() {
        try (ActivityController<SettingActivity> c = openSettings()) {
            // The value is a colour string; the check below expects it parsed to the ARGB int
            // 0xFF009688.
            choose(row(c.get(), "key_primary_color"), "#FF009688");
            assertEquals(0xFF009688, Configuration.getPrimaryColor(app));
            assertEquals(0xFF009688, ((ColorDrawable) c.get().findViewById(R.id.toolbar).getBackground()).getColor());
            // Settings cannot recolour MainActivity directly, so it sets a flag for MainActivity
            // to rebuild itself.
            assertTrue(Configuration.isActivityRecreate(app));
        }
    }

    @Test
    public void quickSearchTurnsTheSearchEntryOnAtTheNextStart() {
        try (ActivityController<SettingActivity> c = openSettings()) {
            row(c.get(), app.getString(R.string.key_quick_search)).performClick();
            assertTrue(Configuration.isActivityRecreate(app));
        }
        try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup()) {
            // The searching alias is a separate manifest component; turning quick search on must
            // enable it once MainActivity starts.
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                    .getComponentEnabledSetting(new ComponentName(app, "com.bravolor.mainmodel.searching")));
        }
    }

    @Test
    public void tabOrganizerOpensAndItsChoiceFlagsTheMainScreen() {
        try (ActivityController<SettingActivity> c = openSettings()) {
            row(c.get(), app.getString(R.string.key_tab_visibility)).performClick();
            idle();
            // The tab organizer is found by the tag it was shown with, and its positive button
            // confirms the choice.
            TabVisibilityManager organizer = (TabVisibilityManager) c.get().getSupportFragmentManager()
                    .findFragmentByTag("tab_visibility_fragment_manager");
            ((AlertDialog) organizer.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertTrue(Configuration.isActivityRecreate(app));
        }
    }

    @Test
    public void versionContactRateInfoDialogsAndExport() {
        try (ActivityController<SettingActivity> c = openSettings()) {
            SettingActivity a = c.get();
            assertEquals("Version 2.0.3.2(12)", row(a, a.getString(R.string.key_version)).getSummary().toString());

            row(a, a.getString(R.string.key_contact)).performClick();
            // The contact row starts a chooser, so the mail intent is read from the chooser's
            // EXTRA_INTENT.
            Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("mailto:" + Configuration.getDeveloperContactEmail(a), mail.getDataString());

            row(a, a.getString(R.string.key_rate)).performClick();
            assertEquals("market://details?id=" + a.getPackageName(), shadowOf(a).getNextStartedActivity().getDataString());

            // Each of these three rows opens a dialog whose message begins with the app name.
            for (int key : new int[]{R.string.key_about, R.string.key_privacy_policy, R.string.key_credits}) {
                row(a, a.getString(key)).performClick();
                idle();
                TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
                assertTrue(message.getText().toString().startsWith(a.getString(R.string.app_name)));
                // Dismissing the dialog makes sure the next getLatestDialog returns the dialog
                // opened by the next row.
                ShadowDialog.getLatestDialog().dismiss();
            }

            row(a, "key_export").performClick();
            idle();
            assertNotNull(a.getSupportFragmentManager().findFragmentByTag("export_dialog"));
        }
    }

    // ---- the five clear rows: confirm, then the table is empty, the change flagged and told ----

    private DatabaseHelper sampleDatabase() {
        // The idle lets the helper's setup tasks, held in the paused executor, finish before the
        // helper is used.
        DatabaseHelper db = DatabaseHelper.newInstance(app, null);
        idle();
        return db;
    }

    /**
     * Shared by the five clear tests: the table must hold rows first, then confirming empties it,
     * sets updateKey to true in the default shared preferences, and shows the given message in a
     * snackbar.
     */
    private void clears(int rowKey, String table, String updateKey, int message) {
        DatabaseHelper db = sampleDatabase();
        // Checking that the table is not empty first means that a zero count afterwards shows the
        // clear actually removed rows.
        assertTrue(DatabaseUtils.queryNumEntries(db.getReadableDatabase(), table) > 0);
        try (ActivityController<SettingActivity> c = openSettings()) {
            row(c.get(), app.getString(rowKey)).performClick();
            idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(0, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), table));
            assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(updateKey, false));
            TextView snackbar = c.get().findViewById(com.google.android.material.R.id.snackbar_text);
            assertEquals(app.getString(message), snackbar.getText().toString());
        }
    }

    @Test
    public void clearFavorites() {
        // Two rows are added, so the table is not empty before it is cleared.
        sampleDatabase().addFavorite(1, 0);
        sampleDatabase().addFavorite(2, 0);
        clears(R.string.key_favorite_list_clear, "favorite", "key_up_fav",
                R.string.preference_text_clear_favorite_alert_result_success);
    }

    @Test
    public void clearHistory() {
        sampleDatabase().addHistory(1, 0);
        sampleDatabase().addHistory(2, 0);
        clears(R.string.key_history_clear, "history", "key_up_his",
                R.string.preference_text_clear_history_alert_result_success);
    }

    @Test
    public void clearNotes() {
        NoteItem note = new NoteItem();
        note.setItemId(1);
        note.setNote("my note");
        sampleDatabase().addNote(note);
        clears(R.string.key_note_clear, "note", "key_up_note",
                R.string.preference_text_clear_note_alert_result_success);
    }

    @Test
    public void clearBookmarksAndTheirWords() {
        Bookmark bookmark = new Bookmark();
        bookmark.title = "animals";
        // The new bookmark's row id comes back as a long and is narrowed so the word can be put in
        // it.
        int id = (int) sampleDatabase().addBookmark(bookmark);
        sampleDatabase().addItemToBookmark(3, id);
        clears(R.string.key_bookmarks_clear, "bookmarks", "key_up_book",
                R.string.preference_text_clear_bookmark_alert_result_success);
        // Clearing the bookmarks also removes the words that were stored in them.
        assertEquals(0, DatabaseUtils.queryNumEntries(sampleDatabase().getReadableDatabase(), "bookmark_items"));
    }

    @Test
    public void clearBookmarkedWords() {
        Bookmark bookmark = new Bookmark();
        bookmark.title = "animals";
        int id = (int) sampleDatabase().addBookmark(bookmark);
        sampleDatabase().addItemToBookmark(3, id);
        clears(R.string.key_bookmark_items_clear, "bookmark_items", "key_up_book_itm",
                R.string.preference_text_clear_bookmark_item_alert_result_success);
        // Clearing only the bookmarked words leaves the bookmark itself in place.
        assertEquals(1, DatabaseUtils.queryNumEntries(sampleDatabase().getReadableDatabase(), "bookmarks"));
    }
}
