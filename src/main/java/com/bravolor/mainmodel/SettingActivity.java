/*
 * Runs the settings screen. The activity applies the stored theme, language and primary colour,
 * then hosts a preference fragment built from prefs_new. Row clicks in the fragment call public
 * activity methods that open confirm, info, backup and sign-in dialogs. The clear dialogs hand
 * their work to the Clear*Listener classes, which report back through rootView and
 * setContentUpdate. Stored preference changes arrive in onSharedPreferenceChanged, which refreshes
 * summaries and raises the recreate and shared-data flags in Configuration.
 */
package com.bravolor.mainmodel;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragment;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.bravolor.mainmodel.dialogs.TabVisibilityManager;
import com.bravolor.mainmodel.fb.AnalyticHelper;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.LanguageContextWrapper;
import com.bravolor.mainmodel.helper.LanguageManager;
import com.bravolor.mainmodel.pages.PageBackup;
import com.bravolor.mainmodel.screen.export.ExportDialog;
import com.bravolor.model.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import native_library0.Loader;
import native_library0.hidden.Hidden0;

import timber.log.Timber;

/**
 * Settings screen. The static context is set by onCreate and SettingFragment.onCreate and read by the
 * fragment's helpers and by the Clear*Listener classes for analytics, so it must be set before any
 * of them runs.
 */
public class SettingActivity extends AppCompatActivity {

    /**
     * The most recently created instance. The fragment passes it to
     * Configuration.setActivityRecreate and setSharedDataChanged.
     */
    public static SettingActivity activity;
    public static boolean is24HourFormat;
    public static Context context;
    /**
     * The setting_root view, found in onCreate. The Clear*Listener classes anchor their Snackbars
     * on it, so they rely on onCreate having run.
     */
    View rootView;
    SettingFragment settingFragment;
    private static int RC_SIGN_IN = 1223;
    /**
     * Coloured by fixColorPicker and recoloured by the fragment when key_primary_color changes.
     */
    private Toolbar toolbar;

    static {
        Loader.registerNativesForClass(0, SettingActivity.class);
        Hidden0.special_clinit_0_50(SettingActivity.class);
    }


    public SettingActivity() {
    }

    public static native void $r8$lambda$X968Gi3jzXAv5f_QL9RsnxtTbWk(SettingActivity settingActivity);

    public static native void $r8$lambda$fMUlMtFzoVXUEo6wr3TVXs5PqPw(SettingActivity settingActivity, DialogInterface dialog, int which);

    public static native void $r8$lambda$gG_MeCq_9ZASbP0oyg4knEmPKE4(SettingActivity settingActivity, AlertDialog alertDialog, int position,
            View view);

    public static native void $r8$lambda$qWY7LnPdSMN3_fK0QvD4T5YbDd4(SettingActivity settingActivity, AlertDialog alertDialog, int position,
            View view);

    static native Toolbar _$$Nest$fgettoolbar(SettingActivity settingActivity);

    /**
     * The sign-in offer's button over the backup page.
     */
    private void _lambda$backup$2(DialogInterface dialog, int which) {
        signIn();
    }

    private native void _lambda$signIn$0(AlertDialog alertDialog, int position, View view);

    private native void _lambda$signIn$1(AlertDialog alertDialog, int position, View view);

    /**
     * Run once the user's tab choice is applied: the main screen rebuilds its pages when it
     * resumes, and this screen rebuilds its page-dependent rows now.
     */
    private void _lambda$tabsVisibility$3() {
        Configuration.setActivityRecreate(activity, true);
        recreate();
    }

    /**
     * The screen's language: LanguageManager.getLanguage sets the country that wrap reads.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageContextWrapper.wrap(newBase, LanguageManager.getLanguage(newBase)));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id is the up arrow enabled in onCreate. It finishes this screen rather than
        // navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The theme is set before super.onCreate, as on the main screen. The fragment is replaced on
     * every creation, so a fragment restored by a recreate never runs without settingActivity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Configuration.setTheme(Configuration.isNightModeEnabled(getApplicationContext()), this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        rootView = findViewById(R.id.setting_root);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The statics are set before the fragment is committed, because the fragment's init
        // helpers and listeners read context and activity.
        activity = this;
        // After attachBaseContext this is the language-wrapped context, so strings resolved
        // through it follow the chosen language.
        context = getBaseContext();
        // Must run after the toolbar lookup, because it sets that toolbar's background.
        fixColorPicker();

        settingFragment = SettingFragment.newInstance();
        // Set before the commit so that onPreferenceTreeClick and onSharedPreferenceChanged have
        // an activity to call.
        settingFragment.settingActivity = this;
        // Uses getFragmentManager rather than the support manager because
        // androidx.preference.PreferenceFragment is built on the platform Fragment class.
        getFragmentManager().beginTransaction().replace(R.id.setting_container, settingFragment).commit();
    }

    /**
     * Puts the colour picked for key_primary_color on the toolbar and the status bar when the
     * screen is built; onSharedPreferenceChanged does the same when the colour changes.
     */
    private void fixColorPicker() {
        toolbar.setBackground(new ColorDrawable(Configuration.getPrimaryColor(this)));
        getWindow().setStatusBarColor(Configuration.getPrimaryColor(this));
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The preference list for the screen. onCreate fills the dynamic lists and removes rows for
     * unsupported features or hidden pages. Clicks are forwarded to the activity, and stored
     * changes are handled only while the fragment is resumed.
     */
    public static class SettingFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Assigned by the activity before the commit. If an instance is created without it, the
         * click handler skips every action that needs it.
         */
        SettingActivity settingActivity;


        public SettingFragment() {
            // Required empty public constructor
        }

        /**
         * Builds the startup-page choices from the pages that are currently visible. Search (value
         * "1") is always offered; every other page is offered only when getPageVisibility reports
         * it shown. For example, with only favorite and history visible, the entries are Search,
         * Favorite and History and the values are "1", "3" and "2".
         */
        private void initDefaultStartupPagePreference() {
            ListPreference listPreference_startup_page = findPreference(getString(R.string.key_startup_page));

            List<String> entries = new ArrayList<String>();
            List<String> entryValues = new ArrayList<String>();

            if (Configuration.getPageVisibility(context, 9)) {
                entries.add(getString(R.string.nav_home_title));
                entryValues.add("9");
            }

            entries.add(getString(R.string.nav_search_title));
            entryValues.add("1");

            if (Configuration.getPageVisibility(context, 3)) {
                entries.add(getString(R.string.nav_favorite_title));
                entryValues.add("3");
            }
            if (Configuration.getPageVisibility(context, 5)) {
                entries.add(getString(R.string.nav_bookmark_title));
                entryValues.add("5");
            }

            if (Configuration.getPageVisibility(context, 8)) {
                entries.add(getString(R.string.nav_note_title));
                entryValues.add("8");
            }
            if (Configuration.getPageVisibility(context, 2)) {
                entries.add(getString(R.string.nav_history_title));
                entryValues.add("2");
            }

            if (Configuration.getPageVisibility(context, 16)) {
                entries.add(getString(R.string.nav_training_title));
                entryValues.add("16");
            }

            if (Configuration.getPageVisibility(context, 11)) {
                entries.add(getString(R.string.nav_reminder_title));
                entryValues.add("11");
            }

            if (Configuration.getPageVisibility(context, 7)) {
                entries.add(getString(R.string.nav_apps_title));
                entryValues.add("7");
            }


            // ListPreference takes arrays, so both lists are copied index by index, keeping each
            // title at the same position as its value.
            String[] entriesA = new String[entries.size()];
            String[] entryValuesA = new String[entryValues.size()];

            for (int i = 0; i < entries.size(); i++)
                entriesA[i] = entries.get(i);

            for (int i = 0; i < entryValues.size(); i++) {
                entryValuesA[i] = entryValues.get(i);
            }

            // The entry and value lists grow in pairs, so their lengths match. The selected value
            // is the stored start page. If that page is not among the offered values, getEntry
            // returns null and the summary is left empty.
            if (entriesA.length == entryValuesA.length) {
                listPreference_startup_page.setEntries(entriesA);
                listPreference_startup_page.setEntryValues(entryValuesA);
                listPreference_startup_page.setDefaultValue(Configuration.getDefaultStartPage(context) + "");
                listPreference_startup_page.setValue(Configuration.getDefaultStartPage(context) + "");
                listPreference_startup_page.setSummary(listPreference_startup_page.getEntry());
            }


            listPreference_startup_page.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Timber.v("fix1: setOnPreferenceChangeListener: newValue:" + String.valueOf(newValue));

                    // falls back to the search page
                    int defaultStartPageValue = 1;
                    // Integer.valueOf throws on a non-number, which keeps 1, so the choice lands
                    // on a page that is always listed. For example, "8" stores 8. Returning true
                    // lets the ListPreference save the value, and onSharedPreferenceChanged then
                    // refreshes the summary.
                    try {
                        defaultStartPageValue = Integer.valueOf((String) newValue);
                    } catch (Exception x) {
                        Timber.v("fix1: " + x.getMessage());
                    }
                    Configuration.setDefaultStartPage(context, defaultStartPageValue);
                    return true;
                }
            });
        }


        /**
         * Offers every language from LanguageManager plus a final translation-help row. When the
         * list is empty, the language row is removed from category_0 instead.
         */
        private void initLanguagePreference() {
            ListPreference listPreference_language = findPreference(getString(R.string.key_language));
            if (LanguageManager.getLanguages().size() == 0)// no languages to choose from, no need to allow user to switch language
            {
                PreferenceCategory category_general = findPreference("category_0");
                category_general.removePreference(listPreference_language);
            } else {
                // The arrays have one slot more than the language count, for the help row with
                // value "-1". For example, two languages give three entries, and index 2 is the
                // help row.
                String[] entries = new String[LanguageManager.getLanguages().size() + 1];
                String[] entryValues = new String[LanguageManager.getLanguages().size() + 1];
                for (int i = 0; i < LanguageManager.getLanguages().size(); i++) {
                    LanguageManager.Language lang = LanguageManager.getLanguages().get(i);
                    entries[i] = lang.title;
                    entryValues[i] = lang.id;
                }
                entries[entries.length - 1] = getString(R.string.preference_translation_help);
                entryValues[entryValues.length - 1] = "-1";

                listPreference_language.setEntries(entries);
                listPreference_language.setEntryValues(entryValues);

                // setting summary & default value
                String langId = LanguageManager.getLanguage(context);
                // The value and summary are set only when the stored language id matches a listed
                // language. Otherwise the row keeps its stored value and the summary set earlier
                // by initSummary.
                if (LanguageManager.getLanguages().contains(new LanguageManager.Language(langId))) {
                    listPreference_language.setValue(langId);
                    int lanIndex = LanguageManager.getLanguages().indexOf(new LanguageManager.Language(langId));
                    listPreference_language.setSummary(LanguageManager.getLanguages().get(lanIndex).title);
                }

                listPreference_language.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String newLan_str = String.valueOf(newValue);
                        // Returning false stops the ListPreference from saving "-1", so the
                        // current language stays selected while the help page opens.
                        if (newLan_str.equals("-1")) {
                            openTranslationSite();
                            return false;
                        } else {
                            // The new language is stored before recreate, so the rebuilt screen's
                            // attachBaseContext wraps it. The recreate flag is raised for activity
                            // first.
                            LanguageManager.setLanguage(context, newLan_str);
                            Configuration.setActivityRecreate(activity, true);
                            settingActivity.recreate();
                            return true;
                        }

                    }
                });

            }
        }

        /**
         * Hands the translation site's address to whichever app handles ACTION_VIEW for it,
         * normally a browser.
         */
        private void openTranslationSite() {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://translate.wordbook.example"));
            startActivity(intent);
        }

        /**
         * Left empty because the hierarchy is loaded in onCreate through
         * addPreferencesFromResource.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        }


        /**
         * Walks the tree depth first. Groups such as categories and nested screens recurse into
         * their children, and only leaf rows get a summary.
         */
        private void initSummary(Preference p) {
            if (p instanceof PreferenceGroup) {
                PreferenceGroup pGrp = (PreferenceGroup) p;
                for (int i = 0; i < pGrp.getPreferenceCount(); i++) {
                    initSummary(pGrp.getPreference(i));
                }
            } else {
                updatePrefSummary(p);
            }
        }

        /**
         * Shows "Version name(code)", for example "Version 1.0(5)". If the package lookup fails,
         * the stack trace is printed and the XML summary stays.
         */
        private void initVersionPreference() {
            PreferenceScreen version = findPreference(getString(R.string.key_version));
            if (version != null) {
                try {
                    PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                    String versionName = pInfo.versionName;
                    int versionCode = pInfo.versionCode;
                    version.setSummary("Version " + versionName + "(" + versionCode + ")");
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        public static SettingFragment newInstance() {
            return new SettingFragment();
        }

        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The XML is inflated first, and its defaults are written only if defaults were never
            // applied before (readAgain false). That way stored choices survive and the summaries
            // below show real values.
            addPreferencesFromResource(R.xml.prefs_new);
            PreferenceManager.setDefaultValues(getActivity(), R.xml.prefs_new, false);
            initSummary(getPreferenceScreen());

            // Replaces the static context with the hosting activity's base context before any init
            // helper below reads it.
            context = getActivity().getBaseContext();
            Resources resources = context.getResources();
            findPreference(resources.getString(R.string.key_contact)).setSummary(Configuration.getDeveloperContactEmail(context));


            // handle "key_description_pos"
            ListPreference descriptionPositionPref = findPreference(resources.getString(R.string.key_desc_pos_type));
            if (descriptionPositionPref != null)
                descriptionPositionPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        Configuration.setActivityRecreate(activity, true);
                        return true;
                    }
                });


            initDefaultStartupPagePreference();
            ////////////////// *** init languages *** ///////////////////////////
            initLanguagePreference();

            // init version display.
            initVersionPreference();


            ////////////////////// ***  PREFERENCE VISIBILITIES  ** ///////////////////////////////

            if (!Configuration.isSupportAddWord(context)
                    || !Configuration.isSupportExternalAddWord(context)) {
                // Quick add needs both add-word and external add-word support, so lacking either
                // one removes the row from category_1.
                Preference pref_quick_add = getPreferenceManager().findPreference(resources.getString(R.string.key_quick_add));
                PreferenceCategory category_1 = findPreference("category_1");
                category_1.removePreference(pref_quick_add);
            }
            // Rows for unsupported features are removed outright rather than disabled. They never
            // show, and their clicks never reach onPreferenceTreeClick.
            if (!Configuration.isSupportExternalSearchWord(context)) {
                Preference pref_quick_search = getPreferenceManager().findPreference(resources.getString(R.string.key_quick_search));
                PreferenceCategory category_1 = findPreference("category_1");
                category_1.removePreference(pref_quick_search);
            }


            /////// if recent searches feature is not supported.
            if (!Configuration.isSupportRecentSearches(context)) {// if not support recent searches feature, then.
                Preference pref_lastSearches = getPreferenceManager().findPreference(resources.getString(R.string.key_recent_searches));
                PreferenceCategory category_1 = findPreference("category_1");
                category_1.removePreference(pref_lastSearches);
            }


            // When page 5, the bookmarks page, is hidden, both bookmark clear rows go. Pages 3, 8
            // and 2 below likewise drop the favorite, note and history clear rows.
            if (!Configuration.getPageVisibility(context, 5)) {
                // bookmark clear all.
                Preference pref_bookmark_clear_all = getPreferenceManager().findPreference(resources.getString(R.string.key_bookmarks_clear));
                // clear bookmark's items.
                Preference pref_bookmark_items_clear = getPreferenceManager().findPreference(resources.getString(R.string.key_bookmark_items_clear));
                // get reference of the category.
                PreferenceCategory category_2 = findPreference("category_2");

                category_2.removePreference(pref_bookmark_clear_all);
                category_2.removePreference(pref_bookmark_items_clear);
            }


            if (!Configuration.getPageVisibility(context, 3)) {
                // favorite clear.
                Preference pref_favorite_clear = getPreferenceManager().findPreference(resources.getString(R.string.key_favorite_list_clear));

                PreferenceCategory category_2 = findPreference("category_2");
                category_2.removePreference(pref_favorite_clear);
            }

            if (!Configuration.getPageVisibility(context, 8)) {
                // note clear.
                Preference preference_note_clear = getPreferenceManager().findPreference(resources.getString(R.string.key_note_clear));

                PreferenceCategory category_2 = findPreference("category_2");
                category_2.removePreference(preference_note_clear);
            }


            if (!Configuration.getPageVisibility(context, 2)) {
                // history clear.
                Preference pref_history_clear = getPreferenceManager().findPreference(resources.getString(R.string.key_history_clear));
                PreferenceCategory category_2 = findPreference("category_2");
                category_2.removePreference(pref_history_clear);
            }


            // Runs after the per-row removals. Without history category v2 support, the whole
            // category_2 leaves the main screen, together with any clear rows still in it.
            if (!Configuration.isSupportHistoryCategoryV2(context)) {
                PreferenceScreen main_preference_screen = findPreference("main_preference_screen");
                PreferenceCategory category_history = findPreference("category_2");
                main_preference_screen.removePreference(category_history);
            }
        }


        public void onResume() {
            // Registered here and unregistered in onPause, so preference changes made while this
            // screen is not in front never reach onSharedPreferenceChanged.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            super.onResume();
        }

        public void onPause() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        /**
         * Compares the clicked key with each known key in turn, and only the first match acts.
         * Actions that need the activity are skipped when settingActivity is null. Every click,
         * matched or not, then goes to the base onPreferenceTreeClick, whose result is returned.
         */
        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            Resources resources = context.getResources();
            String prefKey = preference.getKey();

            if (prefKey.contentEquals(resources.getString(R.string.key_history_clear))) {
                if (settingActivity != null)
                    settingActivity.clearHistory();
            } else if (preference.getKey().contentEquals(resources.getString(R.string.key_favorite_list_clear))) {
                if (settingActivity != null)
                    settingActivity.clearFavorite();
            } else if (prefKey.contentEquals(resources.getString(R.string.key_note_clear))) {
                if (settingActivity != null)
                    settingActivity.clearNote();
            } else if (prefKey.contentEquals(resources.getString(R.string.key_bookmark_items_clear))) {
                if (settingActivity != null)
                    settingActivity.clearBookmarkItems();
            } else if (prefKey.contentEquals(resources.getString(R.string.key_bookmarks_clear))) {
                if (settingActivity != null)
                    settingActivity.clearBookmarks();
            } else if (prefKey.contentEquals(resources.getString(R.string.key_contact))) {
                if (settingActivity != null)
                    Helper.contact(settingActivity, "");
            } else if (prefKey.contentEquals(resources.getString(R.string.key_about))) {
                if (settingActivity != null)
                    settingActivity.about();
            } else if (prefKey.contentEquals(resources.getString(R.string.key_privacy_policy))) {
                if (settingActivity != null)
                    settingActivity.showPrivacyPolicyDialog();
            } else if (prefKey.contentEquals(resources.getString(R.string.key_credits))) {
                if (settingActivity != null)
                    settingActivity.credits();
            } else if (prefKey.contentEquals(resources.getString(R.string.key_rate))) {
                // Rating is logged only after Helper.rateApp has been called for the activity.
                if (settingActivity != null) {
                    Helper.rateApp(settingActivity);
                    AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.SETTINGS,
                            AnalyticHelper.ACTION.RATE, context);
                }
            } else if (prefKey.contentEquals(resources.getString(R.string.key_backup))) {
                if (settingActivity != null)
                    settingActivity.backup();
            } else if (prefKey.contentEquals("key_export")) {
                ExportDialog exportDialog = new ExportDialog();
                try {
                    exportDialog.show(settingActivity.getSupportFragmentManager(), "export_dialog");
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

            } else if (prefKey.contentEquals(resources.getString(R.string.key_tab_visibility))) {
                if (settingActivity != null) {
                    AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.SETTINGS,
                            AnalyticHelper.ACTION.TAB_VISIBILITY, context);
                    settingActivity.tabsVisibility();
                }
            }

            if (prefKey.contentEquals(resources.getString(R.string.key_night_mode))) {
            }

            return super.onPreferenceTreeClick(preference);
        }


        /**
         * Summary rules by row type. A list shows its selected entry. A text field shows its text,
         * or six asterisks when its title contains "assword". A multi-select shows its chosen
         * entries. A null row matches no type and is left alone.
         */
        private void updatePrefSummary(Preference p) {
            if (p instanceof ListPreference) {
                ListPreference listPref = (ListPreference) p;
                p.setSummary(listPref.getEntry());
            }
            if (p instanceof EditTextPreference) {
                EditTextPreference editTextPref = (EditTextPreference) p;
                if (p.getTitle().toString().contains("assword")) {
                    p.setSummary("******");
                } else {
                    p.setSummary(editTextPref.getText());
                }
            }
            if (p instanceof MultiSelectListPreference) {
                MultiSelectListPreference editTextPref = (MultiSelectListPreference) p;
                Set<String> values = editTextPref.getValues();
                List<String> list = new ArrayList<>();
                for (String value : values)
                    list.add(value);
                String newValue = "";
                // Entries are joined in entry order, not selection order, separated by ";\n". For
                // example, with values a, b, c, entries A, B, C and a and c selected, the summary
                // is "A;\nC". With nothing selected, the do-nothing text is shown.
                for (int i = 0; i < editTextPref.getEntryValues().length; i++)
                    if (list.contains(editTextPref.getEntryValues()[i]))
                        newValue += (newValue.equals("") ? "" : ";\n") + editTextPref.getEntries()[i];

                if (newValue.isEmpty())
                    newValue = getActivity().getResources().getString(R.string.preference_volume_buttons_do_nothing);

                editTextPref.setSummary(newValue);

            }
        }

        /**
         * Tints with the primary colour the icons of rows directly inside top-level categories.
         * Rows nested deeper, or placed outside any category, keep their icon colour.
         */
        private void updatePreferenceIconsColor() {
            int primaryColor = Configuration.getPrimaryColor(getActivity());
            for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
                Preference p = getPreferenceScreen().getPreference(i);
                if (p instanceof PreferenceCategory) {
                    PreferenceCategory category = (PreferenceCategory) p;
                    for (int j = 0; j < category.getPreferenceCount(); j++) {
                        if (category.getPreference(j).getIcon() != null)
                            category.getPreference(j).getIcon().setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
                    }
                }
            }
        }

        /**
         * Each key test is independent, so one change can match several branches. After the tests,
         * every change sets the shared-data flag and refreshes the changed row's summary, and
         * findPreference returns null for keys with no row.
         */
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.contentEquals(settingActivity.getResources().getString(R.string.key_night_mode))) {
                // set shared data.
                Configuration.setNightModeChanged(true, settingActivity);

                if (Configuration.isNightModeEnabled(settingActivity)) {
                    AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.SETTINGS, AnalyticHelper.ACTION.NIGHT_MODE_ENABLED, context);
                } else
                    AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.SETTINGS, AnalyticHelper.ACTION.NIGHT_MODE_DISABLED, context);

                // recreate reruns onCreate, which applies the new theme through
                // Configuration.setTheme before super.onCreate.
                settingActivity.recreate();
            }

            if (key.contentEquals(settingActivity.getResources().getString(R.string.key_recent_searches))) {
                // reset main activity recent search status.
                Configuration.resetRecentSearchesStatus();

                // set update main activity flag.
                Configuration.setActivityRecreate(activity, true);
            }

            if (key.contentEquals(settingActivity.getResources().getString(R.string.key_screen_orientation))) {
                Configuration.setActivityRecreate(activity, true);
            }

            if (key.contentEquals(settingActivity.getResources().getString(R.string.key_show_pages_on_navbar))) {
                Configuration.setActivityRecreate(activity, true);
            }

            if (key.contentEquals(settingActivity.getResources().getString(R.string.key_search_in_clipboard))) {
                Configuration.setActivityRecreate(activity, true);
            }

            if (key.contentEquals(settingActivity.getResources().getString(R.string.key_show_tab))) {
                Configuration.setActivityRecreate(activity, true);
            }

            if (key.contentEquals(settingActivity.getResources().getString(R.string.key_quick_search))) {
                Configuration.setActivityRecreate(activity, true);
            }
            if (key.contentEquals(settingActivity.getResources().getString(R.string.key_quick_add))) {
                Configuration.setActivityRecreate(activity, true);
            }

            if (key.contentEquals("key_primary_color")) {
                if (settingActivity != null) {
                    // The colour is read from the SharedPreferences passed in, with black if the
                    // key is absent.
                    settingActivity.toolbar.setBackground(new ColorDrawable(sharedPreferences.getInt(key, Color.BLACK)));
                }

                // reset cached primary colors.
                Configuration.lastPrimaryColor = -1;
                Configuration.lastPrimaryDarkColor = -1;
                // The cached colours were just reset to -1 before this call, so getPrimaryColor
                // gives the status bar the new colour rather than the previous one.
                if (settingActivity != null) {
                    settingActivity.getWindow().setStatusBarColor(Configuration.getPrimaryColor(settingActivity));
                }
                Configuration.setActivityRecreate(activity, true);
            }
            Configuration.setSharedDataChanged(activity, true);
            Preference p = findPreference(key);
            updatePrefSummary(p);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            final ListView lv = view.findViewById(android.R.id.list);

            if (lv != null) {
                // When running under tests, both scrollbars are hidden. If no android.R.id.list
                // exists, nothing changes.
                if (Configuration.isRunningTest()) {
                    lv.setVerticalScrollBarEnabled(false);
                    lv.setHorizontalScrollBarEnabled(false);
                }
            }
        }
    }

    /**
     * Each clear method only asks for confirmation. The data is removed later by the matching
     * Clear*Listener, and only when OK is pressed.
     */
    public void clearFavorite() {
        confirmClear(R.string.preference_title_clear_favorite, new ClearFavoriteListener(this));
    }

    public void clearBookmarks() {
        confirmClear(R.string.preference_title_clear_bookmarks, new ClearBookmarkListener(this));
    }

    public void clearBookmarkItems() {
        confirmClear(R.string.preference_title_clear_bookmark_items, new ClearBookmarkItemsListener(this));
    }

    public void clearNote() {
        confirmClear(R.string.preference_title_clear_note, new ClearNoteListener(this));
    }

    public void clearHistory() {
        confirmClear(R.string.preference_title_clear_history, new ClearHistoryListener(this));
    }

    /**
     * The listener clears on the positive button only; cancel just closes the dialog.
     */
    private void confirmClear(int title, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(R.string.preference_text_clear_alert_message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void tabsVisibility() {
        TabVisibilityManager tabVisibilityManager = new TabVisibilityManager();
        // The dialog's listener is a method reference to _lambda$tabsVisibility$3. The dialog is
        // shown through the support fragment manager under a fixed tag.
        tabVisibilityManager.setListener(this::_lambda$tabsVisibility$3);
        tabVisibilityManager.show(getSupportFragmentManager(), "tab_visibility_fragment_manager");
    }


    public void credits() {
        // Shows the app name and version on separate lines. The version line is empty when the
        // package lookup fails.
        showInfoDialog(R.string.preference_title_credits, getString(R.string.app_name) + "\n" + getVersionText());
    }

    /**
     * Asks for the account to sign in with, then opens the backup page again, for that account. The
     * sign-in service's own screens are not here: the Auth stand-in signs in the e-mail and name given.
     */
    public void signIn() {
        // Inflated with no parent because it becomes the dialog's content view. The e-mail and
        // name fields are read only when the sign-in button is pressed.
        View view = getLayoutInflater().inflate(R.layout.sign_in_dialog, null);
        new AlertDialog.Builder(this)
                .setTitle(R.string.common_signin_button_text)
                .setView(view)
                .setPositiveButton(R.string.common_signin_button_text, (dialog, which) -> FirebaseAuth.getInstance()
                        .signInLocalUser(((EditText) view.findViewById(R.id.sign_in_email)).getText().toString(),
                                ((EditText) view.findViewById(R.id.sign_in_name)).getText().toString())
                        .addOnSuccessListener(user -> {
                            // Any backup page still shown under page_backup is closed first, so
                            // backup() opens a fresh page for the signed-in user instead of
                            // stacking a second one.
                            PageBackup page = (PageBackup) getSupportFragmentManager().findFragmentByTag("page_backup");
                            if (page != null)
                                page.dismissNow();
                            backup();
                        })
                        .addOnFailureListener(e -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Opens the backup page. Its cloud rows need a signed-in account: with nobody signed in, a
     * dialog over the page offers the sign-in.
     */
    public void backup() {
        // The static is set before the page is shown. showNow commits at once, so the sign-in
        // offer below opens on top of the page.
        PageBackup.activity = this;
        PageBackup.newInstance().showNow(getSupportFragmentManager(), "page_backup");
        // When a user is already signed in, only the page opens.
        if (FirebaseAuth.getInstance().getCurrentUser() == null)
            new AlertDialog.Builder(this)
                    .setTitle(R.string.common_signin_button_text)
                    .setMessage(R.string.sign_in_for_cloud_backup)
                    .setPositiveButton(R.string.common_signin_button_text, this::_lambda$backup$2)
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
    }

    public void about() {
        // Shows name, version and package name on three lines. The version line is empty when
        // getVersionText fails.
        showInfoDialog(R.string.preference_title_about,
                getString(R.string.app_name) + "\n" + getVersionText() + "\n" + getPackageName());
    }

    public void showPrivacyPolicyDialog() {
        // Shows only the app name and package name on two lines.
        showInfoDialog(R.string.preference_title_privacy_policy, getString(R.string.app_name) + "\n" + getPackageName());
    }

    /**
     * The dialogs tell only what the app knows of itself: its name, version and package.
     */
    private void showInfoDialog(int title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private String getVersionText() {
        try {
            // Uses the same "Version name(code)" text as the fragment's version row. It returns an
            // empty string on lookup failure, so the info dialogs still open.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return "Version " + pInfo.versionName + "(" + pInfo.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Flags content that changed here (key_up_fav, key_up_his, ...) for the screens that list it.
     */
    public void setContentUpdate(String key, boolean yes) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // readers in this process see the flag immediately.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(key, yes).apply();
    }

}
