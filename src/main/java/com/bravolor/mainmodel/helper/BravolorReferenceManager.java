/*
 * Reaches the default shared preferences, the same store through which Configuration reads and
 * writes the user's settings.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * The shared preferences the settings screens write.
 */
public class BravolorReferenceManager {

    public static SharedPreferences getSystemDefaultSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
