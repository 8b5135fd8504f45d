/*
 * These tests cover the added words page inside MainActivity on the shipped sample database. Words
 * are added through DatabaseHelper.addItem, and AsyncTask work runs inline on the calling thread.
 * The page's own worker threads still run apart, so waitUntil polls for their results. The tests
 * cover paging in pages of 50 and the empty state, opening and closing a word's article, deleting
 * selected words and the whole list, making the page the default start page, and hiding the page
 * from the drawer.
 */
package com.bravolor.mainmodel.screen.addedwords;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.FragmentConnection;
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

import java.util.function.BooleanSupplier;

/**
 * The added words page as the launcher opens it, on the shipped sample database with words added
 * through DatabaseHelper.addItem.
 */
@RunWith(RobolectricTestRunner.class)
public class PageAddedWordsTest {
    private Context context;

    @Before
    public void setUp() {
        // the database copy and the page's first load run on the calling thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Clears the shared helper left by an earlier test, so each test starts from a new copy of
        // the database.
        DatabaseHelper.mDatabaseHelper = null;
        context = RuntimeEnvironment.getApplication();
    }

    private DatabaseHelper addWords(int count) {
        // Every call works on the same singleton helper, so words added later appear to a page
        // that is already open.
        DatabaseHelper db = DatabaseHelper.newInstance(context, null);
        for (int i = 0; i < count; i++) {
            DictItem item = new DictItem();
            item.title = "word" + i;
            // Descriptions use the article markup; for i = 1 the article text is "meaning 1".
            item.description = "[m1][trn]meaning " + i + "[/trn][/m]";
            assertTrue(db.addItem(item));
        }
        return db;
    }

    /** Waits (up to 30 s) for the page's worker threads, running the main looper when asked. */
    private static void waitUntil(BooleanSupplier condition, boolean idle) throws InterruptedException {
        // At most 3000 tries of 10 ms each, about 30 s; the condition is checked before each
        // sleep.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            if (idle) shadowOf(getMainLooper()).idle();
        }
        // If the time runs out, this assert fails the test.
        assertTrue(condition.getAsBoolean());
    }

    private static RecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.recycler_view);
    }

    private static Menu menu(MainActivity activity) {
        // Idling first lets any pending menu invalidation update the toolbar menu before it is
        // read.
        shadowOf(getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void listShowsAddedWords50AtATimeWithEmptyStateAndRefresh() throws Exception {
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = c.get();
            shadowOf(getMainLooper()).idle();
            RecyclerView list = list(activity);
            // With no added words the list is empty and result_layout, the empty state, is
            // visible.
            assertEquals(0, list.getAdapter().getItemCount());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.result_layout).getVisibility());

            // 120 words: two full pages of 50, then 20 more.
            DatabaseHelper db = addWords(120);
            // holding the database keeps the page's worker waiting until the main thread is idle
            synchronized (db) {
                // The refresh item reloads the list from the database.
                menu(activity).performIdentifierAction(R.id.menu_favorite_renew, 0);
                shadowOf(getMainLooper()).idle();
            }
            // the first page arrives alone, added to the list on the main thread only
            waitUntil(() -> !shadowOf(getMainLooper()).isIdle(), false);
            // The page's result is queued on the main looper but has not run yet, so the adapter
            // is still empty.
            assertEquals(0, list.getAdapter().getItemCount());
            // the rows below it then ask for the next one
            waitUntil(() -> list.getAdapter().getItemCount() == 100, true);
            // Once rows are shown, the empty state is hidden.
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.result_layout).getVisibility());
            // Rows come in insertion order, so word0 is first.
            assertEquals("word0", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title)).getText().toString());

            // a deleted word leaves no gap in the rows the next page brings
            list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
            shadowOf(getMainLooper()).idle();
            activity.findViewById(R.id.action_mode_delete).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(getMainLooper()).idle();
            // Scrolling near the end of the 99 loaded rows makes the page ask for the next page.
            list.scrollToPosition(98);
            waitUntil(() -> list.getAdapter().getItemCount() > 99, true);
            // 100 rows loaded, 1 deleted leaves 99, and the next page brings the 20 remaining
            // words: 119.
            assertEquals(119, list.getAdapter().getItemCount());

            // a refresh that finds no words shows the empty list
            for (DictItem item : db.getAddedItems(0, 200)) db.removeAddedItem(item.id);
            menu(activity).performIdentifierAction(R.id.menu_favorite_renew, 0);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.result_layout).getVisibility());
        }
    }

    @Test
    public void tapOpensTheWordsArticleAndBackHidesIt() {
        addWords(3);
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = c.get();
            shadowOf(getMainLooper()).idle();
            View description = activity.findViewById(R.id.description_layout);

            // Position 1 holds word1, because rows follow insertion order.
            list(activity).findViewHolderForAdapterPosition(1).itemView.performClick();
            assertTrue(description.isShown());
            assertEquals("word1", ((TextView) activity.findViewById(R.id.description_title)).getText().toString());
            // The rendered article may carry surrounding whitespace, so it is trimmed.
            assertEquals("meaning 1", ((TextView) activity.findViewById(R.id.description_text_view)).getText().toString().trim());

            // Back closes the article panel and does not finish the activity.
            activity.getOnBackPressedDispatcher().onBackPressed();
            assertFalse(description.isShown());
            assertFalse(activity.isFinishing());

            list(activity).findViewHolderForAdapterPosition(0).itemView.performClick();
            assertTrue(description.isShown());
            // The listener is empty, so this only checks that the panel hides.
            activity.hideDescriptionView(new MainActivity.DescriptionAnimationListener() {});
            assertFalse(description.isShown());
        }
    }

    @Test
    public void selectedWordsThenTheWholeListAreDeletedAfterConfirmation() {
        DatabaseHelper db = addWords(3);
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = c.get();
            shadowOf(getMainLooper()).idle();
            RecyclerView list = list(activity);

            // A long click starts action mode with row 0 selected; clicking row 2's checkbox adds
            // it to the selection.
            list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
            shadowOf(getMainLooper()).idle();
            assertTrue(activity.isEnabledActionMode());
            list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.checkbox).performClick();
            shadowOf(getMainLooper()).idle();

            activity.findViewById(R.id.action_mode_delete).performClick();
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(getMainLooper()).idle();

            // Deleting word0 and word2 leaves only word1.
            assertEquals(1, db.getAddedItems(0, 50).size());
            assertEquals("word1", db.getAddedItems(0, 50).get(0).title);
            assertEquals(1, list.getAdapter().getItemCount());
            assertFalse(activity.isEnabledActionMode());
            assertEquals(activity.getString(R.string.messages_successfully_removed),
                    ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());

            // Two more words, then the clear-all item removes every added word after confirmation.
            addWords(2);
            menu(activity).performIdentifierAction(R.id.menu_favorite_clear_items, 0);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(getMainLooper()).idle();

            assertEquals(0, db.getAddedItems(0, 50).size());
            assertEquals(0, list.getAdapter().getItemCount());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.result_layout).getVisibility());
            // With the list empty, the clear-all item is disabled.
            assertFalse(menu(activity).findItem(R.id.menu_favorite_clear_items).isEnabled());
        }
    }

    /** Another page, to see that it unchecks its start page item. */
    public static class OtherPage extends FragmentConnection {
        /**
         * Set by onDefaultStartPageChanged; the test reads it after the start page changes.
         */
        boolean startPageUnchecked;

        @Override
        public int getFragmentId() {
            // Returns an id different from the added words page's 18, so this page is the one told
            // to uncheck.
            return 3;
        }

        @Override
        public void onDefaultStartPageChanged() {
            startPageUnchecked = true;
        }
    }

    @Test
    public void pageSetAsDefaultStartPageOpensAtNextLaunch() {
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = c.get();
            OtherPage otherPage = new OtherPage();
            // Added without a view, so it only takes part in the start page notification.
            activity.getSupportFragmentManager().beginTransaction().add(otherPage, "other").commitNow();
            assertFalse(menu(activity).findItem(R.id.set_default_start_page).isChecked());

            menu(activity).performIdentifierAction(R.id.set_default_start_page, 0);

            // Configuration stores 18, the id the next launch opens as PageAddedWords.
            assertEquals(18, Configuration.getDefaultStartPage(activity));
            assertTrue(menu(activity).findItem(R.id.set_default_start_page).isChecked());
            // Making this page the start page tells the other page that it is no longer the
            // default.
            assertTrue(otherPage.startPageUnchecked);
        }
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = c.get();
            // A new launch opens the stored start page in page_container, with its menu item
            // checked.
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.page_container) instanceof PageAddedWords);
            assertTrue(menu(activity).findItem(R.id.set_default_start_page).isChecked());
        }
    }

    @Test
    public void organizeTabsHidesAPageAndRestarts() {
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = c.get();
            // Before any change, the added words item is visible in the drawer.
            assertTrue(activity.binding.navView.getMenu().findItem(R.id.nav_added_words).isVisible());

            menu(activity).performIdentifierAction(R.id.menu_organize_tabs, 0);
            shadowOf(getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(R.string.added_words), dialog.getListView().getAdapter().getItem(0).toString());
            assertTrue(dialog.getListView().isItemChecked(0));
            // Clicking the checked first entry unchecks it, so the page is marked hidden.
            dialog.getListView().performItemClick(dialog.getListView().getChildAt(0), 0, 0);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(getMainLooper()).idle();

            // Page 18's visibility is now stored as false.
            assertFalse(Configuration.getPageVisibility(activity, 18));
            // Confirming recreates the activity, so the controller now returns a new instance
            // whose drawer hides the item.
            MainActivity restarted = c.get();
            assertNotSame(activity, restarted);
            assertFalse(restarted.binding.navView.getMenu().findItem(R.id.nav_added_words).isVisible());
        }
    }
}
