/*
 * Re-registers backup schedules through BackupController when the device finishes booting. Any
 * other broadcast carrying an "id" extra runs that backup, and broadcasts with neither are
 * ignored.
 */
package com.bravolor.mainmodel.helper.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import timber.log.Timber;

public class BackupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("dev", "dev: BackupReceiver: onReceive");
        if (intent != null && intent.getAction() != null && context != null) {
            if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
                Log.v("dev", "dev: register backup receivers");
                BackupController.register(context);
                return;
            }
        }
        // The id extra comes from a scheduled backup alarm and is passed unchanged to
        // BackupController.run.
        if (intent.hasExtra("id")) {
            int id = intent.getExtras().getInt("id");
            Timber.tag("dev").v("dev: backup alarm id: %s", id);
            BackupController.run(id, context);
            return;
        }
    }
}
