package com.bravolor.mainmodel.helper.dictionarymanager;

import android.content.Context;

import com.bravolor.mainmodel.helper.dictionarymanager.shareable.AppUnit;

import java.util.ArrayList;
import java.util.List;

/**
 * The dictionary units this app knows (Configuration.AppType.Single), as the units list gives
 * them. This app has no units list (app_units_list_data_url is empty), so it knows none.
 */
public class Manager {
    private static Manager instance;

    private final List<AppUnit> appUnitObjects = new ArrayList<>();

    public static synchronized Manager getInstance(Context context) {
        if (instance == null) {
            instance = new Manager();
        }
        return instance;
    }

    public List<AppUnit> getAppUnitObjects() {
        return appUnitObjects;
    }
}
