/*
 * Drives MainActivity's action mode on the added words through Robolectric, with each test's
 * results read back from the database, the started intents or the speech shadow. setUp resets the
 * DatabaseHelper singleton, makes AsyncTask work run inline and inserts three words through the
 * `db` field, which the tests and bookmarkTitles later query. Each test builds the activity and
 * calls selectAndClick, which long-presses row 0, ticks row 2's checkbox and fires one menu item.
 * The test then completes the dialog that the item opens. The listen test closes the activity
 * before it starts the SpeechService from the intent the activity left behind.
 */
package com.bravolor.mainmodel.screen.addedwords;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.screen.bookmark.Bookmark;
import com.bravolor.mainmodel.services.SpeechService;
import com.bravolor.model.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The action mode's bookmark, export and listen items on added words (word0..word2 added to the
 * shipped sample database), with word0 and word2 selected.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectedWordsJobsTest {
    private Context context;
    private DatabaseHelper db;

    @Before
    public void setUp() {
        // the database copy and the page's first load run on the calling thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Reset before newInstance so this test does not start with a helper that an earlier test
        // left in the static field.
        DatabaseHelper.mDatabaseHelper = null;
        context = RuntimeEnvironment.getApplication();
        db = DatabaseHelper.newInstance(context, null);
        for (int i = 0; i < 3; i++) {
            DictItem item = new DictItem();
            item.title = "word" + i;
            // For i = 0 this gives "[m1][trn]meaning 0[/trn][/m]"; the export test later looks
            // only for the plain "meaning 0" in the shared text.
            item.description = "[m1][trn]meaning " + i + "[/trn][/m]";
            // Fails here if an insert fails, rather than later at a confusing UI assertion.
            assertTrue(db.addItem(item));
        }
    }

    /** Selects word0 and word2 and clicks the action mode's item. */
    private static void selectAndClick(MainActivity activity, int itemId) {
        // Lets the page's first load bind its rows; findViewHolderForAdapterPosition gives null
        // for a row that is not laid out yet.
        shadowOf(getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // The long press starts the action mode with row 0 already chosen; in that mode a checkbox
        // click adds row 2.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        shadowOf(getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.checkbox).performClick();
        shadowOf(getMainLooper()).idle();
        // the overflow items are in the same menu as the delete button
        ActionMenuView actionMenu = (ActionMenuView) activity.findViewById(R.id.action_mode_delete).getParent();
        // Checked first so that a hidden item fails the test here instead of at a later assertion.
        assertTrue(actionMenu.getMenu().findItem(itemId).isVisible());
        actionMenu.getMenu().performIdentifierAction(itemId, 0);
        shadowOf(getMainLooper()).idle();
    }

    private List<String> bookmarkTitles(String bookmark) {
        List<String> titles = new ArrayList<>();
        for (DictItem item : db.getBookmarkItems(db.getBookmarkByTitle(bookmark).id))
            titles.add(item.title);
        // Sorted so the comparison with List.of("word0", "word2") does not depend on the order
        // getBookmarkItems returns.
        Collections.sort(titles);
        return titles;
    }

    @Test
    public void chosenWordsGoToANewBookmarkThenToAPickedOne() {
        Bookmark other = new Bookmark();
        other.title = "other";
        // the picked bookmark already holds word0
        db.addItemToBookmark(db.getItem("word0", false, false).id, (int) db.addBookmark(other));
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = c.get();
            selectAndClick(activity, R.id.action_mode_bookmark);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            shadowOf(getMainLooper()).idle();
            AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) ((ViewGroup) name.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("verbs");
            name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(getMainLooper()).idle();

            assertEquals(List.of("word0", "word2"), bookmarkTitles("verbs"));
            // A successful add closes the action mode, so the second round has to start a new
            // selection.
            assertFalse(activity.isEnabledActionMode());
            assertEquals(activity.getString(R.string.messages_successfully_added),
                    ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());

            selectAndClick(activity, R.id.action_mode_bookmark);
            AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
            ListView bookmarks = pick.getListView();
            // Two entries are expected, "verbs" from the first round and "other", and their order
            // is not assumed.
            assertEquals(2, bookmarks.getCount());
            int position = "other".equals(bookmarks.getItemAtPosition(0).toString()) ? 0 : 1;
            // Both rows are on screen from position 0, so the child index equals the adapter
            // position.
            bookmarks.performItemClick(bookmarks.getChildAt(position), position, 0);
            shadowOf(getMainLooper()).idle();
            // word0 was already in "other", yet the list still holds it once, so no duplicate row
            // was added.
            assertEquals(List.of("word0", "word2"), bookmarkTitles("other"));
        }
    }

    @Test
    public void exportSharesTheChosenWords() {
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = c.get();
            selectAndClick(activity, R.id.action_mode_export);
            ShadowDialog.getLatestDialog().findViewById(R.id.export_dialog_button_share_text).performClick();
            shadowOf(getMainLooper()).idle();

            // The started activity is a chooser, and the send intent is wrapped in its
            // EXTRA_INTENT.
            Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            String text = send.getStringExtra(Intent.EXTRA_TEXT);
            // Passing text as the message prints the shared text when the check fails; only word0
            // and word2 may appear.
            assertTrue(text, text.startsWith("word0\n") && text.contains("meaning 0") && text.contains("word2"));
            assertFalse(text, text.contains("word1"));
        }
    }

    @Test
    public void listenHandsTheChosenTitlesToTheSpeechEngine() {
        // Without this, the shadow reports English as unavailable to the speech engine.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = c.get();
            selectAndClick(activity, R.id.action_mode_tts);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(getMainLooper()).idle();
        }

        // Read from the application after the activity is closed, since the service start went
        // through the app context.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SpeechService.class.getName(), intent.getComponent().getClassName());
        // startCommand(0, 1) runs onStartCommand with the intent the activity sent, with no flags
        // and start id 1.
        SpeechService service = Robolectric.buildService(SpeechService.class, intent).create().startCommand(0, 1).get();
        // the engine speaks once it has started
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The chosen titles reach the engine as one text, joined by a newline in list order.
        assertEquals("word0\nword2", shadowOf(tts).getLastSpokenText());
        // Shows the service went to the foreground with the notification id it uses.
        assertEquals(101, shadowOf(service).getLastForegroundNotificationId());
    }
}
