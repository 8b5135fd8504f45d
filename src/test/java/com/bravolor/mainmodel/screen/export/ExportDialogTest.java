/*
 * Exercises ExportDialog end to end for the file share. The test adds a note for word id 5 through
 * the same DatabaseHelper, shows the dialog for ids 2 and 5, ticks the notes checkbox and presses
 * the file button. It then unwraps the chooser to the send intent and checks the FileProvider Uri
 * and its grant. It opens the file under the cache's export folder directly and checks its layout:
 * words separated by "\n---\n", with a note block of title, note and separator.
 */
package com.bravolor.mainmodel.screen.export;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.screen.note.NoteItem;
import com.bravolor.model.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The export of chosen words (sample words 2 "book" and 5 "read") with their notes, shared as a file
 * (the text share is SelectedWordsJobsTest's).
 */
@RunWith(RobolectricTestRunner.class)
public class ExportDialogTest {

    @Before
    public void setUp() {
        // the database copy and the dialog's background load run on the calling thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Cleared so that the helper used in the test is created for this test's application, not
        // taken from an earlier test.
        DatabaseHelper.mDatabaseHelper = null;
    }

    @Test
    public void sharedFileHoldsTheChosenWordsWithTheirNotes() throws Exception {
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = c.get();
            NoteItem note = new NoteItem();
            // Id 5 is one of the two ids passed to newInstance below, so this note has to appear
            // in the export.
            note.setItemId(5);
            note.setNote("my note on read");
            assertTrue(DatabaseHelper.newInstance(activity, null).addNote(note));

            ExportDialog exportDialog = ExportDialog.newInstance(new int[]{2, 5});
            exportDialog.show(activity.getSupportFragmentManager(), "export_dialog");
            shadowOf(getMainLooper()).idle();
            Dialog dialog = exportDialog.getDialog();
            // Notes are only written once this checkbox has been clicked; without the click the
            // note assertion fails.
            dialog.findViewById(R.id.export_dialog_include_notes_checkbox).performClick();
            dialog.findViewById(R.id.export_dialog_button_share_file).performClick();
            shadowOf(getMainLooper()).idle();

            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("text/plain", send.getType());
            // The file share carries the content only through EXTRA_STREAM, not as text.
            assertNull(send.getStringExtra(Intent.EXTRA_TEXT));
            Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("content", uri.getScheme());
            // Without the read grant, the receiving app could not open the content Uri.
            assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            // the FileProvider's Uri names the file in the cache dir's export/ folder
            assertEquals(activity.getPackageName() + ".fileprovider", uri.getAuthority());
            File file = new File(new File(activity.getCacheDir(), "export"), uri.getLastPathSegment());
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            assertTrue(text, text.startsWith("book\n"));
            assertTrue(text, text.contains("a written work printed on pages"));
            // The separator comes between the first word's block and "read", which is the second
            // id.
            assertTrue(text, text.contains("\n---\nread\n"));
            assertTrue(text, text.contains("to look at written words and understand them"));
            // The note block repeats the word's title above the note text and ends with its own
            // separator.
            assertTrue(text, text.contains("\nread\nmy note on read\n---\n"));
            // A sample word that was not among ids 2 and 5 must be left out.
            assertFalse(text, text.contains("apple"));
        }
    }
}
