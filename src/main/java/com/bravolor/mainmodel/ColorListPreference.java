package com.bravolor.mainmodel;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

/**
 * The primary colour picker (key_primary_color): a list of colours whose choice is stored as an
 * int, the way Configuration.getPrimaryColor and SettingFragment read it.
 */
public class ColorListPreference extends ListPreference {

    public ColorListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean persistString(String value) {
        return value != null && persistInt(Color.parseColor(value));
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        if (!getSharedPreferences().contains(getKey()))
            return defaultReturnValue;
        return String.format("#%08X", getPersistedInt(0));
    }
}
