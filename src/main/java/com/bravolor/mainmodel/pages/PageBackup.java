/*
 * Shows a full-screen dialog holding a preference screen that backs up and restores the app's user
 * data. Data can go to a document the user picks or to Firebase Storage under the signed-in user's
 * id. Backups come from DatabaseHelper's streaming export wrapped in gzip, and restores feed a
 * gunzipped stream back through its streaming import. Work on several units is chained through
 * callbacks: each step's listener starts the next index, so units run one at a time. The static
 * context and activity fields are shared by the outer dialog and the nested fragment's static
 * helpers, so onCreate must run before those helpers. A successful restore sends the user back to
 * MainActivity in a fresh task.
 */
package com.bravolor.mainmodel.pages;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.SettingActivity;
import com.bravolor.mainmodel.fb.AnalyticHelper;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.BravolorReferenceManager;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.LanguageManager;
import com.bravolor.mainmodel.helper.backup.BackupController;
import com.bravolor.mainmodel.helper.backup.BackupProcessData;
import com.bravolor.mainmodel.helper.backup.BackupRestoreProcessListener;
import com.bravolor.mainmodel.helper.dictionarymanager.AppUnitUtils;
import com.bravolor.mainmodel.helper.dictionarymanager.DictionaryConfiguration;
import com.bravolor.mainmodel.helper.dictionarymanager.Manager;
import com.bravolor.mainmodel.helper.dictionarymanager.shareable.AppUnit;
import com.bravolor.mainmodel.others.ProgressDialogFragment;
import com.bravolor.model.R;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.ListResult;
import com.google.firebase.storage.StorageException;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class PageBackup extends DialogFragment implements View.OnClickListener {
    /**
     * Static, so it is shared by every instance and read by the nested fragment's static helpers,
     * which have no context of their own; it is set in onCreate.
     */
    private static Context context;
    /**
     * Public static activity that the nested fragment uses for dialogs, strings, UI-thread posts
     * and database helpers; several callbacks check it for null before use, because those paths
     * fail without it.
     */
    public static AppCompatActivity activity;

    public static String KEY_ACTION_TYPE = "action_type";
    public static String KEY_ID = "item_key_id";

    /**
     * Helper for the default database, created in onCreate with a null name.
     */
    private DatabaseHelper db;

    private FirebaseStorage storage;
    private StorageReference storageRef;
    private FirebaseAuth mAuth;


    /**
     * Creates the dialog with an empty argument bundle, so getArguments() returns a bundle rather
     * than null later on.
     */
    public static PageBackup newInstance() {
        PageBackup pageBackup = new PageBackup();
        Bundle args = new Bundle();
        pageBackup.setArguments(args);
        return pageBackup;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Dismisses the hosting Dialog; the close button is the only caller here.
     */
    private void closeDialog() {
        Dialog dialog = getDialog();
        dialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        Dialog dialog = getDialog();
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // Scales from 0 to 1 on both axes, pivoting on the view's own centre, so the content grows
        // outward from the middle.
        Animation animation = new ScaleAnimation(
                0f, 1f, // Start and end values for the X axis scaling
                0f, 1f, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling
        // 200 ms of scaling that begins only after a 400 ms start offset.
        animation.setDuration(200);
        animation.setStartOffset(400);
        // set interpolator for overshoot effect
        animation.setInterpolator(getActivity(), android.R.anim.overshoot_interpolator);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = null;
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.backup_dialog, null);
        dialog = new Dialog(getActivity());
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAuth = FirebaseAuth.getInstance();

        storage = FirebaseStorage.getInstance();
        // Create a storage reference from our app
        storageRef = storage.getReference();

        context = getContext();
        db = DatabaseHelper.newInstance(context, null);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.backup_dialog, container, false);
        rootView.findViewById(R.id.close_btn).setOnClickListener(this);

        // Uses the child fragment manager, so the preference fragment shares this dialog's
        // lifecycle; each call adds a fresh instance.
        getChildFragmentManager().beginTransaction().add(R.id.backup_frame_layout,
                new PageBackupPreference()).commit();

        if (mAuth == null) {
            // A non-cancelable prompt whose button dismisses it and finishes the host activity.
            new AlertDialog.Builder(activity).setTitle(R.string.common_signin_button_text).setMessage(
                    R.string.the_application_should_be_restarted_after_the_restore).setCancelable(false).
                    setPositiveButton(R.string.common_signin_button_text, (dialog, which) -> {
                        dialog.dismiss();
                        getActivity().finish();
                    }).create().show();
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Only the close button has this listener, so no other id is expected.
        if (v.getId() == R.id.close_btn) {
            closeDialog();
        }
    }

    public String text = "";

    interface Listener {
        void onAcceptedEvent();
    }


    public static void startBackupProcess() {
    }

    /**
     * One cloud backup entry whose device and date are read from its storage file name.
     */
    static class BackupItem {
        StorageReference storageReference;
        String deviceName;
        long date;
        String title;

        BackupItem(StorageReference storageReference) {
            this.storageReference = storageReference;
            // The file name (without extension) is Base64 encoded JSON holding the device and the date
            String encodedName = storageReference.getName().substring(0, this.storageReference.getName().lastIndexOf("."));
            String json = new String(Base64.decode(encodedName, Base64.DEFAULT));
            JsonObject jsonObject = new Gson().fromJson(json, JsonObject.class);
            deviceName = jsonObject.get("device").getAsString();
            date = jsonObject.get("date").getAsLong();
            title = title;
        }
    }

    /**
     * Preference screen that runs every backup and restore action. Taps are routed in
     * onPreferenceTreeClick, file picks return through the two activity-result launchers, and
     * Firebase and AsyncTask callbacks drive the multi-step flows and report through
     * showAlertMessage.
     */
    public static class PageBackupPreference extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Firebase handles assigned in onCreatePreferences; the static helpers fetch their own
         * instances instead of using these.
         */
        private FirebaseStorage storage;
        private StorageReference storageRef;
        private FirebaseAuth mAuth;

        /**
         * Set to true when the user cancels a restore progress dialog and reset at the start of
         * each cloud restore. Import listeners poll it to stop part-way, and result handlers check
         * it first to report a stopped process.
         */
        private boolean restoreProcessTerminated = false;
        /**
         * Checked before the result code when a document backup reports back, so while it is true
         * the user is told the process was stopped.
         */
        private boolean backupProcessTerminated = false;

        @Override
        public void onPause() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public boolean onPreferenceTreeClick(@NonNull Preference preference) {
            switch (preference.getKey()) {
                case "backup":
                    offlineBackup();
                    break;
                case "restore":
                    offlineRestore();
                    break;
                case "backup_to_cloud":
                    onlineBackup();
                    break;
                case "restore_from_cloud":
                    onlineRestore();
                    break;
                case "restore_from_cloud_for_old_apps":
                    onlineRestoreFromOldApps();
                    break;
                case "account_info":
                    // Tapped while nobody is signed in, the row offers the sign-in.
                    if (mAuth.getCurrentUser() == null)
                        ((SettingActivity) activity).signIn();
                    break;
                case "backup_path":
                    break;
                case "online_backup_manager":
                    break;
            }
            return super.onPreferenceTreeClick(preference);
        }


        /**
         * Uploads a backup of one or more units to the cloud. A Separated app backs up only its
         * own package. Other app types first show a checklist of installed units, with row 0
         * pre-checked, and upload the ticked ones in sequence. Row 0 is the active unit whenever
         * that unit is installed.
         */
        private void onlineBackup() {
            if (getActivity() == null) {
                return;
            }


            // Connectivity is checked before any progress dialog appears, so offline users get
            // only the message.
            if (!Helper.isNetworkAvailable(activity)) {
                showAlertMessage(getView(), getContext(), getString(R.string.fui_no_internet));
                return;
            }


            if (Configuration.getAppType(getContext()) == Configuration.AppType.Separated) {
                // A unit carrying only this app's package id, which also names the remote folder
                // the upload goes to.
                AppUnit appUnit = new AppUnit();
                appUnit.package_id = getContext().getPackageName();
                List<AppUnit> appUnitList = new ArrayList<>();
                appUnitList.add(appUnit);
                ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(R.string.please_wait,
                        R.string.preference_backup_creating_backup);
                progressDialogFragment.show(getActivity().getSupportFragmentManager(), "progress_dialog_fragment");
                // The listener dismisses the progress dialog, maps the final code to a message and
                // refreshes the cloud summary once the upload's metadata has been written.
                startOnlineBackupProcessRecursive(getContext(), appUnitList, 0, new BackupRestoreProcessListener() {
                    @Override
                    public void onFinished(boolean state, int resultCode) {
                        ProgressDialogFragment.dismiss(progressDialogFragment, getActivity());
                        // Starts as the success text, so a code outside the four handled cases
                        // keeps it.
                        int message = R.string.preference_backup_successful;
                        if (resultCode == BackupRestoreProcessListener.result_success) {
                            message = R.string.preference_backup_successful;
                        } else if (resultCode == BackupRestoreProcessListener.result_file_not_found) {
                            message = R.string.app_name;
                        } else if (resultCode == BackupRestoreProcessListener.result_failed) {
                            message = R.string.preference_backup_fail;
                        } else if (resultCode == BackupRestoreProcessListener.result_no_internet_connection) {
                            message = R.string.fui_no_internet;
                        }
                        showAlertMessage(getView(), getContext(), getString(message));
                    }

                    @Override
                    public void onMetadataUpdated() {
                        loadCloudBackupMetadata();
                    }
                });
            } else {

                AppUnit currentAppUnit = DictionaryConfiguration.getActiveAppUnit(getContext());
                List<AppUnit> appUnitList = Manager.getInstance(getContext()).getAppUnitObjects();
                List<AppUnit> installedAndAvailableUnitList = new ArrayList<>();

                // Row positions the user has ticked; row 0 starts ticked. Positions refer to the
                // sorted list, so the sort below must happen before the adapter reads this set.
                Set<Integer> checkedIndexes = new HashSet<>();
                checkedIndexes.add(0);

                // Only installed and available units are offered. Each gets order 1, and the
                // active one is lowered to 0 so it sorts first. Example: installed units A, B
                // (active) and C get 1, 0, 1, sort to B, A, C, and B is ticked.
                for (AppUnit appUnit : appUnitList) {
                    if (AppUnitUtils.isInstalledAndAvailable(appUnit.uid, getContext())) {
                        appUnit.orderId = 1;
                        installedAndAvailableUnitList.add(appUnit);

                        if (currentAppUnit != null && appUnit.getUid().equals(currentAppUnit.getUid())) {
                            appUnit.orderId = 0;
                        }
                    }
                }

                // Subtracting small non-negative order values cannot overflow. Collections.sort is
                // stable, so units with equal order keep the manager's order.
                Collections.sort(installedAndAvailableUnitList, (p1, p2) -> p1.orderId - p2.orderId); // To compare integer values


                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.create_a_backup);
                builder.setNegativeButton(android.R.string.cancel, null);
                // The dialog's own item callback is null, so ticking is done by each row's click
                // listener; the adapter renders numbered, checkable rows from a copy of the sorted
                // list.
                builder.setAdapter(new ArrayAdapter<AppUnit>(getContext(), R.layout.list_app_item_v5, R.id.app_title,
                        installedAndAvailableUnitList.toArray(new AppUnit[0])) {
                    // Locale read once per adapter; its language picks the localized title and
                    // icon for every row.
                    final Locale defaultLocale = LanguageManager.getCurrentLocale(context);

                    @Override
                    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

                        // The base ArrayAdapter fills app_title from toString(); the localized
                        // title overwrites it below.
                        View rowView = super.getView(position, convertView, parent);

                        AppUnit appUnit = getItem(position);

                        TextView numberView = rowView.findViewById(R.id.number);
                        TextView titleView = rowView.findViewById(R.id.app_title);
                        TextView descriptionView = rowView.findViewById(R.id.app_description);

                        ImageView imageView = rowView.findViewById(R.id.app_icon);

                        CheckBox checkBox = rowView.findViewById(R.id.app_checkbox);
                        TextView isInstallStatusView = rowView.findViewById(R.id.app_install_status);

                        // Every row here passed the installed check, but it is checked again on
                        // each bind. A row whose unit is no longer available is disabled, ignores
                        // clicks and shows the install-status label.
                        boolean isInstalled = AppUnitUtils.isInstalledAndAvailable(appUnit.getUid(), getContext());
                        // The checked state is rebuilt from checkedIndexes on every bind, because
                        // row views are recycled while scrolling.
                        checkBox.setChecked(checkedIndexes.contains(position));
                        isInstallStatusView.setVisibility(isInstalled ? View.GONE : View.VISIBLE);
                        rowView.setEnabled(isInstalled);
                        titleView.setEnabled(isInstalled);
                        descriptionView.setEnabled(isInstalled);
                        imageView.setEnabled(isInstalled);
                        numberView.setEnabled(isInstalled);
                        rowView.setClickable(isInstalled);
                        checkBox.setEnabled(isInstalled);
                        // The checkbox itself ignores taps; the row's click listener toggles it,
                        // which keeps the box and the set in step.
                        checkBox.setClickable(false);


                        // Rows are numbered from 1: position 0 shows "1".
                        numberView.setText(position + 1 + "");
                        titleView.setText(appUnit.getTitle().getData(defaultLocale.getLanguage()));

                        String descriptionText = "";

                        descriptionView.setText(descriptionText);

                        // A relative icon name is expanded into a full URL built from the package
                        // id and that name; values that already start with http are used as they
                        // are. Picasso shows the generic icon if loading fails.
                        if (appUnit.icon != null) {
                            String iconPath = appUnit.icon.getData(defaultLocale.getLanguage());
                            if (iconPath != null && !iconPath.startsWith("http")) {
                                iconPath = String.format("http://icons.example/apps/icons/%s_%s.png", appUnit.getPackageId(), iconPath);
                            }
                            Picasso.get().load(iconPath)
                                    .error(R.drawable.ic_android_grey600_36dp)
                                    .into(imageView);
                        } else {
                            imageView.setImageResource(R.drawable.ic_android_grey600_36dp);
                        }


                        // Toggles the box and mirrors the new state into the set. A Set's remove
                        // takes an Object, so position is boxed and that row index itself is
                        // removed.
                        rowView.setOnClickListener(v -> {
                            checkBox.setChecked(!checkBox.isChecked());
                            if (checkBox.isChecked()) {
                                checkedIndexes.add(position);
                            } else {
                                checkedIndexes.remove(position);
                            }
                        });

                        return rowView;
                    }
                }, null);

                // Collects ticked rows in the set's iteration order, which need not match row
                // order, skipping any index outside the list. With nothing ticked the recursive
                // call gets an empty list and reports failure at once, which dismisses the
                // progress dialog.
                builder.setPositiveButton(R.string.create_a_backup, (dialog1, which) -> {
                    List<AppUnit> backupAppUnitList = new ArrayList<>();
                    for (Integer index : checkedIndexes) {
                        if (index >= 0 && index < installedAndAvailableUnitList.size()) {
                            AppUnit appUnit = installedAndAvailableUnitList.get(index);
                            backupAppUnitList.add(appUnit);
                        }
                    }
                    ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(R.string.please_wait,
                            R.string.preference_backup_creating_backup);
                    progressDialogFragment.show(getActivity().getSupportFragmentManager(), "progress_dialog_fragment");

                    startOnlineBackupProcessRecursive(getContext(), backupAppUnitList, 0, new BackupRestoreProcessListener() {
                        @Override
                        public void onFinished(boolean state, int resultCode) {
                            Log.v("trace", "trace: finished 1 : " + state + " : " + resultCode);
                            ProgressDialogFragment.dismiss(progressDialogFragment, getActivity());
                            int message = R.string.preference_backup_successful;
                            if (resultCode == BackupRestoreProcessListener.result_success) {
                                message = R.string.preference_backup_successful;
                            } else if (resultCode == BackupRestoreProcessListener.result_file_not_found) {
                                message = R.string.app_name;
                            } else if (resultCode == BackupRestoreProcessListener.result_failed) {
                                message = R.string.preference_backup_fail;
                            } else if (resultCode == BackupRestoreProcessListener.result_no_internet_connection) {
                                message = R.string.fui_no_internet;
                            }
                            showAlertMessage(getView(), getContext(), getString(message));
                        }
                    });
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }

        /**
         * Uploads units one after another. The listener given to startOnlineBackupProcess starts
         * index+1 when an upload finishes, and only after the last index is the caller's listener
         * told. The caller therefore hears the last unit's state and code: with three units, 0, 1
         * and 2 run in turn and unit 2's result is reported. Metadata updates are forwarded for
         * every unit.
         */
        public static void startOnlineBackupProcessRecursive(Context context, List<AppUnit> appUnitList,
                                                             int index, BackupRestoreProcessListener listener) {

            // An empty list fails at once. The guard lets an index equal to the size pass, so
            // callers start at 0 and advance only while index+1 is in range, as the callback below
            // does.
            if (index > appUnitList.size() || appUnitList.size() == 0) {
                if (listener != null) {
                    listener.onFinished(false, BackupRestoreProcessListener.result_failed);
                }
                return;
            }

            AppUnit appUnit = appUnitList.get(index);

            // Each unit has its own database file named after its uid, e.g. uid "en" opens
            // "en.db"; a null uid passes a null name.
            DatabaseHelper databaseHelper = DatabaseHelper.instance(context, appUnit.uid != null ? appUnit.uid  + ".db" : null);
            startOnlineBackupProcess(context, databaseHelper, appUnit, new BackupRestoreProcessListener() {

                @Override
                public void onFinished(boolean state, int resultCode) {
                    if (index + 1 < appUnitList.size()) {
                        startOnlineBackupProcessRecursive(context, appUnitList, index + 1, listener);
                    } else {
                        if (listener != null) {
                            listener.onFinished(state, resultCode);
                        }
                    }
                }

                @Override
                public void onMetadataUpdated() {
                    if (listener != null) {
                        listener.onMetadataUpdated();
                    }
                }
            });
        }

        /**
         * Backs up one unit's database to "<user uid>/apps/<package id>/data.backup" in the
         * default bucket. On a pool thread it streams the gzipped export into a cache temp file,
         * then uploads that file. On success it clears the stored last-error text, reports
         * success, writes custom metadata with device, time and item counts, and fires
         * onMetadataUpdated. On failure it stores the exception message for the cloud summary to
         * show.
         */
        public static void startOnlineBackupProcess(Context context, DatabaseHelper databaseHelper, AppUnit appUnit, BackupRestoreProcessListener listener) {
            FirebaseAuth mAuth = FirebaseAuth.getInstance();
            StorageReference storageRef = FirebaseStorage.getInstance().getReference();


            // Without a signed-in user the listener is told that the backup failed, without
            // onStarted.
            if (mAuth == null || mAuth.getCurrentUser() == null) {
                if (listener != null) {
                    listener.onFinished(false, BackupRestoreProcessListener.result_failed);
                }
                return;
            }


            // executeOnExecutor with THREAD_POOL_EXECUTOR runs this in parallel instead of queuing
            // it behind other AsyncTasks started with execute().
            new AsyncTask<String, String, String>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    if (listener != null) {
                        listener.onStarted();
                    }
                }

                @Override
                protected String doInBackground(String... strings) {
                    GZIPOutputStream gzipOutputStream = null;
                    // Example: user uid "u1" and package "p1" give "u1/apps/p1/data.backup". Every
                    // backup of the same unit targets this one object, so a later upload replaces
                    // the earlier one.
                    String remotePath = mAuth.getCurrentUser().getUid() + "/apps/" + appUnit.getPackageId() + "/data.backup";
                    try {
                        // A one-slot array lets the export callback hand its counts to the upload
                        // success handler, since local variables captured by inner classes must be
                        // effectively final.
                        final BackupProcessData[] backupProcessData = {null};
                        // Compress data to a temporary file
                        File tempFile = File.createTempFile("compressed_data", ".gz", context.getCacheDir());
                        FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
                        gzipOutputStream = new GZIPOutputStream(fileOutputStream);


                        // Export data
                        databaseHelper.exportDataV2Streaming(gzipOutputStream, true, context, new BackupRestoreProcessListener() {
                            // Forwards each export progress step to the caller's listener.
                            @Override
                            public void onExported(String text, int progress, int total) {
                                super.onExported(text, progress, total);
                                listener.onExported(text, progress, total);
                            }

                            @Override
                            public void onFinished(boolean state, BackupProcessData processData) {
                                super.onFinished(state, processData);
                                listener.onFinished(state, processData);
                                backupProcessData[0] = processData;
                            }
                        });

                        // Closing writes the gzip trailer and flushes everything to the temp file
                        // before it is read for upload. The finally block closes again, which
                        // GZIPOutputStream ignores once closed.
                        gzipOutputStream.close();

                        // Upload the compressed file to Firebase
                        FileInputStream inputStream = new FileInputStream(tempFile);
                        // putStream uploads asynchronously, so doInBackground returns right away;
                        // the listeners below finish the work later on the main thread.
                        StorageReference backupRef = storageRef.child(remotePath);
                        UploadTask uploadTask = backupRef.putStream(inputStream);

                        // Register observers to listen for when the upload is done or if it fails
                        uploadTask.addOnFailureListener(exception -> {
                            // Handle unsuccessful uploads
                            exception.printStackTrace();
                            if (context != null) {
                                // Stored under backup_online_last_exception so
                                // loadCloudBackupMetadata can show it in red; a successful upload
                                // clears it to an empty string.
                                Configuration.setLastValue(context, "backup_online_last_exception", exception.getMessage());
                            }
                            if (listener != null) {
                                listener.onFinished(false, BackupRestoreProcessListener.result_failed);
                            }
                            tempFile.delete();
                            Log.v("trace", "trace: fail: 3 : " + (listener != null));
                        }).addOnProgressListener(taskSnapshot -> {
                            // Percentage of bytes sent, e.g. 256 KB of 1024 KB gives 25.0; it is
                            // only logged.
                            double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                            Log.v("trace", "trace: upload: Upload is " + progress + "% done");
                        }).addOnSuccessListener(taskSnapshot -> {
                            if (context != null) {
                                Configuration.setLastValue(context, "backup_online_last_exception", "");
                            }

                            if (listener != null) {
                                // Success is reported before the metadata write, so the caller
                                // doesn't wait for it; onMetadataUpdated follows only if that
                                // write succeeds.
                                listener.onFinished(true, BackupRestoreProcessListener.result_success);
                            }
                            // Custom metadata travels with the stored object. "time" is epoch
                            // milliseconds as text, which the restore rows and the summary parse
                            // back with Long.parseLong.
                            StorageMetadata.Builder metadataBuilder = new StorageMetadata.Builder()
                                    .setCustomMetadata("device", Helper.getDeviceName())
                                    .setCustomMetadata("time", "" + System.currentTimeMillis());

                            if (backupProcessData[0] != null) {
                                metadataBuilder.setCustomMetadata("favorite", "" + backupProcessData[0].getFavoriteCount());
                                metadataBuilder.setCustomMetadata("bookmark", "" + backupProcessData[0].getBookmarkCount());
                                metadataBuilder.setCustomMetadata("bookmarkitem", "" + backupProcessData[0].getBookmarkItemCount());
                                metadataBuilder.setCustomMetadata("note", "" + backupProcessData[0].getNoteCount());
                                metadataBuilder.setCustomMetadata("history", "" + backupProcessData[0].getHistoryCount());
                                metadataBuilder.setCustomMetadata("edited", "" + backupProcessData[0].getEditedItemCount());
                                metadataBuilder.setCustomMetadata("added", "" + backupProcessData[0].getAddedItemCount());
                                // The category count is written only when positive, so the summary
                                // leaves that line out for units without categories.
                                if (backupProcessData[0].getCategoryCount() > 0) {
                                    metadataBuilder.setCustomMetadata("category", "" + backupProcessData[0].getCategoryCount());
                                }
                            }

                            StorageMetadata metadata = metadataBuilder.build();

                            backupRef.updateMetadata(metadata)
                                    .addOnSuccessListener(storageMetadata -> {
                                        if (listener != null) {
                                            listener.onMetadataUpdated();
                                        }
                                    });
                            // Removes the cache copy once the upload has succeeded; the failure
                            // handler deletes it too.
                            tempFile.delete();
                        });

                    } catch (IOException | JSONException e) {
                        // Any exception before the upload starts, including one from the export,
                        // reports result_failed to the caller.
                        e.printStackTrace();
                        if (listener != null) {
                            listener.onFinished(false, BackupRestoreProcessListener.result_failed);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (listener != null) {
                            listener.onFinished(false, BackupRestoreProcessListener.result_failed);
                        }
                    } finally {
                        // Second close attempt for the case where an exception skipped the close
                        // above.
                        if (gzipOutputStream != null) {
                            try {
                                gzipOutputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }

        /**
         * The Single app type restores from a list of every cloud backup in the user's folder;
         * every other type restores only this package's backup.
         */
        private void onlineRestore() {
            if (Configuration.getAppType(getContext()) == Configuration.AppType.Single) {
                onlineRestoreForSuperApp();
            } else {
                onlineRestoreForSeparatedApps();
            }
        }

        /**
         * Lists the package folders under the user's apps path, keeps those that match a known
         * unit, and shows them as a checklist ordered active, installed, then others. The ticked
         * ones are downloaded and imported. With no activity or no signed-in user it returns
         * silently; offline it shows a message first.
         */
        private void onlineRestoreForSuperApp() {

            restoreProcessTerminated = false;
            if (getActivity() == null) {
                return;
            }

            if (mAuth == null || mAuth.getCurrentUser() == null) {
                return;
            }


            if (!Helper.isNetworkAvailable(activity)) {
                showAlertMessage(getView(), getContext(), getString(R.string.fui_no_internet));
                return;
            }


            // Cancelling this dialog sets restoreProcessTerminated.
            ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(R.string.please_wait, -1);
            progressDialogFragment.show(getActivity().getSupportFragmentManager(), "restore_progress_dialog_fragment");
            progressDialogFragment.setOnCancelListener((dialog, which) -> restoreProcessTerminated = true);


            {
                // onComplete arrives with folder names before their metadata; each metadata fetch
                // that succeeds later calls onMetadataFetched, which redraws the open list so size
                // and age appear.
                getBackupFiles(new GettingBackupFileListener() {

                    // Kept on the listener object so onMetadataFetched can refresh the dialog that
                    // onComplete builds.
                    AlertDialog alertDialog;
                    ArrayAdapter arrayAdapter;

                    @Override
                    public void onComplete(boolean state, List<AppDataHolder> appDataHolderList) {
                        ProgressDialogFragment.dismiss(progressDialogFragment, getActivity());
                        // state is false when the listing failed, in which case the list is null.
                        if (!state) {
                            showAlertMessage(getView(), getContext(), getString(R.string.error_occurs));
                            return;
                        }
                        if (appDataHolderList.size() == 0) {
                            showAlertMessage(getView(), getContext(), getString(R.string.backup_not_found));
                            return;
                        }


                        // Sort keys are 1 for the active unit, 2 for another installed unit and 3
                        // otherwise, and only the active unit ticks row 0. Example: backups for B
                        // (installed), A (active) and C (not installed) get 2, 1, 3, show as A, B,
                        // C, and A is ticked.
                        Set<Integer> checkedIndexes = new HashSet<>();
                        List<AppDataHolder> installedAndAvailableUnitList = new ArrayList<>();
                        AppUnit currentAppUnit = DictionaryConfiguration.getActiveAppUnit(getContext());
                        for (AppDataHolder appDataHolder : appDataHolderList) {

                            // Folders whose name matches no known unit are dropped from the
                            // chooser.
                            AppUnit appUnit = DictionaryConfiguration.findAppUnitByPackageId(appDataHolder.packageId, getContext());
                            if (appUnit != null) {
                                appDataHolder.relatedAppUnit = appUnit;
                                appDataHolder.index = 3;

                                // These backups sit in this user's own folder; the null project
                                // later makes the download use the default bucket.
                                appDataHolder.dataHolder = new DataHolder(mAuth.getCurrentUser().getUid(), null, null);

                                if (currentAppUnit != null && appUnit.getUid().equals(currentAppUnit.getUid())) {
                                    appDataHolder.index = 1;
                                    checkedIndexes.add(0);
                                } else if (AppUnitUtils.isInstalledAndAvailable(appUnit.getUid(), getContext())) {
                                    appDataHolder.index = 2;
                                }

                                installedAndAvailableUnitList.add(appDataHolder);
                            }
                        }

                        // Ascending order, so lower keys are listed first.
                        Collections.sort(installedAndAvailableUnitList, (p1, p2) -> p1.index - p2.index); // To compare integer values

                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                        builder.setTitle(R.string.edit_dialog_restore);
                        builder.setNegativeButton(android.R.string.cancel, null);
                        builder.setAdapter(arrayAdapter = new ArrayAdapter<AppDataHolder>(getContext(), R.layout.list_app_item_v5, R.id.app_title,
                                installedAndAvailableUnitList.toArray(new AppDataHolder[0])) {
                            // Locale read once per adapter for titles and icons.
                            final Locale defaultLocale = LanguageManager.getCurrentLocale(context);

                            @Override
                            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

                                View rowView = super.getView(position, convertView, parent);

                                AppDataHolder appDataHolder = getItem(position);

                                TextView numberView = rowView.findViewById(R.id.number);
                                TextView titleView = rowView.findViewById(R.id.app_title);
                                TextView descriptionView = rowView.findViewById(R.id.app_description);

                                ImageView imageView = rowView.findViewById(R.id.app_icon);

                                CheckBox checkBox = rowView.findViewById(R.id.app_checkbox);
                                TextView isInstallStatusView = rowView.findViewById(R.id.app_install_status);

                                // Rows for units that aren't installed stay listed but are
                                // disabled and can't be ticked, because the row ignores clicks.
                                boolean isInstalled = AppUnitUtils.isInstalledAndAvailable(appDataHolder.relatedAppUnit.uid, getContext());
                                // Rebuilt from the set on each bind, since row views are recycled.
                                checkBox.setChecked(checkedIndexes.contains(position));
                                isInstallStatusView.setVisibility(isInstalled ? View.GONE : View.VISIBLE);
                                rowView.setEnabled(isInstalled);
                                titleView.setEnabled(isInstalled);
                                descriptionView.setEnabled(isInstalled);
                                imageView.setEnabled(isInstalled);
                                numberView.setEnabled(isInstalled);
                                rowView.setClickable(isInstalled);
                                checkBox.setEnabled(isInstalled);
                                checkBox.setClickable(false);


                                numberView.setText(position + 1 + "");
                                titleView.setText(appDataHolder.relatedAppUnit.getTitle().getData(defaultLocale.getLanguage()));


                                // The description is the object's size text followed by the
                                // friendly age derived from its "time" value. It stays empty until
                                // the metadata fetch for that folder has succeeded.
                                String descriptionText = "";
                                if (appDataHolder.storageMetadata != null) {
                                    descriptionText = Helper.bytes2String(appDataHolder.storageMetadata.getSizeBytes());
                                    if (appDataHolder.storageMetadata.getCustomMetadata("time") != null) {
                                        descriptionText += ",   " + Helper.getFriendlyTimeDiffer(Long.parseLong(appDataHolder.storageMetadata.getCustomMetadata("time")), getContext());
                                    }
                                }

                                descriptionView.setText(descriptionText);

                                if (appDataHolder.relatedAppUnit.icon != null) {
                                    String iconPath = appDataHolder.relatedAppUnit.icon.getData(defaultLocale.getLanguage());
                                    if (iconPath != null && !iconPath.startsWith("http")) {
                                        // Relative icon names are expanded with the
                                        // app_units_icon_format string resource, with the package
                                        // id first and the name second.
                                        iconPath = String.format(getString(R.string.app_units_icon_format), appDataHolder.relatedAppUnit.getPackageId(), iconPath);
                                    }
                                    Picasso.get().load(iconPath)
                                            .error(R.drawable.ic_android_grey600_36dp)
                                            .into(imageView);
                                } else {
                                    imageView.setImageResource(R.drawable.ic_android_grey600_36dp);
                                }


                                // Toggles the box and mirrors it into the set; remove receives the
                                // boxed position.
                                rowView.setOnClickListener(v -> {
                                    checkBox.setChecked(!checkBox.isChecked());
                                    if (checkBox.isChecked()) {
                                        checkedIndexes.add(position);
                                    } else {
                                        checkedIndexes.remove(position);
                                    }
                                });

                                return rowView;
                            }
                        }, null);

                        // Ticked rows are handed to startRestoringFromFs, which downloads them and
                        // then imports them one unit at a time.
                        builder.setPositiveButton(R.string.preference_restore, (dialog1, which) -> {
                            List<AppDataHolder> backupAppUnitList = new ArrayList<>();

                            for (Integer index : checkedIndexes) {
                                if (index >= 0 && index < installedAndAvailableUnitList.size()) {
                                    AppDataHolder appDataHolder = installedAndAvailableUnitList.get(index);
                                    backupAppUnitList.add(appDataHolder);
                                }
                            }
                            startRestoringFromFs(backupAppUnitList);
                        });

                        alertDialog = builder.create();
                        alertDialog.show();
                    }

                    @Override
                    public void onMetadataFetched() {
                        if (alertDialog != null && alertDialog.isShowing()) {
                            if (arrayAdapter != null) {
                                arrayAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                });
            }
        }


        /**
         * Downloads this package's single backup from the user's folder in the default bucket into
         * a temp file, then imports it into the default database. One progress dialog shows
         * download bytes and then import item counts. Cancelling sets the flag that the import
         * polls.
         */
        private void onlineRestoreForSeparatedApps() {
            restoreProcessTerminated = false;
            if (getActivity() == null) {
                return;
            }

            if (mAuth == null || mAuth.getCurrentUser() == null) {
                return;
            }

            if (!Helper.isNetworkAvailable(activity)) {
                showAlertMessage(getView(), getContext(), getString(R.string.fui_no_internet));
                return;
            }


            ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(R.string.please_wait, -1);
            progressDialogFragment.show(getActivity().getSupportFragmentManager(), "restore_progress_dialog_fragment");
            progressDialogFragment.setOnCancelListener((dialog, which) -> restoreProcessTerminated = true);

            String packageName = getContext().getPackageName();
            String storagePath = mAuth.getCurrentUser().getUid() + "/apps/" + packageName + "/data.backup";

            // An empty address selects the default bucket.
            getFileFromFirebaseStorage("", storagePath, new onStorageCompleteListener() {
                @Override
                public void onSuccess(File file) {

                    // A cancel during the download takes effect here, once the file has arrived
                    // and before any import.
                    if (restoreProcessTerminated) {
                        showAlertMessage(getView(), getContext(), getString(R.string.process_stopped));
                        return;
                    }

                    if (activity == null) {
                        return;
                    }
                    // Restores into the default database; the file argument is used because it is
                    // non-null, so the null Uri is never read.
                    startOfflineRestoreProcess(file, null, DatabaseHelper.newInstance(activity, null), new BackupRestoreProcessListener() {

                        @Override
                        public void onFinished(boolean state, int resultCode) {
                            ProgressDialogFragment.dismiss(progressDialogFragment, activity);

                            if (getView() != null) {
                                int messageRID = R.string.preference_restore_successfull;

                                // A cancel takes precedence over the result code. On success a
                                // non-cancelable dialog is also shown, and its OK button
                                // relaunches MainActivity.
                                if (restoreProcessTerminated) {
                                    messageRID = R.string.process_stopped;
                                } else if (resultCode == BackupRestoreProcessListener.result_success) {
                                    messageRID = R.string.preference_restore_successfull;
                                    AlertDialog alertDialog = new AlertDialog.Builder(activity).setTitle(messageRID).setMessage(R.string.the_application_should_be_restarted_after_the_restore).setCancelable(false).
                                            setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                                // NEW_TASK with CLEAR_TASK discards the current
                                                // task, so the app starts again on top of the
                                                // restored data.
                                                Intent i = new Intent(getContext(), MainActivity.class);
                                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                startActivity(i);
                                            }).create();
                                    alertDialog.show();
                                } else if (resultCode == BackupRestoreProcessListener.result_failed) {
                                    messageRID = R.string.preference_restore_error;
                                }
                                showAlertMessage(getView(), getContext(), getString(messageRID));
                            }
                        }

                    }, new DatabaseHelper.DataImportListener() {
                        @Override
                        public boolean isProcessTerminated() {
                            return restoreProcessTerminated;
                        }

                        @Override
                        public void onImport(final int currentItem, int totalItem) {
                            if (activity != null) {
                                // The import calls this off the main thread, so the message update
                                // is posted to the UI thread; it shows the current item number.
                                activity.runOnUiThread(() -> progressDialogFragment.setMessage(getString(R.string.edit_dialog_restore) + "...\n" + currentItem));
                            }
                        }
                    });
                }

                @Override
                public void onFailure(Exception exception) {
                    ProgressDialogFragment.dismiss(progressDialogFragment, activity);

                    String message;
                    // Object-not-found means no backup exists for this package and gets its own
                    // message; other errors show the localized exception text.
                    if (((StorageException) exception).getErrorCode() == StorageException.ERROR_OBJECT_NOT_FOUND) {
                        message = getString(R.string.preference_backup_dropbox_404);
                    } else {
                        message = activity.getString(R.string.error_occurs) + ": " + exception.getLocalizedMessage();
                    }
                    if (getView() != null) {
                        Snackbar.make(getView(), message, Toast.LENGTH_SHORT).setAction(R.string.snackbar_close_text, view -> {
                        }).show();
                    }
                }

                @Override
                public void onProgress(long transferedBytes, long totalBytes) {
                    if (activity != null) {
                        // Example: 512 KB of 2048 KB shows both sizes and (int)(100 * 512 /
                        // 2048.0) = 25%.
                        activity.runOnUiThread(() -> progressDialogFragment.setMessage(getString(R.string.downloading) + "...\n" + Helper.bytes2String(transferedBytes) + "/" + Helper.bytes2String(totalBytes) + "\n" + (int) (100 * transferedBytes / (double) totalBytes) + "%"));
                    }
                }
            });
        }


        /**
         * Finds Realtime Database user records whose email equals the signed-in email and lists
         * the backups stored under each record's uid, possibly in another project's bucket. They
         * are offered in the same checklist as the super-app restore. An account without an email
         * returns silently.
         */
        private void onlineRestoreFromOldApps() {
            restoreProcessTerminated = false;
            if (getActivity() == null) {
                return;
            }

            if (mAuth == null || mAuth.getCurrentUser() == null) {
                return;
            }

            if (mAuth.getCurrentUser().getEmail() == null) {
                return;
            }


            if (!Helper.isNetworkAvailable(activity)) {
                showAlertMessage(getView(), getContext(), getString(R.string.fui_no_internet));
                return;
            }


            ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(R.string.please_wait, -1);
            progressDialogFragment.show(getActivity().getSupportFragmentManager(), "restore_progress_dialog_fragment");
            progressDialogFragment.setOnCancelListener((dialog, which) -> restoreProcessTerminated = true);


            progressDialogFragment.setMessage(getString(R.string.process_started));
            // Queries users by their email child. Each match's key is taken as a uid, and its
            // project child later chooses the storage bucket.
            FirebaseDatabase.getInstance().getReference()
                    .child("users")
                    .orderByChild("email")
                    .equalTo(mAuth.getCurrentUser().getEmail())
                    .get().addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            Log.e("trace", "trace: Error getting data" + task.getException().getMessage());
                            showAlertMessage(getView(), getContext(), activity.getString(R.string.error_occurs) + ": " + task.getException().getMessage());
                            ProgressDialogFragment.dismiss(progressDialogFragment, activity);
                            return;
                        }
                        // No matching record means there is nothing to offer, so the dialog is
                        // dismissed with a not-found message.
                        if (task.getResult() == null || task.getResult().getChildrenCount() == 0) {
                            showAlertMessage(getView(), context, activity.getString(R.string.backup_not_found));
                            ProgressDialogFragment.dismiss(progressDialogFragment, activity);
                            return;
                        }

                        // Each match becomes a DataHolder; the listings for all of them are
                        // appended to the one appDataHolderList.
                        List<DataHolder> dataHolders = new ArrayList<>();
                        List<AppDataHolder> appDataHolderList = new ArrayList<>();
                        for (DataSnapshot dataSnapshot : task.getResult().getChildren()) {
                            String uid = dataSnapshot.getKey();
                            String email = (String) dataSnapshot.child("email").getValue();
                            String project = (String) dataSnapshot.child("project").getValue();
                            dataHolders.add(new DataHolder(uid, email, project));
                        }

                        progressDialogFragment.setMessage(getString(R.string.process_started));

                        // A cancel during the query stops here, before any listing starts.
                        if (restoreProcessTerminated) {
                            Snackbar.make(getView(), getString(R.string.process_stopped), Toast.LENGTH_SHORT).setAction(R.string.snackbar_close_text, null).show();
                            return;
                        }
                        // Accounts are listed one after another; onComplete fires after the last
                        // one, or as soon as a listing fails.
                        getFileListFromFirebaseStorageRecursive(dataHolders, 0, appDataHolderList, new FirebaseStorageCompleteListener() {

                            AlertDialog alertDialog;
                            ArrayAdapter arrayAdapter;

                            @Override
                            public void onComplete() {
                                ProgressDialogFragment.dismiss(progressDialogFragment, activity);
                                // Checked after the listings, so a cancel made during them means
                                // no chooser is shown.
                                if (restoreProcessTerminated) {
                                    return;
                                }


                                AppUnit currentAppUnit = DictionaryConfiguration.getActiveAppUnit(getContext());
                                Set<Integer> checkedIndexes = new HashSet<>();
                                List<AppDataHolder> installedAndAvailableUnitList = new ArrayList<>();

                                // Folders that match no known unit are skipped; the rest are kept
                                // whether installed or not.
                                for (AppDataHolder appDataHolder : appDataHolderList) {
                                    AppUnit appUnit = DictionaryConfiguration.findAppUnitByPackageId(appDataHolder.packageId, getContext());

                                    if (appUnit == null) {
                                        continue;
                                    }

                                    appDataHolder.relatedAppUnit = appUnit;
                                    installedAndAvailableUnitList.add(appDataHolder);

                                    // Uses the same 1, 2, 3 keys as the super-app restore, with
                                    // the active unit ticking row 0.
                                    if (currentAppUnit != null && appDataHolder.relatedAppUnit.getUid().equals(currentAppUnit.uid)) {
                                        appDataHolder.index = 1;
                                        checkedIndexes.add(0);
                                    } else if (AppUnitUtils.isInstalledAndAvailable(appDataHolder.relatedAppUnit.uid, getContext())) {
                                        appDataHolder.index = 2;
                                    } else {
                                        appDataHolder.index = 3;
                                    }
                                }

                                // Ascending and stable, so within a key the rows keep their
                                // listing order.
                                Collections.sort(installedAndAvailableUnitList, (p1, p2) -> p1.index - p2.index); // To compare integer values

                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                                builder.setTitle(R.string.edit_dialog_restore);
                                builder.setNegativeButton(android.R.string.cancel, null);
                                builder.setAdapter(arrayAdapter = new ArrayAdapter<AppDataHolder>(getContext(), R.layout.list_app_item_v5, R.id.app_title,
                                        installedAndAvailableUnitList.toArray(new AppDataHolder[0])) {
                                    // Locale read once per adapter for titles and icons.
                                    final Locale defaultLocale = LanguageManager.getCurrentLocale(context);

                                    @Override
                                    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

                                        View rowView = super.getView(position, convertView, parent);

                                        AppDataHolder appDataHolder = getItem(position);

                                        TextView numberView = rowView.findViewById(R.id.number);
                                        TextView titleView = rowView.findViewById(R.id.app_title);
                                        TextView descriptionView = rowView.findViewById(R.id.app_description);

                                        ImageView imageView = rowView.findViewById(R.id.app_icon);

                                        CheckBox checkBox = rowView.findViewById(R.id.app_checkbox);
                                        TextView isInstallStatusView = rowView.findViewById(R.id.app_install_status);

                                        // Units that aren't installed are shown disabled and can't
                                        // be ticked.
                                        boolean isInstalled = AppUnitUtils.isInstalledAndAvailable(appDataHolder.relatedAppUnit.uid, getContext());
                                        checkBox.setChecked(checkedIndexes.contains(position));
                                        isInstallStatusView.setVisibility(isInstalled ? View.GONE : View.VISIBLE);
                                        rowView.setEnabled(isInstalled);
                                        titleView.setEnabled(isInstalled);
                                        descriptionView.setEnabled(isInstalled);
                                        imageView.setEnabled(isInstalled);
                                        numberView.setEnabled(isInstalled);
                                        rowView.setClickable(isInstalled);
                                        checkBox.setEnabled(isInstalled);
                                        checkBox.setClickable(false);


                                        numberView.setText(position + 1 + "");
                                        titleView.setText(appDataHolder.relatedAppUnit.getTitle().getData(defaultLocale.getLanguage()));


                                        // Empty until this folder's metadata is attached; then it
                                        // shows size and friendly age.
                                        String descriptionText = "";
                                        if (appDataHolder.storageMetadata != null) {
                                            descriptionText = Helper.bytes2String(appDataHolder.storageMetadata.getSizeBytes());
                                            if (appDataHolder.storageMetadata.getCustomMetadata("time") != null) {
                                                descriptionText += ",   " + Helper.getFriendlyTimeDiffer(Long.parseLong(appDataHolder.storageMetadata.getCustomMetadata("time")), getContext());
                                            }
                                        }

                                        descriptionView.setText(descriptionText);

                                        if (appDataHolder.relatedAppUnit.icon != null) {
                                            String iconPath = appDataHolder.relatedAppUnit.icon.getData(defaultLocale.getLanguage());
                                            if (iconPath != null && !iconPath.startsWith("http")) {
                                                // Relative icon names become full URLs from the
                                                // package id and the name; absolute ones are kept.
                                                iconPath = String.format("http://icons.example/apps/icons/%s_%s.png", appDataHolder.relatedAppUnit.getPackageId(), iconPath);
                                            }
                                            Picasso.get().load(iconPath)
                                                    .error(R.drawable.ic_android_grey600_36dp)
                                                    .into(imageView);
                                        } else {
                                            imageView.setImageResource(R.drawable.ic_android_grey600_36dp);
                                        }


                                        // Toggles the box and keeps the set of ticked positions in
                                        // step.
                                        rowView.setOnClickListener(v -> {
                                            checkBox.setChecked(!checkBox.isChecked());
                                            if (checkBox.isChecked()) {
                                                checkedIndexes.add(position);
                                            } else {
                                                checkedIndexes.remove(position);
                                            }
                                        });

                                        return rowView;
                                    }
                                }, null);

                                // Each chosen row carries its own DataHolder, so its download uses
                                // that account's uid and project bucket.
                                builder.setPositiveButton(R.string.preference_restore, (dialog1, which) -> {
                                    List<AppDataHolder> backupAppUnitList = new ArrayList<>();

                                    for (Integer index : checkedIndexes) {
                                        if (index >= 0 && index < installedAndAvailableUnitList.size()) {
                                            AppDataHolder appDataHolder = installedAndAvailableUnitList.get(index);
                                            backupAppUnitList.add(appDataHolder);
                                        }
                                    }
                                    startRestoringFromFs(backupAppUnitList);
                                });

                                alertDialog = builder.create();
                                alertDialog.show();
                            }

                            @Override
                            public void onMetadataFetched() {
                                if (alertDialog != null && alertDialog.isShowing()) {
                                    if (arrayAdapter != null) {
                                        arrayAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        });
                    });
        }


        /**
         * Downloads the chosen backups and then imports them in order, finishing with a prompt to
         * restart. A failed download is skipped, so only the backups that arrived are restored. If
         * none arrived, the user sees an error instead.
         */
        private void startRestoringFromFs(List<AppDataHolder> backupAppUnitList) {
            ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(R.string.please_wait, -1);
            progressDialogFragment.show(getActivity().getSupportFragmentManager(), "restore_progress_dialog_fragment");
            // Cancelling sets restoreProcessTerminated.
            progressDialogFragment.setOnCancelListener((dialog, which) -> restoreProcessTerminated = true);

            List<FileAppDataHolder> fileAppDataHolderList = new ArrayList<>();
            // Downloads finish before any import starts; fileAppDataHolderList holds one entry for
            // each download that succeeded.
            getFilesFromFirebaseStorageRecursive(backupAppUnitList, 0, fileAppDataHolderList, () -> {
                if (fileAppDataHolderList.size() == 0) {
                    ProgressDialogFragment.dismiss(progressDialogFragment, activity);
                    showAlertMessage(getView(), getContext(), activity.getString(R.string.error_occurs));
                    return;
                }
                startRestoringFilesRecursive(fileAppDataHolderList, 0, () -> {
                    ProgressDialogFragment.dismiss(progressDialogFragment, activity);
                    // Shown after the last import, whatever each import's result was; OK
                    // relaunches MainActivity in a cleared task.
                    AlertDialog alertDialog = new AlertDialog.Builder(activity).setMessage(R.string.the_application_should_be_restarted_after_the_restore).setCancelable(false).
                            setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                Intent i = new Intent(getContext(), MainActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            }).create();
                    alertDialog.show();
                });
            });
        }


        /**
         * Imports fileAppDataHolderList[index] into its unit's "<uid>.db" database. When that
         * import finishes, successful or not, it chains to the next index, and completeListener
         * fires once after the last. Callers must pass a non-empty list, since index 0 is read
         * unconditionally.
         */
        private void startRestoringFilesRecursive(List<FileAppDataHolder> fileAppDataHolderList, int index, CompleteListener completeListener) {

            FileAppDataHolder fileAppDataHolder = fileAppDataHolderList.get(index);

            DatabaseHelper databaseHelper = DatabaseHelper.instance(getContext(), fileAppDataHolder.appDataHolder.relatedAppUnit.uid + ".db");
            startOfflineRestoreProcess(fileAppDataHolder.file, null, databaseHelper, new BackupRestoreProcessListener() {
                @Override
                public void onFinished(boolean state, int resultCode) {
                    if (index + 1 < fileAppDataHolderList.size()) {
                        startRestoringFilesRecursive(fileAppDataHolderList, index + 1, completeListener);
                        return;
                    }
                    completeListener.onComplete();
                }
            }, new DatabaseHelper.DataImportListener() {
                @Override
                public boolean isProcessTerminated() {
                    // Imports started here can't be cancelled, because this always answers false.
                    return false;
                }

                @Override
                public void onImport(int currentItem, int totalItem) {
                }
            });
        }


        /**
         * An empty list (no unit checked) completes at once with nothing downloaded. Downloads
         * run one after another, and the listener fires once after the last index.
         */
        private void getFilesFromFirebaseStorageRecursive(List<AppDataHolder> appDataHolderList, int index, List<FileAppDataHolder> resultList, CompleteListener listener) {
            if (appDataHolderList.isEmpty()) {
                listener.onComplete();
                return;
            }
            // Callers start at 0, and the recursion advances only while index+1 is in range.
            AppDataHolder appDataHolder = appDataHolderList.get(index);


            // Built from the holder's account uid and package folder, e.g.
            // "u1/apps/p1/data.backup".
            String remotePath = appDataHolder.dataHolder.uid + "/apps/" + appDataHolder.packageId + "/data.backup";

            String projectAddress = "";
            if (appDataHolder.dataHolder.project != null && !appDataHolder.dataHolder.project.isEmpty()) {
                projectAddress = "gs://" + appDataHolder.dataHolder.project + ".appspot.com";
            }

            Log.v("trace", "trace: " + remotePath + " :" + projectAddress + ":");

            getFileFromFirebaseStorage(projectAddress, remotePath, new onStorageCompleteListener() {
                @Override
                public void onSuccess(File file) {


                    // Results are appended in download order, which is the order of the chosen
                    // list.
                    resultList.add(new FileAppDataHolder(file, appDataHolder));
                    if (index + 1 < appDataHolderList.size()) {
                        getFilesFromFirebaseStorageRecursive(appDataHolderList, index + 1, resultList, listener);
                        return;
                    }
                    listener.onComplete();
                }

                @Override
                public void onFailure(Exception exception) {
                    // A failed download is dropped and the chain moves on to the next index.
                    if (index + 1 < appDataHolderList.size()) {
                        getFilesFromFirebaseStorageRecursive(appDataHolderList, index + 1, resultList, listener);
                        return;
                    }
                    listener.onComplete();
                }

                @Override
                public void onProgress(long transferredBytes, long totalBytes) {

                }
            });

        }


        /**
         * Lists the folders under "<uid>/apps/" in the default bucket, one per backed-up package,
         * and reports them immediately. Each folder's data.backup metadata is fetched in parallel
         * and attached to its holder when it arrives, with a callback per arrival. A signed-in
         * user is required.
         */
        private void getBackupFiles(GettingBackupFileListener listener) {
            FirebaseAuth mAuth = FirebaseAuth.getInstance();
            FirebaseStorage mStorage = FirebaseStorage.getInstance();
            StorageReference storageRef = mStorage.getReference();


            String storagePath = mAuth.getCurrentUser().getUid() + "/apps/";

            // Get a reference to the storage service using the default Firebase App
            StorageReference listRef = storageRef.child(storagePath);

            listRef.listAll()
                    .addOnFailureListener(e -> {
                        // Uh-oh, an error occurred!
                        listener.onComplete(false, null);
                    })
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful() || task.getResult() == null) {
                            listener.onComplete(false, null);
                            return;
                        }


                        ListResult storageResult = task.getResult();

                        List<AppDataHolder> appDataHolderList = new ArrayList<>();
                        // Only prefixes, the sub-folders, are read, and their names are package
                        // ids; objects stored directly under apps are ignored.
                        for (StorageReference reference : storageResult.getPrefixes()) {

                            // dataHolder is null here; the super-app restore fills it in for the
                            // units it matches.
                            AppDataHolder appDataHolder = new AppDataHolder(reference.getName(), null);
                            appDataHolderList.add(appDataHolder);

                            Log.v("trace", "trace path: " + reference.getName());
                            reference.child("data.backup").getMetadata().addOnSuccessListener(storageMetadata -> {
                                appDataHolder.storageMetadata = storageMetadata;
                                listener.onMetadataFetched();
                                Log.v("trace", "trace: getMetadata: " + reference.child("data.backup").getPath());
                            }).addOnFailureListener(e -> {
                                Log.v("trace", "trace: getMetadata: error:" + e.getMessage());
                            });
                        }
                        // Called before any metadata has arrived; the list is complete, but
                        // holders lack storageMetadata until their own fetch succeeds.
                        listener.onComplete(true, appDataHolderList);
                    });
        }

        /**
         * Lists the package folders under "<uid>/apps" for dataHolderList[index], appends a holder
         * tied to that account for each folder, then recurses to the next account. The list must
         * be non-empty and index within it.
         */
        private void getFileListFromFirebaseStorageRecursive(List<DataHolder> dataHolderList, int index, List<AppDataHolder> resultList, FirebaseStorageCompleteListener listener) {


            DataHolder dataHolder = dataHolderList.get(index);
            // The bucket comes from the record's project name, so each matched account is listed
            // in its own project's bucket rather than the default one; a record without a project
            // name is listed in the default bucket.
            String masterFirebaseEndpoint = "gs://" + dataHolder.project + ".appspot.com";

            FirebaseStorage mStorage = dataHolder.project == null || dataHolder.project.isEmpty() ? FirebaseStorage.getInstance() : FirebaseStorage.getInstance(masterFirebaseEndpoint);
            StorageReference listRef = mStorage.getReference(dataHolder.uid + "/apps");


            listRef.listAll()
                    .addOnSuccessListener(listResult -> {
                        for (StorageReference storageReference : listResult.getPrefixes()) {
                            AppDataHolder appDataHolder = new AppDataHolder(storageReference.getName(), dataHolder);
                            resultList.add(appDataHolder);


                            Log.v("trace", "tracefb: 1 prefix: " + storageReference.getPath() + " : " + storageReference.getName());

                            // Metadata is attached to the holder whenever it arrives, and no
                            // listener is told.
                            storageReference.child("data.backup").getMetadata().addOnSuccessListener(storageMetadata -> {
                                appDataHolder.storageMetadata = storageMetadata;
                                Log.v("trace", "trace fb: " + storageReference.getName());
                            });
                        }

                        if (index + 1 < dataHolderList.size()) {
                            getFileListFromFirebaseStorageRecursive(dataHolderList, index + 1, resultList, listener);
                            return;
                        }
                        listener.onComplete();
                    })
                    .addOnFailureListener(e -> {
                        // Uh-oh, an error occurred!
                        Log.v("trace", "tracefb: error: " + e.getMessage());

                        listener.onComplete();
                    });
        }

        private void getFileFromFirebaseStorage(String firebaseAddress, String remotePath, onStorageCompleteListener listener) {
            Log.v("trace", "trace: getFileFromFirebaseStorage:" + firebaseAddress + ": " + remotePath);

            FirebaseStorage mStorage;
            if (firebaseAddress == null || firebaseAddress.isEmpty()) {
                mStorage = FirebaseStorage.getInstance();
            } else {
                mStorage = FirebaseStorage.getInstance(firebaseAddress);
            }

            StorageReference reference = mStorage.getReference(remotePath);

            File file;
            try {
                // A new temp file with a "temp" prefix and ".backup" suffix in the default temp
                // directory; it isn't deleted here, so the file belongs to the caller.
                file = File.createTempFile("temp", ".backup");
            } catch (IOException e) {
                listener.onFailure(e);
                return;
            }

            reference.getFile(file)
                    .addOnSuccessListener(taskSnapshot -> {
                        listener.onSuccess(file);
                    }).addOnFailureListener(exception -> {
                        listener.onFailure(exception);
                    }).addOnProgressListener(taskSnapshot -> {
                        listener.onProgress(taskSnapshot.getBytesTransferred(), taskSnapshot.getTotalByteCount());
                    });
        }

        /**
         * Callbacks for a single download.
         */
        interface onStorageCompleteListener {
            void onSuccess(File file);

            void onFailure(Exception exception);

            void onProgress(long transferred, long total);
        }

        /**
         * Ends a chain without a value; results travel through lists shared by the caller.
         */
        interface CompleteListener {
            void onComplete();
        }

        /**
         * onComplete ends an account-listing chain; onMetadataFetched is meant for metadata
         * arriving later.
         */
        interface FirebaseStorageCompleteListener {
            void onComplete();

            void onMetadataFetched();
        }


        /**
         * One account whose backups may be restored. Its uid names the storage folder, a non-empty
         * project picks the bucket, and email is kept from the database lookup.
         */
        static class DataHolder {
            public String email;
            public String uid;
            public String project;

            public DataHolder(String uid, String email, String project) {
                this.uid = uid;
                this.email = email;
                this.project = project;
            }
        }

        /**
         * One backed-up package folder, with its owning account, its storage metadata once
         * fetched, and the unit it matched. index serves only as a sort key: 1 active, 2
         * installed, 3 other.
         */
        static class AppDataHolder {
            public String packageId;
            public DataHolder dataHolder;
            public StorageMetadata storageMetadata;
            public AppUnit relatedAppUnit;
            public int index;

            public AppDataHolder(String packageId, DataHolder dataHolder) {
                this.packageId = packageId;
                this.dataHolder = dataHolder;
            }
        }

        /**
         * A downloaded temp file paired with the package holder it was fetched for.
         */
        static class FileAppDataHolder {
            public File file;
            public AppDataHolder appDataHolder;

            public FileAppDataHolder(File file, AppDataHolder appDataHolder) {
                this.file = file;
                this.appDataHolder = appDataHolder;
            }
        }

        /**
         * onComplete carries the folder list, or false with null; onMetadataFetched fires once for
         * each metadata arrival.
         */
        private interface GettingBackupFileListener {
            void onComplete(boolean result, List<AppDataHolder> appDataHolderList);

            void onMetadataFetched();
        }


        /**
         * Writes one unit's gzipped export to the Uri through the content resolver or, without a
         * Uri, to backupPath. It then reopens the Uri, reads the first gunzipped line and parses
         * it as JSON to check the result, logging duration and heap change. The code goes to
         * onFinished on the main thread: success, file-not-found or failed. It relies on the
         * static context and activity.
         */
        public static void startOfflineBackupProcess(File backupPath, Uri uri, AppUnit appUnit, DatabaseHelper databaseHelper, BackupRestoreProcessListener listener) {


            AsyncTask<String, String, Integer> asyncTask = new AsyncTask<String, String, Integer>() {
                @Override
                protected Integer doInBackground(String... text) {

                    try {
                        // Adds a fixed 500 ms wait before the export starts.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    long startTime = System.currentTimeMillis();
                    // Heap in use before the export; the change after it is logged in whole
                    // megabytes.
                    long memoryBefore = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
                    OutputStream outputStream = null;
                    GZIPOutputStream gzipOutputStream = null;
                    try {
                        // The Uri takes precedence; backupPath is used only when uri is null.
                        if (uri != null) {
                            outputStream = context.getContentResolver().openOutputStream(uri);
                        } else {
                            outputStream = new FileOutputStream(backupPath);
                        }
                        // gzip wraps the raw stream. The finally block closes gzip first, which
                        // writes its trailer, and then the raw stream.
                        gzipOutputStream = new GZIPOutputStream(outputStream);
                        // Streaming export
                        databaseHelper.exportDataV2Streaming(gzipOutputStream, true, activity, listener);

                        // Ensure all data is written to file
                        gzipOutputStream.flush();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        Log.e("PageBackup", "Backup file not found", e);
                        // result_file_not_found, which the document-backup handler shows as
                        // backup_not_found.
                        return BackupRestoreProcessListener.result_file_not_found;
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e("PageBackup", "IO error during backup", e);
                        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.SETTINGS, AnalyticHelper.ACTION.BACKUP_FAIL, context);
                        return BackupRestoreProcessListener.result_failed;
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("PageBackup", "Unexpected error during backup", e);
                        FirebaseCrashlytics.getInstance().recordException(e);
                        return BackupRestoreProcessListener.result_failed;
                    } finally {
                        if (gzipOutputStream != null) {
                            try {
                                gzipOutputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    try {

                        // The check reads back from the Uri, so it examines what was written to
                        // the picked document.
                        InputStream fis = context.getContentResolver().openInputStream(uri);

                        // Read back the first line of the written backup
                        BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new BufferedInputStream(fis))));
                        // The first line of the gunzipped backup must hold a complete JSON object;
                        // a parse error is caught below and becomes result_failed.
                        String data = reader.readLine();
                        reader.close();
                        Timber.v("restoretrace: data:" + data);
                        JSONObject jsonObject = new JSONObject(data);
                        Timber.v("restoretrace: export data: " + jsonObject);

                        long duration = System.currentTimeMillis() - startTime;
                        long memoryAfter = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
                        // Example: heap use growing by 52,428,800 bytes gives 50 MB, and integer
                        // division drops any remainder.
                        long memoryUsed = (memoryAfter - memoryBefore) / 1024 / 1024; // MB

                        Log.d("PageBackup", "Export completed - Duration: " + duration + "ms, Memory: " + memoryUsed + "MB");

                        // Track backup success
                        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.SETTINGS, AnalyticHelper.ACTION.BACKUP_SUCCESS, context);

                        return BackupRestoreProcessListener.result_success;
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        Log.e("PageBackup", "Backup file not found", e);
                        return BackupRestoreProcessListener.result_file_not_found;
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e("PageBackup", "IO error during backup", e);
                        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.SETTINGS, AnalyticHelper.ACTION.BACKUP_FAIL, context);
                        return BackupRestoreProcessListener.result_failed;
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("PageBackup", "Unexpected error during backup", e);
                        FirebaseCrashlytics.getInstance().recordException(e);
                        return BackupRestoreProcessListener.result_failed;
                    }
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    if (listener != null) {
                        listener.onStarted();
                    }
                }

                @Override
                protected void onProgressUpdate(String... values) {
                    super.onProgressUpdate(values);
                    if (values != null && values.length > 0) {
                        Log.d("PageBackup", "Export progress: " + values[0]);
                    }
                }

                @Override
                protected void onPostExecute(Integer result) {
                    super.onPostExecute(result);
                    if (listener != null) {
                        // Pass the specific result to the listener
                        listener.onFinished(result == BackupRestoreProcessListener.result_success, result);
                    }
                }
            };

            asyncTask.execute("");
        }

        /**
         * Backs up units in sequence, building a file name for each unit and calling
         * startOfflineBackupProcess. Each later step passes a null Uri, so only the first unit
         * goes to the given document and the rest go to files in directory. The caller hears only
         * the last unit's result.
         */
        public static void startOfflineBackupProcessRecursive(Context context, File directory, Uri uri, List<AppUnit> appUnitList,
                                                              int index, BackupRestoreProcessListener listener) {

            // Without a context nothing can be opened, so this fails at once.
            if (context == null) {
                if (listener != null) {
                    listener.onFinished(false, BackupRestoreProcessListener.result_failed);
                }
                return;
            }

            // An empty list fails at once; the callback below only advances while index+1 is in
            // range.
            if (index > appUnitList.size() || appUnitList.size() == 0) {
                if (listener != null) {
                    listener.onFinished(false, BackupRestoreProcessListener.result_failed);
                }
                return;
            }

            AppUnit appUnit = appUnitList.get(index);


            // An empty uid selects the default database, otherwise "<uid>.db"; getUid() must not
            // be null here.
            DatabaseHelper databaseHelper = appUnit.getUid().isEmpty() ? DatabaseHelper.newInstance(context, null) :
                    DatabaseHelper.instance(context, appUnit.getUid() + ".db");


            Calendar calendarInstance = Calendar.getInstance();
            calendarInstance.setTimeInMillis(System.currentTimeMillis());
            Date date = calendarInstance.getTime();
            // 24-hour or 12-hour pattern depending on the user's setting; lowercasing turns AM/PM
            // into am/pm.
            SimpleDateFormat ft = new SimpleDateFormat(Configuration.is24HourFormat(context) ? "dd.MM.yyyy-HH.mm" : "dd.MM.yyyy-hh.mm a");
            String dateTimeStr = ft.format(date).toLowerCase();
            // The name is "<uid or package id>_<date-time>_<device>.backup"; after spaces become
            // dashes, a device named "My Phone" ends the name with "_My-Phone.backup".
            String fileName = (appUnit.getUid().isEmpty() ? appUnit.getPackageId() : appUnit.getUid()) + "_" + dateTimeStr + "_" + Helper.getDeviceName() + ".backup";
            fileName = fileName.replace(" ", "-");
            File tempFile = new File(directory, fileName);
            // When a Uri is given, the writer uses it and ignores this file.
            startOfflineBackupProcess(tempFile, uri, appUnit, databaseHelper, new BackupRestoreProcessListener() {
                @Override
                public void onFinished(boolean state, int resultCode) {
                    if (index + 1 < appUnitList.size()) {
                        startOfflineBackupProcessRecursive(context, directory, null, appUnitList, index + 1, listener);
                    } else {
                        if (listener != null) {
                            listener.onFinished(state, resultCode);
                        }
                    }
                }
            });
        }

        private void offlineBackupOld() {
        }

        /**
         * Builds a suggested file name in the same pattern as the per-unit backups, using this
         * app's package name. It then opens the system create-document picker; the chosen Uri
         * arrives in createBackupActivityResultLauncher.
         */
        private void offlineBackup() {
            Calendar calendarInstance = Calendar.getInstance();
            calendarInstance.setTimeInMillis(System.currentTimeMillis());
            SimpleDateFormat ft = new SimpleDateFormat(Configuration.is24HourFormat(context) ? "dd.MM.yyyy-HH.mm" : "dd.MM.yyyy-hh.mm a");
            String dateTimeStr = ft.format(calendarInstance.getTime()).toLowerCase();
            String fileName = context.getPackageName() + "_" + dateTimeStr + "_" + Helper.getDeviceName() + ".backup";
            fileName = fileName.replace(" ", "-");

            // Let the user choose where to save the backup
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_TITLE, fileName);

            createBackupActivityResultLauncher.launch(intent);
        }

        /**
         * Backs up this app's own package to the picked Uri behind a progress dialog and maps the
         * returned code to a message; a set stop flag takes precedence over the code.
         */
        private void startOfflineBackupVersion30(Uri uri) {
            List<AppUnit> appUnitList = new ArrayList<>();
            AppUnit appUnit = new AppUnit();
            appUnit.package_id = getContext().getPackageName();
            appUnitList.add(appUnit);

            ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(R.string.please_wait,
                    R.string.preference_backup_creating_backup);
            progressDialogFragment.show(getActivity().getSupportFragmentManager(), "progress_dialog_fragment");


            // The directory is null; with a single unit the Uri is always used, so no file in a
            // directory is written.
            startOfflineBackupProcessRecursive(getContext(), null, uri, appUnitList, 0, new BackupRestoreProcessListener() {
                @Override
                public void onFinished(boolean state, int resultCode) {
                    Timber.v("finish code: " + resultCode);
                    ProgressDialogFragment.dismiss(progressDialogFragment, getActivity());
                    int message = R.string.preference_backup_successful;
                    if (backupProcessTerminated) {
                        message = R.string.process_stopped;
                    } else if (resultCode == BackupRestoreProcessListener.result_success) {
                        message = R.string.preference_backup_successful;
                    } else if (resultCode == BackupRestoreProcessListener.result_file_not_found) {
                        message = R.string.backup_not_found;
                    } else if (resultCode == BackupRestoreProcessListener.result_failed) {
                        message = R.string.preference_backup_fail;
                    }
                    showAlertMessage(getView(), getContext(), getString(message));
                }
            });
        }

        /**
         * Imports a gzipped backup into databaseHelper on a background task, reading from file, or
         * from uri when file is null. Success also marks the app as restored in Configuration.
         * importListener lets the import poll for cancellation and report progress. The listener
         * gets onStarted on the main thread before the work and onFinished with the code after it.
         */
        private void startOfflineRestoreProcess(File file, Uri uri, DatabaseHelper databaseHelper, BackupRestoreProcessListener listener, DatabaseHelper.DataImportListener importListener) {

            AsyncTask<String, String, Integer> asyncTask = new AsyncTask<String, String, Integer>() {
                @Override
                protected Integer doInBackground(String... text) {
                    try {
                        // Fixed 500 ms wait before the import begins.
                        Thread.sleep(500);
                    } catch (Exception e) {
                        // ignored
                    }

                    int result;
                    try {
                        InputStream inputStream = file != null ? new FileInputStream(file) : context.getContentResolver().openInputStream(uri);
                        // A file that isn't gzip data makes GZIPInputStream throw a ZipException,
                        // which is an IOException, so the result is result_failed.
                        GZIPInputStream gzipInputStream = new GZIPInputStream(new BufferedInputStream(inputStream));
                        // true means the import completed, so the app is flagged as restored;
                        // false maps to result_failed.
                        if (databaseHelper.importDataStreaming(gzipInputStream, importListener, activity)) {
                            Configuration.setAppRestored(activity, true);
                            result = BackupRestoreProcessListener.result_success;
                        } else {
                            result = BackupRestoreProcessListener.result_failed;
                        }
                    } catch (IOException e) {
                        result = BackupRestoreProcessListener.result_failed;
                    }
                    return result;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    if (listener != null) {
                        listener.onStarted();
                    }
                }

                @Override
                protected void onPostExecute(Integer result) {
                    super.onPostExecute(result);
                    if (listener != null) {
                        // Runs on the main thread; state is true only for result_success.
                        listener.onFinished(result == BackupRestoreProcessListener.result_success, result);
                    }
                }
            };

            asyncTask.execute("");
        }

        /**
         * Opens the system document picker for any file type; the chosen Uri is handled by
         * restoreBackupActivityResultLauncher.
         */
        public void offlineRestore() {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            restoreBackupActivityResultLauncher.launch(intent);
        }

        /**
         * Registered in a field initialiser so it exists before the fragment starts, as the
         * activity-result API requires. Only RESULT_OK with data starts a restore, so cancelling
         * the picker does nothing.
         */
        ActivityResultLauncher<Intent> restoreBackupActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {

            Log.v("trace", "trace: 1");
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent data = result.getData();

                if (data != null) {
                    Uri uri = data.getData();
                    startOfflineRestore(uri);
                    Log.v("trace", "Trace: URI: " + uri);
                    Timber.v("URI:0." + uri);
                    Timber.v("URI:1." + uri);
                    Timber.v("URI:2." + uri.getPath());
                    Timber.v("URI:3." + uri.getEncodedPath());
                }
            }
        });


        /**
         * Asks BackupController to set up or cancel online backup, matching the online_auto_backup
         * switch in the default shared preferences.
         */
        private void updateOnlineBackupStatus() {
            if (getActivity() == null) {
                return;
            }
            if (BravolorReferenceManager.getSystemDefaultSharedPreferences(getActivity()).getBoolean("online_auto_backup", false)) {
                BackupController.setOnlineBackup(getActivity());
            } else {
                BackupController.cancelOnlineBackup(getActivity());
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("online_auto_backup")) {
                updateOnlineBackupStatus();
            } else if (key.equals("offline_auto_backup")) {

            }
        }

        /**
         * A Snackbar on the view, whose close action just dismisses it, is preferred. With no view
         * a long Toast on the context is shown instead, and with neither nothing is shown.
         */
        private static void showAlertMessage(View view, Context context, String title) {
            if (view != null) {
                Snackbar.make(view, title, Toast.LENGTH_SHORT).setAction(R.string.snackbar_close_text, view1 -> {
                }).show();
            } else if (context != null) {
                Toast toast = Toast.makeText(context, title, Toast.LENGTH_LONG);
                toast.show();
            }
        }

        /**
         * Fills the online_backup_category summary with HTML about this package's cloud backup.
         * Offline it shows the summary cached by the last successful load. Online it reads the
         * object's custom metadata and builds lines for the last error, time and device, and item
         * counts, then caches the result for the offline case.
         */
        private void loadCloudBackupMetadata() {
            if (getActivity() == null) {
                return;
            }
            if (mAuth == null || mAuth.getCurrentUser() == null) {
                return;
            }

            PreferenceCategory cloudBackupPreference = findPreference("online_backup_category");
            if (cloudBackupPreference != null) {

                if (!Helper.isNetworkAvailable(getActivity())) {
                    // Cached HTML from the last successful load; empty if none was ever stored.
                    String text = Configuration.getLastValue(getActivity(), "online_backup_metadata_summary", "");
                    cloudBackupPreference.setSummary(Html.fromHtml(text));
                    return;
                }

                // The same path the Separated upload writes to, so this describes this package's
                // backup only.
                String packageName = Helper.getPackageName(context);
                String storagePath = mAuth.getCurrentUser().getUid() + "/apps/" + packageName + "/data.backup";
                // Create a reference to the file whose metadata we want to retrieve
                StorageReference backupRef = storageRef.child(storagePath);

                backupRef.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                    @Override
                    public void onSuccess(StorageMetadata storageMetadata) {
                        Log.v("trace", "trace: loadCloudBackupMetadata: " + storageMetadata.toString());
                        String timeStr = storageMetadata.getCustomMetadata("time");
                        String deviceName = storageMetadata.getCustomMetadata("device");

                        String favoriteCount = storageMetadata.getCustomMetadata("favorite");
                        String bookmarkCount = storageMetadata.getCustomMetadata("bookmark");
                        String bookmarkItemCount = storageMetadata.getCustomMetadata("bookmarkitem");
                        String historyCount = storageMetadata.getCustomMetadata("history");
                        String noteCount = storageMetadata.getCustomMetadata("note");
                        String addedCount = storageMetadata.getCustomMetadata("added");
                        String editedCount = storageMetadata.getCustomMetadata("edited");
                        String categoryCount = storageMetadata.getCustomMetadata("category");

                        String summary = "";


                        if (getActivity() != null) {
                            String lastError = Configuration.getLastValue(getActivity(), "backup_online_last_exception", "");


                            // A stored upload error appears first, in red; a later successful
                            // upload clears it.
                            if (!lastError.isEmpty()) {
                                summary += "<font color='red'>" + lastError + "</font><br>";
                            }
                        }


                        if (timeStr != null) {
                            // "time" was written as epoch milliseconds, so parseLong turns it back
                            // into a timestamp for the friendly age; the device name is appended
                            // when present.
                            summary += getString(R.string.preference_backup_last_backup) + " " + Helper.getFriendlyTimeDiffer(Long.parseLong(timeStr), getActivity());
                            summary += (deviceName != null ? " / " + deviceName : "") + "<br>";
                        }

                        // Each count line appears only when its feature check passes and the count
                        // was recorded in the metadata; the numeric page arguments are passed as
                        // they stand.
                        if (Configuration.getPageAvailability(getActivity(), 3)) {
                            if (favoriteCount != null) {
                                summary += getString(R.string.preference_backup_favorities) + ": " + favoriteCount + "<br>";
                            }
                        }

                        if (Configuration.getPageAvailability(getActivity(), 5)) {
                            if (bookmarkCount != null) {
                                summary += getString(R.string.preference_backup_bookmarks) + ": " + bookmarkCount + "<br>";
                            }
                        }

                        // The bookmark-item line uses the same page check as the bookmark line.
                        if (Configuration.getPageAvailability(getActivity(), 5)) {
                            if (bookmarkItemCount != null) {
                                summary += getString(R.string.bookmark_item) + ": " + bookmarkItemCount + "<br>";
                            }
                        }

                        if (Configuration.getPageAvailability(getActivity(), 2)) {
                            if (historyCount != null) {
                                summary += getString(R.string.preference_backup_history_list) + ": " + historyCount + "<br>";
                            }
                        }

                        if (Configuration.getPageAvailability(getActivity(), 8)) {
                            if (noteCount != null) {
                                summary += getString(R.string.preference_backup_notes) + ": " + noteCount + "<br>";
                            }
                        }

                        if (Configuration.isSupportAddWord(getActivity())) {
                            if (addedCount != null) {
                                summary += getString(R.string.added_words) + ": " + addedCount + "<br>";
                            }
                        }

                        if (Configuration.isSupportEditWord(getActivity())) {
                            if (editedCount != null) {
                                summary += getString(R.string.edited_words) + ": " + editedCount + "<br>";
                            }
                        }

                        if (Configuration.isCategoryModeEnabled(getActivity())) {
                            if (categoryCount != null) {
                                // Written last, so it has no trailing line break.
                                summary += getString(R.string.category) + ": " + categoryCount;
                            }
                        }

                        Configuration.setLastValue(getActivity(), "online_backup_metadata_summary", summary);
                        // Html.fromHtml renders the font colour and the line breaks.
                        cloudBackupPreference.setSummary(Html.fromHtml(summary));

                        Log.v("trace", "trace: loadCloudBackupMetadata 4 : " + summary);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        Log.v("trace", "trace: " + exception.getMessage());
                    }
                });
            }
        }

        private interface ValidationListener {
            void onComplete(boolean success, String appName);
        }

        /**
         * Streams the top-level JSON object of a gzipped backup from uri without loading the whole
         * file, keeping the value of its "name" property and skipping every other value.
         * onComplete reports success only when a name was found. A stream that can't be opened,
         * data that isn't gzip, or a top level that isn't an object all give null and failure.
         */
        private static void validateBackupFile(File file, Uri uri, ValidationListener listener) {

            AsyncTask<String, String, String> asyncTask = new AsyncTask<String, String, String>() {
                @Override
                protected String doInBackground(String... strings) {
                    String appName = null;
                    try {
                        // Open the file input stream
                        InputStream fis = context.getContentResolver().openInputStream(uri);


                        // Create a GzipInputStream to handle gzip decompression
                        GZIPInputStream gzipInputStream = new GZIPInputStream(new BufferedInputStream(fis));

                        // Read the JSON content using JsonReader
                        try (JsonReader reader = new JsonReader(new InputStreamReader(gzipInputStream, StandardCharsets.UTF_8))) {
                            // Begin reading the JSON object
                            reader.beginObject();
                            // Example: {"name":"p1","data":[...]} gives "p1"; if "name" appears
                            // more than once, the last value wins.
                            while (reader.hasNext()) {
                                String name = reader.nextName();
                                if (name.equals("name")) {
                                    appName = reader.nextString();
                                } else {
                                    // Skip other properties
                                    reader.skipValue();
                                }
                            }

                            // End reading the JSON object
                            reader.endObject();
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    return appName;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected void onPostExecute(String appName) {
                    super.onPostExecute(appName);
                    if (listener != null) {
                        // Success means a non-null name was read.
                        listener.onComplete(appName != null, appName);
                    }
                }
            };

            asyncTask.execute("");
        }


        /**
         * Validates the picked file, chooses the target database from the backup's package name
         * and imports it. Separated apps accept only a backup whose name equals this package and
         * restore into the default database. Other types need a known, installed unit for that
         * name and restore into its "<uid>.db". The progress dialog appears when the import
         * starts, and cancelling it sets the stop flag.
         */
        public void startOfflineRestore(Uri uri) {
            Timber.v("trace: startOfflineRestore: " + uri);
            ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(R.string.please_wait, -1);
            progressDialogFragment.setOnCancelListener((dialog, which) -> restoreProcessTerminated = true);


            // A Uri without a path is ignored without any message.
            if (uri.getPath() != null) {
                validateBackupFile(null, uri, (success, appName) -> {

                    if (!success) {
                        showAlertMessage(null, getContext(), getString(R.string.preference_restore_error));
                        return;
                    }

                    if (activity == null) {
                        return;
                    }

                    DatabaseHelper databaseHelper;

                    if (Configuration.getAppType(getContext()) == Configuration.AppType.Separated) {
                        // appName is non-null after a successful validation, so a mismatch with
                        // this package rejects the file.
                        if (appName != null && !appName.equals(Helper.getPackageName(getContext()))) {
                            showAlertMessage(null, getContext(), getString(R.string.preference_restore_error));
                            return;
                        }
                        databaseHelper = DatabaseHelper.newInstance(activity, null);
                    } else {
                        // The backup's name is looked up as a package id among known units; a
                        // missing or uninstalled unit can't be restored.
                        AppUnit appUnit = DictionaryConfiguration.findAppUnitByPackageId(appName, getContext());
                        if (appUnit == null || !AppUnitUtils.isInstalledAndAvailable(appUnit.getUid(), getContext())) {
                            showAlertMessage(getView(), getContext(), getString(R.string.the_dictionary_is_not_installed));
                            return;
                        }
                        databaseHelper = DatabaseHelper.instance(getContext(), appUnit.getUid() + ".db");
                    }

                    startOfflineRestoreProcess(null, uri, databaseHelper, new BackupRestoreProcessListener() {

                        @Override
                        public void onFinished(boolean state, int resultCode) {
                            ProgressDialogFragment.dismiss(progressDialogFragment, activity);
                            if (getView() != null) {
                                int messageRID = R.string.preference_restore_successfull;

                                // A cancel takes precedence over the result. On success a
                                // non-cancelable dialog is also shown, and its OK button
                                // relaunches MainActivity in a cleared task.
                                if (restoreProcessTerminated) {
                                    messageRID = R.string.process_stopped;
                                } else if (resultCode == BackupRestoreProcessListener.result_success) {
                                    messageRID = R.string.preference_restore_successfull;
                                    AlertDialog alertDialog = new AlertDialog.Builder(activity).setTitle(messageRID).setMessage(R.string.the_application_should_be_restarted_after_the_restore).setCancelable(false).
                                            setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                                Intent i = new Intent(getContext(), MainActivity.class);
                                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                startActivity(i);
                                            }).create();
                                    alertDialog.show();
                                } else if (resultCode == BackupRestoreProcessListener.result_failed) {
                                    messageRID = R.string.preference_restore_error;
                                }
                                showAlertMessage(getView(), getContext(), getString(messageRID));
                            }
                        }

                        @Override
                        public void onStarted() {
                            // onStarted runs in onPreExecute on the main thread; posting to the
                            // main looper lets show() run after the current callback returns.
                            new Handler().post(() -> progressDialogFragment.show(getActivity().getSupportFragmentManager(), "restore_progress_dialog_fragment"));
                        }
                    }, new DatabaseHelper.DataImportListener() {
                        @Override
                        public boolean isProcessTerminated() {
                            // Polled by the import, so cancelling the dialog can stop it part-way.
                            return restoreProcessTerminated;
                        }

                        @Override
                        public void onImport(final int currentItem, int totalItem) {
                            if (activity != null) {
                                // Posted to the UI thread because the import reports from its
                                // worker thread.
                                activity.runOnUiThread(() -> progressDialogFragment.setMessage(getString(R.string.edit_dialog_restore) + "...\n" + currentItem));
                            }
                        }
                    });
                });
            }
        }


        @Override
        public void onResume() {
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            super.onResume();
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String s) {

            addPreferencesFromResource(R.xml.backup_preference);

            mAuth = FirebaseAuth.getInstance();
            storage = FirebaseStorage.getInstance();
            // Create a storage reference from our app
            storageRef = storage.getReference();

            // Needs mAuth and storageRef, which are assigned just above; it returns early when
            // nobody is signed in.
            loadCloudBackupMetadata();


            Preference backupToCloud = findPreference("backup_to_cloud");
            Preference restoreFromCloud = findPreference("restore_from_cloud");
            Preference restoreFromCloudForOldApps = findPreference("restore_from_cloud_for_old_apps");

            if (backupToCloud != null) {
                backupToCloud.setTitle(getString(R.string.save) + "/" + getString(R.string.back_up));
            }
            if (restoreFromCloud != null) {
                restoreFromCloud.setTitle(getString(R.string.load) + "/" + getString(R.string.preference_restore));
            }

            if (restoreFromCloudForOldApps != null) {
                // Example title: "<load>/<restore> (<for old apps>)", each part a string resource.
                restoreFromCloudForOldApps.setTitle(getString(R.string.load) + "/" + getString(R.string.preference_restore) + " (" + getString(R.string.for_old_apps) + ")");
            }


            if (Configuration.getAppType(getContext()) != Configuration.AppType.Single) {
                if (restoreFromCloudForOldApps != null) {
                    restoreFromCloudForOldApps.setVisible(false);
                }
            }

            Preference accountInfo = findPreference("account_info");
            if (accountInfo != null) {
                // With no signed-in user the row keeps its XML title, and tapping it offers
                // sign-in.
                if (mAuth != null && mAuth.getCurrentUser() != null) {
                    accountInfo.setTitle(mAuth.getCurrentUser().getDisplayName());
                    accountInfo.setSummary(mAuth.getCurrentUser().getEmail());
                }
            }
        }

        /**
         * Receives the Uri chosen in the create-document picker; only RESULT_OK with data starts
         * the backup.
         */
        ActivityResultLauncher<Intent> createBackupActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {

            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent data = result.getData();

                if (data != null) {
                    Uri uri = data.getData();
                    startOfflineBackupVersion30(uri);
                }
            }
        });
    }

}
