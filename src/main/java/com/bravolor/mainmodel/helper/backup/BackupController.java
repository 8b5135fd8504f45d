package com.bravolor.mainmodel.helper.backup;

import android.content.Context;

/**
 * The automatic cloud backup ("online_auto_backup"): set or cancel its schedule.
 */
public class BackupController {

    public static void setOnlineBackup(Context context) {
        throw new UnsupportedOperationException("The automatic cloud backup is not scheduled in this build yet");
    }

    public static void cancelOnlineBackup(Context context) {
        throw new UnsupportedOperationException("The automatic cloud backup is not scheduled in this build yet");
    }
}
