package com.bravolor.mainmodel.helper.Alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.AlarmManagerCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Keeps the reminders (a JSON list in their own shared preferences) and arms them with
 * AlarmManager: each fires AlarmReceiver once a day with its id in the "alarm_id" extra.
 */
public class AlarmController {
    private static final String SHARED_PREFERENCE_NAME = "alarm_controller";
    private static final String KEY_ALARMS = "alarms";

    private final SharedPreferences preferences;

    public AlarmController(Context context) {
        preferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public List<AlarmItem> getAlarmItems() {
        List<AlarmItem> items = new Gson().fromJson(preferences.getString(KEY_ALARMS, "[]"), new TypeToken<List<AlarmItem>>() {
        }.getType());
        return items != null ? items : new ArrayList<>();
    }

    /**
     * Null when no reminder has this id.
     */
    public AlarmItem getAlarmItem(int id) {
        for (AlarmItem item : getAlarmItems())
            if (item.id == id)
                return item;
        return null;
    }

    /**
     * Stores the reminder, in place of the one with its id.
     */
    public void saveAlarmItem(AlarmItem alarmItem) {
        List<AlarmItem> items = getAlarmItems();
        for (int i = items.size() - 1; i >= 0; i--)
            if (items.get(i).id == alarmItem.id)
                items.remove(i);
        items.add(alarmItem);
        preferences.edit().putString(KEY_ALARMS, new Gson().toJson(items)).apply();
    }

    /**
     * Stores only the count of shown words; the rest of the stored reminder stays.
     */
    public void updateAlarmItemCount(AlarmItem alarmItem) {
        AlarmItem stored = getAlarmItem(alarmItem.id);
        if (stored == null) return;
        stored.count = alarmItem.count;
        saveAlarmItem(stored);
    }

    private static PendingIntent getPendingIntent(Context context, int alarmId, int flags) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("alarm_id", alarmId);
        return PendingIntent.getBroadcast(context, alarmId, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Arms every enabled reminder. Unless forced, one still armed is left as it is; forced, as
     * after a reboot (which drops all alarms) or a change of the exact-alarm permission, each one
     * is armed anew.
     */
    public static void registerAlarms(Context context, boolean force) {
        for (AlarmItem item : new AlarmController(context).getAlarmItems()) {
            if (!item.enabled) continue;
            if (force || getPendingIntent(context, item.id, PendingIntent.FLAG_NO_CREATE) == null)
                addAlarm(context, item.id, item.getCalendar());
        }
    }

    /**
     * Arms the reminder at the calendar's time, or at that time tomorrow when it has passed. The
     * alarm is exact where the app may set exact alarms, else inexact.
     */
    public static void addAlarm(Context context, int alarmId, Calendar calendar) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar time = (Calendar) calendar.clone();
        while (time.getTimeInMillis() <= System.currentTimeMillis())
            time.add(Calendar.DAY_OF_MONTH, 1);
        PendingIntent pendingIntent = getPendingIntent(context, alarmId, PendingIntent.FLAG_UPDATE_CURRENT);
        if (AlarmManagerCompat.canScheduleExactAlarms(alarmManager))
            AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pendingIntent);
        else
            AlarmManagerCompat.setAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pendingIntent);
    }

    public static void cancelAlarm(Context context, int alarmId) {
        PendingIntent pendingIntent = getPendingIntent(context, alarmId, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent == null) return;
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
        pendingIntent.cancel();
    }
}
