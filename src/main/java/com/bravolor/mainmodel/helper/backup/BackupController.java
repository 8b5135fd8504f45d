package com.bravolor.mainmodel.helper.backup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.bravolor.mainmodel.helper.BravolorReferenceManager;
import com.bravolor.mainmodel.helper.dictionarymanager.shareable.AppUnit;
import com.bravolor.mainmodel.pages.PageBackup;

import java.util.ArrayList;
import java.util.List;

/**
 * The automatic cloud backup ("online_auto_backup"): AlarmManager fires BackupReceiver once a day
 * with the backup's id in the "id" extra, and run does that backup.
 */
public class BackupController {
    public static final int ONLINE_BACKUP_ID = 1;

    private static PendingIntent getPendingIntent(Context context, int id, int flags) {
        Intent intent = new Intent(context, BackupReceiver.class);
        intent.putExtra("id", id);
        return PendingIntent.getBroadcast(context, id, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Arms the cloud backup for every day from now on; inexact, as a backup needs no exact time.
     */
    public static void setOnlineBackup(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, getPendingIntent(context, ONLINE_BACKUP_ID, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public static void cancelOnlineBackup(Context context) {
        PendingIntent pendingIntent = getPendingIntent(context, ONLINE_BACKUP_ID, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent == null) return;
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
        pendingIntent.cancel();
    }

    /**
     * After a reboot, which drops all alarms: arms the cloud backup again when it is on.
     */
    public static void register(Context context) {
        if (BravolorReferenceManager.getSystemDefaultSharedPreferences(context).getBoolean("online_auto_backup", false))
            setOnlineBackup(context);
    }

    /**
     * Runs the backup the alarm is for: the cloud backup uploads this app's data, as the backup
     * page's cloud row does, for the signed-in account (with nobody signed in, nothing).
     */
    public static void run(int id, Context context) {
        if (id != ONLINE_BACKUP_ID) return;
        AppUnit appUnit = new AppUnit();
        appUnit.package_id = context.getPackageName();
        List<AppUnit> appUnitList = new ArrayList<>();
        appUnitList.add(appUnit);
        PageBackup.PageBackupPreference.startOnlineBackupProcessRecursive(context, appUnitList, 0, null);
    }
}
