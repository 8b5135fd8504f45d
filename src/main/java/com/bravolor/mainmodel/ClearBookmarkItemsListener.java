/*
 * Handles the OK press on the dialog that confirms clearing bookmark items. The clear runs on a
 * background thread, and the result is then shown in a Snackbar on the settings screen's root view
 * on the main thread. On success it also sets the key_up_book_itm flag so that screens listing
 * bookmark items can refresh, and it logs an analytics event.
 */
package com.bravolor.mainmodel;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;

import com.bravolor.mainmodel.fb.AnalyticHelper;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.model.R;
import com.google.android.material.snackbar.Snackbar;

class ClearBookmarkItemsListener implements DialogInterface.OnClickListener

{

    /**
     * The owning screen. It supplies the application context for the database, the root view for
     * the Snackbar and the setContentUpdate flag store.
     */
    final SettingActivity settingActivity;

    /**
     * Constructor
     *
     * @param settingActivity settings screen
     */
    ClearBookmarkItemsListener(final SettingActivity settingActivity)

    {

        super();



        this.settingActivity = settingActivity;

    }



    @Override

    public void onClick(final DialogInterface dialog, final int which)

    {

        switch (which)

        {

            // Only the positive button does anything. Any other button value leaves the switch,
            // and nothing is cleared.
            case DialogInterface.BUTTON_POSITIVE:

                final DatabaseHelper helper = DatabaseHelper.newInstance(this.settingActivity.getApplicationContext(),
                        null);

                new AsyncTask<String, Integer, String>()
                {
                    // Set by doInBackground on the worker thread and read by onPostExecute.
                    // AsyncTask runs onPostExecute on the main thread only after the background
                    // step has finished.
                    long result;

                    @Override

                    protected String doInBackground(final String... params)

                    {

                        this.result = helper.clearBookmarkItems();



                        return null;


                    }



                    @Override

                    protected void onPostExecute(final String s)

                    {

                        super.onPostExecute(s);


                        final int message;
                        // Any result of 0 or more counts as success, including 0. A negative
                        // result shows the shared failure message, and the flag and the analytics
                        // event are skipped.
                        if (this.result > -1)

                        {

                            message = R.string.preference_text_clear_bookmark_item_alert_result_success;
                            settingActivity.setContentUpdate("key_up_book_itm", true);

                            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.SETTINGS,
                                    AnalyticHelper.ACTION.CLEAR_BOOKMARK_ITEM, SettingActivity.context);
                        } else
                            message = R.string.preference_text_clear_alert_result_unsuccess;

                        // The close action's handler is empty on purpose. Snackbar dismisses
                        // itself when its action is tapped, so the action only closes the message.
                        Snackbar.make(settingActivity.rootView, message, Snackbar.LENGTH_LONG)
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
