/*
 * Handles the OK press on the dialog that confirms clearing favorites. The worker thread clears
 * the favorites table and resets the saved list position, and the outcome is then shown in a
 * Snackbar on the settings screen. On success it logs the analytics event and sets key_up_fav so
 * that screens listing favorites know the content changed.
 */
package com.bravolor.mainmodel;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;

import com.bravolor.mainmodel.fb.AnalyticHelper;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.model.R;
import com.google.android.material.snackbar.Snackbar;

class ClearFavoriteListener implements DialogInterface.OnClickListener {
    /**
     * The screen that opened the dialog. Its application context builds the DatabaseHelper, its
     * rootView hosts the Snackbar, and its setContentUpdate stores the change flag.
     */
    final SettingActivity settingActivity;

    /**
     * Constructor
     *
     * @param settingActivity settings screen
     */
    ClearFavoriteListener(final SettingActivity settingActivity) {
        super();

        this.settingActivity = settingActivity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        switch (which) {
            // Only the positive button clears. Other button values skip the switch, so cancelling
            // changes nothing.
            case DialogInterface.BUTTON_POSITIVE:
                final DatabaseHelper helper = DatabaseHelper.newInstance(this.settingActivity.getApplicationContext(),
                        null);

                new AsyncTask<String, Integer, String>() {
                    // Written on the worker thread and read in onPostExecute, which AsyncTask runs
                    // on the main thread after the background work ends.
                    long result;

                    @Override
                    protected String doInBackground(final String... params) {
                        // The position reset below runs whatever clearFavorities returns, so it
                        // happens even when the clear fails.
                        this.result = helper.clearFavorities();
                        // clear favorite list position to reset position of scrollbar in favorite list page.
                        Configuration.clearFavoriteListPosition(SettingActivity.context);

                        return null;


                    }

                    @Override
                    protected void onPostExecute(final String s) {
                        super.onPostExecute(s);

                        final int messageId;
                        // Success means a result of 0 or more, including 0. A negative value shows
                        // the generic failure text, with no flag and no event.
                        if (this.result > -1) {
                            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.SETTINGS,
                                    AnalyticHelper.ACTION.CLEAR_FAVORITE, SettingActivity.context);

                            messageId = R.string.preference_text_clear_favorite_alert_result_success;

                            settingActivity.setContentUpdate("key_up_fav", true);
                        } else
                            messageId = R.string.preference_text_clear_alert_result_unsuccess;

                        // Snackbar dismisses itself when its action is tapped, so the empty
                        // handler is enough for the close button.
                        Snackbar.make(settingActivity.rootView, messageId, Snackbar.LENGTH_LONG)
                                .setAction(R.string.snackbar_close_text, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                    }
                                }).show();
                    }
                }.execute("");
                break;
        }
    }
}
