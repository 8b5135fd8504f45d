/*
 * Robolectric tests follow a stored reminder from AlarmManager to the screen. A reminder saved
 * through AlarmController is scheduled on the shadow AlarmManager, and its PendingIntent is sent
 * the way the system would send it. The tests then check the notification, the tap intent that
 * opens the word's article, the firing count and the reminder being scheduled again. AsyncTask
 * work waits on a paused executor, so each test decides when the database copy runs. The main
 * looper is idled after each broadcast so receivers finish before the asserts.
 */
package com.bravolor.mainmodel.helper.Alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.model.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;

/**
 * Word reminders: a stored reminder fires at AlarmReceiver, which posts a word; a reboot arms the
 * stored reminders again.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    /**
     * Holds AsyncTask background work until runAll is called; setUp installs it as the AsyncTask
     * executor.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private Context context;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Clearing the static singleton makes newInstance build a new helper for this test's
        // application instead of reusing one left by an earlier test.
        DatabaseHelper.mDatabaseHelper = null;
    }

    /**
     * A random-word reminder for today's weekday, stored.
     */
    private AlarmItem storeReminder() {
        AlarmItem item = new AlarmItem();
        item.id = 3;
        item.title = "Word of the day";
        item.hour = 9;
        // Only today's weekday is selected, so the result does not depend on the day the test
        // runs.
        item.selectedDays.add(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
        // With a random-word source the receiver picks the word itself, so the test reads the
        // chosen word back from the tap intent instead of expecting a fixed one.
        item.sourceSet.randomSet = new AlarmItem.RandomSet();
        new AlarmController(context).saveAlarmItem(item);
        return item;
    }

    @Test
    public void firedReminderPostsAWordWhoseTapOpensItsArticle() throws Exception {
        // the app has been opened once: its database is copied
        DatabaseHelper db = DatabaseHelper.newInstance(context, null);
        // runAll runs the queued copy task, and idling the main looper then runs its main-thread
        // completion; both must happen before anything reads the database.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        AlarmItem item = storeReminder();
        // getNextScheduledAlarm below also removes this alarm, so the later peek can only see an
        // alarm the receiver set again.
        AlarmController.addAlarm(context, item.id, item.getCalendar());

        // the broadcast AlarmManager sends when the alarm goes off
        alarms.getNextScheduledAlarm().operation.send();
        // Lets the receiver's main-thread work run, so the notification exists before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(10003);
        assertNotNull(notification);
        assertEquals("Word of the day", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The tap intent carries the chosen word's id; if the extra were missing, the -1 default
        // would find no word and fail the test here.
        String word = db.getItem(tap.getIntExtra("item_id_from_alarm", -1), false, false).title;
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith(word));
        // A count of 1 shows that the firing was recorded on the stored reminder.
        assertEquals(1, new AlarmController(context).getAlarmItem(item.id).count);
        assertNotNull("armed for its next time", alarms.peekNextScheduledAlarm());

        // MainActivity is started with the very intent the notification would send, which checks
        // that the article panel opens on the same word.
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, tap).setup()) {
            MainActivity activity = c.get();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.description_layout).getVisibility());
            assertEquals(word, ((TextView) activity.findViewById(R.id.description_title)).getText().toString());
        }
    }

    @Test
    public void bootArmsTheStoredRemindersAgain() {
        AlarmItem item = storeReminder();

        // The broadcast reaches the receivers registered for BOOT_COMPLETED; the idle that follows
        // lets them schedule the stored reminders.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        PendingIntent operation = alarms.getNextScheduledAlarm().operation;
        // The alarm_id extra links the scheduled operation to the stored reminder's id of 3.
        assertEquals(item.id, shadowOf(operation).getSavedIntent().getIntExtra("alarm_id", -1));
    }
}
