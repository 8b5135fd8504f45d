/*
 * Sends plain text to MainActivity's two manifest aliases, as other apps do, and checks where it
 * lands. send builds the intent for an alias and launches the activity. bulkList waits for the
 * bulk search's worker thread to fill the list. row, title and found read one list row back. A
 * word is counted as found when its found icon and found layout show and its add button is gone.
 * setUp runs AsyncTasks inline and clears the database helper, so every test starts from the
 * sample words only.
 */
package com.bravolor.mainmodel.dialogs;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.screen.addedwords.PageAddedWords;
import com.bravolor.model.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Text other apps send to MainActivity's two aliases, on the shipped sample words (apple, book,
 * cat, house, read, tree, water): added as a word, or searched; several lines list in the bulk
 * search, where missing words are added.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalTextTest {
    private static final String ADDING = "com.bravolor.mainmodel.adding";
    private static final String SEARCHING = "com.bravolor.mainmodel.searching";

    @Before
    public void setUp() {
        // the database copy and the added words page's load run on the calling thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DatabaseHelper.mDatabaseHelper = null;
    }

    /** Starts MainActivity as another app reaches it through the alias. */
    private static ActivityController<MainActivity> send(String alias, String action, String extra, String text) {
        // The component is the alias's name and not MainActivity itself, so the activity sees the
        // intent exactly as an outside app sends it.
        Intent intent = new Intent(action)
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), alias))
                .setType("text/plain")
                .putExtra(extra, text);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(getMainLooper()).idle();
        return c;
    }

    /** The bulk search's list, once the words have been looked up on its worker thread (up to 30 s). */
    private static RecyclerView bulkList(MainActivity activity) throws InterruptedException {
        // The bulk search is shown as a fragment in the dialog frame, not in the page container.
        Fragment dialog = activity.getSupportFragmentManager().findFragmentById(R.id.dialog_frame_layout);
        assertTrue(dialog instanceof BulkSearchManager);
        RecyclerView list = dialog.requireView().findViewById(R.id.recycler_view);
        // Polls every 10 ms, up to 3000 times (30 s), idling the main looper each time so the
        // adapter set from the worker thread can arrive. It stops as soon as an adapter exists.
        for (int i = 0; i < 3000 && list.getAdapter() == null; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        shadowOf(getMainLooper()).idle();
        return list;
    }

    private static View row(RecyclerView list, int position) {
        shadowOf(getMainLooper()).idle();
        // findViewHolderForAdapterPosition returns null for a row that has not been laid out;
        // idling first lets layout happen.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    private static boolean found(View row) {
        return row.findViewById(R.id.found_icon).getVisibility() == View.VISIBLE
                && row.findViewById(R.id.found_layout).getVisibility() == View.VISIBLE
                && row.findViewById(R.id.add_button).getVisibility() == View.GONE;
    }

    @Test
    public void eachLineSentToTheAddingAliasLandsInTheAddedWordsPageAndAKnownWordOpensInstead() {
        // Leading spaces and blank lines are dropped, so this text yields exactly the two words
        // lantern and river, in that order.
        try (ActivityController<MainActivity> c = send(ADDING, Intent.ACTION_PROCESS_TEXT, Intent.EXTRA_PROCESS_TEXT, " lantern\n\nriver\n")) {
            Fragment page = c.get().getSupportFragmentManager().findFragmentById(R.id.page_container);
            assertTrue(page instanceof PageAddedWords);
            RecyclerView list = page.requireView().findViewById(R.id.recycler_view);
            assertEquals(2, list.getAdapter().getItemCount());
            assertEquals("lantern", title(row(list, 0)));
            assertEquals("river", title(row(list, 1)));
        }
        // an added word and a sample word are not stored again: the article opens
        try (ActivityController<MainActivity> c = send(ADDING, Intent.ACTION_SEND, Intent.EXTRA_TEXT, "river\napple")) {
            MainActivity activity = c.get();
            // The count stays at 2: river is already an added word and apple is a sample word, so
            // neither is stored again.
            assertEquals(2, DatabaseHelper.newInstance(activity, null).getAddedItems(0, 50).size());
            // The article that opens is apple, the last line of the text.
            assertEquals("apple", ((TextView) activity.findViewById(R.id.description_title)).getText().toString());
        }
    }

    @Test
    public void oneWordSentToTheSearchingAliasOpensItsArticleOrTheBulkSearch() throws Exception {
        try (ActivityController<MainActivity> c = send(SEARCHING, Intent.ACTION_SEND, Intent.EXTRA_TEXT, "tree")) {
            MainActivity activity = c.get();
            assertTrue(activity.findViewById(R.id.description_layout).isShown());
            assertEquals("tree", ((TextView) activity.findViewById(R.id.description_title)).getText().toString());
        }
        // zebra is not a sample word, so it goes to the bulk search as a single missing row.
        try (ActivityController<MainActivity> c = send(SEARCHING, Intent.ACTION_SEND, Intent.EXTRA_TEXT, "zebra")) {
            RecyclerView list = bulkList(c.get());
            assertEquals(1, list.getAdapter().getItemCount());
            assertFalse(found(row(list, 0)));
        }
    }

    @Test
    public void severalLinesListInTheBulkSearchAndATapAddsAMissingWord() throws Exception {
        // Rows keep the order of the lines, so only the middle row, lantern, is missing.
        try (ActivityController<MainActivity> c = send(SEARCHING, Intent.ACTION_SEND, Intent.EXTRA_TEXT, "apple\nlantern\ntree")) {
            MainActivity activity = c.get();
            RecyclerView list = bulkList(activity);
            assertEquals(3, list.getAdapter().getItemCount());
            assertEquals("lantern", title(row(list, 1)));
            assertTrue(found(row(list, 0)));
            assertFalse(found(row(list, 1)));
            assertTrue(found(row(list, 2)));

            // A tap on a missing row adds the word, and that row turns found.
            row(list, 1).performClick();
            assertTrue(found(row(list, 1)));
            assertNotNull(DatabaseHelper.newInstance(activity, null).getItem("lantern", false, false));

            // a tap on a found word opens its article
            row(list, 1).performClick();
            assertEquals("lantern", ((TextView) activity.findViewById(R.id.description_title)).getText().toString());

            // The close button removes the bulk search fragment from the dialog frame.
            activity.findViewById(R.id.close_button).performClick();
            shadowOf(getMainLooper()).idle();
            assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.dialog_frame_layout));
        }
    }

    @Test
    public void addSelectedAddsTheCheckedMissingWords() throws Exception {
        try (ActivityController<MainActivity> c = send(SEARCHING, Intent.ACTION_SEND, Intent.EXTRA_TEXT, "lantern\napple\nkite")) {
            MainActivity activity = c.get();
            RecyclerView list = bulkList(activity);
            // Only lantern is checked; kite stays unchecked, so add selected must leave it
            // missing.
            row(list, 0).findViewById(R.id.checkbox).performClick();
            // apple is already found, so its row offers no checkbox.
            assertNotEquals(View.VISIBLE, row(list, 1).findViewById(R.id.checkbox).getVisibility());

            activity.findViewById(R.id.add_selected_button).performClick();

            assertTrue(found(row(list, 0)));
            assertFalse(found(row(list, 2)));
            DatabaseHelper db = DatabaseHelper.newInstance(activity, null);
            assertNotNull(db.getItem("lantern", false, false));
            assertNull(db.getItem("kite", false, false));
        }
    }
}
