/*
 * Handles alarm broadcasts. On boot, or when the exact-alarm permission state changes, it asks
 * AlarmController to register every alarm again. For any other broadcast it reads the "alarm_id"
 * extra and loads that AlarmItem through an AlarmController, then either cancels the alarm or
 * re-arms it. When today's weekday is one of the alarm's selected days, it bumps the alarm's
 * count, draws a random dictionary entry from the alarm's source set through DatabaseHelper, and
 * passes a short HTML preview to showNotification. The notification opens MainActivity with the
 * chosen item id.
 */
package com.bravolor.mainmodel.helper.Alarm;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.dialogs.WordGeneratorManager;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.WordGenerator;
import com.bravolor.mainmodel.helper.dictionarymanager.AppUnitUtils;
import com.bravolor.mainmodel.helper.dictionarymanager.DictionaryConfiguration;
import com.bravolor.model.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import timber.log.Timber;

public class AlarmReceiver extends BroadcastReceiver {
    private static final String default_notification_channel_id = "default";

    /**
     * Builds and posts one notification per alarm. The tap opens cls with the item and alarm ids
     * attached.
     */
    public static void showNotification(Context context, int item_id, int alarmId, Class<?> cls, Spanned word, String title) {
        Timber.v("devalarm: showNotifiction: " + item_id + " : " + word + " : " + "name");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = context.getPackageName() + ".reminder";

        // Notification channels exist only from API 26. Below that the channel id given to the
        // builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = context.getString(R.string.reminder_dialog_title);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            mChannel.setDescription(context.getString(R.string.reminder_dialog_title));
            notificationManager.createNotificationChannel(mChannel);
        }
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The builder's priority and sound take effect only below API 26. From API 26 the HIGH
        // importance of the channel decides how the notification alerts.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(word)
                .setColor(Configuration.getPrimaryColor(context))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(word))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSound(defaultSoundUri)
                .setAutoCancel(true);
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the activity if one is in the
        // task, instead of stacking a new copy.
        Intent resultIntent = new Intent(context, cls);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // unique action so that each reminder gets its own PendingIntent
        resultIntent.setAction("reminder_" + alarmId + "_" + System.currentTimeMillis());
        // These extras carry the drawn item id, the alarm id and a flag marking the launch as
        // coming from a notification.
        resultIntent.putExtra("item_id_from_alarm", item_id);
        resultIntent.putExtra("alarm_id", alarmId);
        resultIntent.putExtra("FROM_NOTIFICATION", true);
        // Every reminder uses request code 0. The varying action makes each Intent unequal under
        // Intent.filterEquals, so FLAG_UPDATE_CURRENT cannot overwrite another reminder's extras.
        // FLAG_IMMUTABLE is required for PendingIntents from API 31.
        PendingIntent pi = PendingIntent.getActivity(context, 0,
                resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        notificationBuilder.setContentIntent(pi);


        // The id is offset by 10000, so alarm 3 posts as id 10003. A later firing of the same
        // alarm replaces its earlier notification rather than adding a second one.
        notificationManager.notify(alarmId + 10000, notificationBuilder.build());
    }

    public static final String NOTIFICATION_CHANNEL_ID = "10001";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("dev", "devalarm: onReceiver:");

        AlarmController controller = new AlarmController(context);
        if (intent != null && intent.getAction() != null && context != null) {
            // Alarms set with AlarmManager are cleared when the device reboots, so they are
            // registered again here.
            if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
                AlarmController.registerAlarms(context, true);
                return;
            }
            if (intent.getAction().equalsIgnoreCase(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED)) {
                AlarmController.registerAlarms(context, true);
                return;
            }
        }
        // Broadcasts without an alarm id are ignored.
        if(!intent.hasExtra("alarm_id")) return;
        int alarmId = intent.getExtras().getInt("alarm_id");
        AlarmItem alarmItem = controller.getAlarmItem(alarmId);
        // A deleted or disabled alarm is cancelled, so it stops firing.
        if (alarmItem == null || !alarmItem.enabled) {
            AlarmController.cancelAlarm(context, alarmId);
            return;
        }
        // The alarm is re-armed before the weekday check. Firings on days that are not selected
        // still keep the schedule going.
        AlarmController.addAlarm(context, alarmId, alarmItem.getCalendar());
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so selectedDays must hold these
        // Calendar constants.
        if (alarmItem.selectedDays.contains(Calendar.getInstance().get(Calendar.DAY_OF_WEEK))) {
            // The count is raised and saved only on selected days.
            alarmItem.count++;
            controller.updateAlarmItemCount(alarmItem);
            if (Configuration.getAppType(context) == Configuration.AppType.Single) {
                // In Single mode the alarm needs a non-blank app unit uid, its database file, and
                // a known AppUnit. DictionaryConfiguration is initialised with that unit before
                // the database is opened below.
                if (alarmItem.appUnitUid == null || alarmItem.appUnitUid.trim().isEmpty() || !AppUnitUtils.isDatabaseFileAvailable(alarmItem.appUnitUid, context))
                    return;
                if (DictionaryConfiguration.getAppUnit(alarmItem.appUnitUid, context) != null)
                    DictionaryConfiguration.init(context, DictionaryConfiguration.getAppUnit(alarmItem.appUnitUid, context));
                else return;
            }
            DatabaseHelper db = DatabaseHelper.newInstance(context, null);


            // Only the first non-null set is used, in this order: favorites, history, bookmarks,
            // random. So the list holds at most one source.
            List<WordGenerator.SourceItem> sources = new ArrayList<>();
            if (alarmItem.getSourceSet().getFavoriteSet() != null)
                sources.add(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.FAVORITE));
            else if (alarmItem.getSourceSet().getHistorySet() != null) {
                sources.add(new WordGenerator.HistorySourceItem());
            } else if (alarmItem.getSourceSet().getBookmarkSet() != null) {
                WordGenerator.CustomSourceItem customSet = new WordGenerator.CustomSourceItem(WordGenerator.SOURCE_TYPE.BOOKMARK);
                customSet.set.addAll(alarmItem.getSourceSet().getBookmarkSet().bookmarks);
                sources.add(customSet);
            } else if (alarmItem.getSourceSet().getRandomSet() != null) {
                if (Configuration.isCategoryModeEnabled(context)) {
                    WordGenerator.CustomSourceItem customSet = new WordGenerator.CustomSourceItem(WordGenerator.SOURCE_TYPE.CATEGORY);
                    // A null category list still adds an empty CATEGORY source.
                    if (alarmItem.getSourceSet().getRandomSet().categories != null)
                        customSet.set.addAll(alarmItem.getSourceSet().getRandomSet().categories);
                    sources.add(customSet);
                } else {
                    WordGenerator.SourceItem sourceItem = new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.ALL);
                    sourceItem.language = (alarmItem.getSourceSet().getRandomSet().language);
                    sources.add(sourceItem);
                }
            }
            // No source set on the alarm means nothing is shown.
            if (sources.size() == 0) return;
            Configuration.setLastDescriptionSource(context, -1);
            int item_id_from_alarm = db.generateId(sources, WordGeneratorManager.ACTION_TYPE.TYPE_RANDOM, -1);
            // A negative id means no item could be drawn.
            if (item_id_from_alarm < 0) return;
            DictItem item = db.getItem(item_id_from_alarm, false, false);
            if (item == null) return;

            String description;
            // Only unedited entries that the user did not add are decompressed. If decompression
            // throws, the item title stands in for the body.
            if (Configuration.isUsingCompressing(context) && !item.isEdited && !item.isAdded)
                try {
                    description = Helper.decompress(item.body);
                } catch (Exception e) {
                    e.printStackTrace();
                    description = item.title;
                }
            else {
                description = new String(item.body);
            }
            // In category mode the item's category title is shown in italics above the
            // description.
            String category = Configuration.isCategoryModeEnabled(context).booleanValue() && item.categoryItem != null ? "<i>(" + item.categoryItem.title + ")" + "</i><br>" : "";

            String alarmTitle = alarmItem.title;
            String shortDescription = category + description;
            String message = "<b>" + item.title + "</b><br>" + shortDescription;
            // The limit counts the HTML markup too. A 130-character message becomes its first 100
            // characters plus "...", 103 in all, before Html.fromHtml parses it.
            if (message.length() > 100)
                message = message.substring(0, 100) + "...";
            showNotification(context, item_id_from_alarm, alarmId, MainActivity.class, Html.fromHtml(message), alarmTitle);
        }


    }


}
