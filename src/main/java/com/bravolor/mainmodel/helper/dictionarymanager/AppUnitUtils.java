package com.bravolor.mainmodel.helper.dictionarymanager;

import android.content.Context;

/**
 * What is on the device of a dictionary unit (Configuration.AppType.Single).
 */
public class AppUnitUtils {

    /**
     * Whether the unit's database file (its uid plus ".db", as DatabaseHelper names it) is there.
     */
    public static boolean isDatabaseFileAvailable(String uid, Context context) {
        return context.getDatabasePath(uid + ".db").exists();
    }

    /**
     * Whether the unit is installed: its database file is there to open.
     */
    public static boolean isInstalledAndAvailable(String uid, Context context) {
        return isDatabaseFileAvailable(uid, context);
    }
}
