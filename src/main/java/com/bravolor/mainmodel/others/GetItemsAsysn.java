package com.bravolor.mainmodel.others;

import android.os.AsyncTask;

/**
 * A background load for pages and dialogs: the subclass reads its items in doInBackground on a
 * worker thread and shows them in onPostExecute on the UI thread.
 */
public abstract class GetItemsAsysn extends AsyncTask<String, Void, String> {
}
