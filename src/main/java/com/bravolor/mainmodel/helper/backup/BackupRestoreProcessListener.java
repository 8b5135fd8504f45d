/*
 * Base callback class for a backup or restore process. Every method has an empty body, so a
 * subclass overrides only the events it cares about. The static codes 1 to 5 name the outcomes
 * success, failure, file not found, no internet connection and cancellation.
 */
package com.bravolor.mainmodel.helper.backup;

public abstract class BackupRestoreProcessListener {
    public static int result_success = 1;
    public static int result_failed = 2;
    public static int result_file_not_found = 3;
    static public int result_no_internet_connection = 4;
    static public int result_cancelled = 5;

    public void onStarted() {

    }


    public void onFinished(boolean success, int errorId) {

    }

    public void onFinished(boolean success, int errorId, String filePath) {

    }

    public void onFinished(boolean success, BackupProcessData backupData) {

    }

    public void onExported(String filePath, int count, int processId) {
    }

    public void onErrorOccured() {
    }

    public void onSuccessFinished() {
    }

    public void onMetadataUpdated() {
    }
}
