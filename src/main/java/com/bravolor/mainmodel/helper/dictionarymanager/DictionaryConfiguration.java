package com.bravolor.mainmodel.helper.dictionarymanager;

import android.content.Context;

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
}
