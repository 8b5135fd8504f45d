package com.bravolor.mainmodel.helper.dictionarymanager;

import android.content.Context;

import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.dictionarymanager.shareable.AppUnit;

/**
 * The dictionary unit in use, for apps that hold several (Configuration.AppType.Single).
 */
public class DictionaryConfiguration {
    private static AppUnit activeAppUnit;

    /**
     * Null until a unit is chosen.
     */
    public static AppUnit getActiveAppUnit(Context context) {
        return activeAppUnit;
    }

    /**
     * The known unit with this uid, or null.
     */
    public static AppUnit getAppUnit(String uid, Context context) {
        for (AppUnit appUnit : Manager.getInstance(context).getAppUnitObjects()) {
            if (uid.equals(appUnit.getUid())) {
                return appUnit;
            }
        }
        return null;
    }

    /**
     * Makes the unit the one in use: the database helper opens its file from now on.
     */
    public static void init(Context context, AppUnit appUnit) {
        activeAppUnit = appUnit;
        DatabaseHelper.init(context);
    }

    /**
     * The known unit of this package, or null.
     */
    public static AppUnit findAppUnitByPackageId(String packageId, Context context) {
        for (AppUnit appUnit : Manager.getInstance(context).getAppUnitObjects()) {
            if (appUnit.getPackageId() != null && appUnit.getPackageId().equals(packageId)) {
                return appUnit;
            }
        }
        return null;
    }
}
