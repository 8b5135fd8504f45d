/*
 * Lazily created singleton that reads and writes typed values in a private SharedPreferences file,
 * used here for per-library install status. The public context field must be assigned before any
 * call that reads or writes, since both helpers open the preferences through it.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravolor.mainmodel.helper.dictionarymanager.shareable.AppUnit;

public class LibraryManager {

    private static final String SHARED_PREFERENCE_MANAGER = "library_manager_shared_preference_manager";
    public Context context;

    @SuppressWarnings("unchecked")
    private <T> T getValue(String key, T defaultValue){

        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCE_MANAGER, Context.MODE_PRIVATE);

        if(defaultValue instanceof Integer){
            return (T) (Integer)preferences.getInt(key, (Integer) defaultValue);
        }
        else if(defaultValue instanceof String){
            return (T) preferences.getString(key, (String) defaultValue);
        }

        else if(defaultValue instanceof Boolean){
            return (T) (Boolean)preferences.getBoolean(key, (Boolean) defaultValue);
        }

        return (T) (Integer)0;
    }

    private static LibraryManager instance = null;
    /**
     * Returns the same instance on every call after the first, so a context set once is shared by
     * all callers.
     */
    public static LibraryManager newInstance(){
        if(instance == null){
            instance = new LibraryManager();
        }
        return instance;
    }

    /**
     * Values that are not Boolean, Integer or String are not written, though apply still runs.
     * apply writes to disk asynchronously, while reads in the same process see the new value at
     * once.
     */
    private <T> void saveValue(String key, T value){
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCE_MANAGER, Context.MODE_PRIVATE).edit();
        if(value instanceof Boolean){
            editor.putBoolean(key, (Boolean) value);
        }
        else if(value instanceof Integer){
            editor.putInt(key, (Integer) value);
        }
        else if(value instanceof String){
            editor.putString(key, (String) value);
        }
        editor.apply();
    }

    public void download(AppUnit appUnit){
        // TODO: fill the implementation (the download functionality does not exist yet).
    String mediaLink  = getValue("sd", "");

    }

    /**
     * Reads the key "status_" followed by libId and returns false when nothing has been stored for
     * that library.
     */
    public boolean isInstalled(String libId){
        return getValue("status_"+libId, false);
    }

}
