/*
 * Sets up the whole process when it starts: Firebase is initialized and then the language manager,
 * before any activity is created; it also holds the ad-removed flag.
 */
package com.bravolor.mainmodel;

import android.app.Application;

import com.bravolor.mainmodel.helper.LanguageManager;
import com.google.firebase.FirebaseApp;

public class MyApplication extends Application {

    /**
     * Static and kept only in memory, so it is false again in each new process.
     */
    private static boolean adRemoved = false;

    /**
     * Set when a purchase removes the ads.
     */
    public static void setAdRemoved(boolean isAdRemoved) {
        adRemoved = isAdRemoved;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        LanguageManager.init(this);
    }
}
