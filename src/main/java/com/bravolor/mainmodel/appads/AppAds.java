package com.bravolor.mainmodel.appads;

/**
 * Listener and result types of the app-ads process.
 */
public class AppAds {

    public interface AppAdsListener {
        void onAppAdsStarted();

        void onAppAdsFinished(AppAdsResult result);
    }

    public static class AppAdsResult {
    }
}
