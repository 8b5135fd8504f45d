package com.bravolor.mainmodel.fb;

import android.content.Context;
import android.util.Log;

/**
 * Usage events of the app. Analytics is an outside data-collection service that is not rebuilt
 * here: each event is only written to the device log, and nothing leaves the device.
 */
public class AnalyticHelper {

    public enum CATEGORY {
        SETTINGS, EDIT, EDIT_MANAGER
    }

    public enum ACTION {
        RATE, TAB_VISIBILITY, NIGHT_MODE_ENABLED, NIGHT_MODE_DISABLED,
        CLEAR_FAVORITE, CLEAR_HISTORY, CLEAR_NOTE, CLEAR_BOOKMARK, CLEAR_BOOKMARK_ITEM,
        BACKUP_SUCCESS, BACKUP_FAIL, SHOWED, LAUNCH
    }

    /**
     * Callers may pass a null context (a dialog not yet attached); it is not needed for the log.
     */
    public static void logEvent(CATEGORY category, ACTION action, Context context) {
        Log.i("analytics", category + ": " + action);
    }
}
