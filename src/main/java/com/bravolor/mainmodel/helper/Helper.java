package com.bravolor.mainmodel.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;

import com.bravolor.model.R;

import java.util.Locale;

public class Helper {

    /**
     * Unzips a gzip-compressed word body, as DatabaseHelper does.
     */
    public static String decompress(byte[] compressed) throws Exception {
        return DatabaseHelper.decompress(compressed);
    }

    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The flag of the locale's country, made of two regional indicator symbols; empty when the
     * locale names no country.
     */
    public static String localeToEmoji(Locale locale) {
        String country = locale.getCountry();
        if (country.length() != 2)
            return "";
        StringBuilder flag = new StringBuilder();
        for (char c : country.toUpperCase(Locale.ROOT).toCharArray())
            flag.appendCodePoint(0x1F1E6 + c - 'A');
        return flag.toString();
    }

    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        return isInternetAvailable(context);
    }

    /**
     * The device's maker and model, e.g. "Google Pixel 8".
     */
    public static String getDeviceName() {
        String model = android.os.Build.MODEL;
        return model.toLowerCase(Locale.ROOT).startsWith(android.os.Build.MANUFACTURER.toLowerCase(Locale.ROOT))
                ? model : android.os.Build.MANUFACTURER + " " + model;
    }

    /**
     * A size for people, e.g. 1536 gives "1.5 KB".
     */
    public static String bytes2String(long bytes) {
        if (bytes < 1024)
            return bytes + " B";
        int unit = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
    }

    /**
     * How long ago the time was, e.g. "5 minutes ago".
     */
    public static String getFriendlyTimeDiffer(long timeMillis, Context context) {
        return android.text.format.DateUtils.getRelativeTimeSpanString(timeMillis, System.currentTimeMillis(),
                android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Opens the app's page in the store app, or in the browser when no store app is installed.
     */
    public static void rateApp(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Configuration.getAppStoreUrl(activity))));
        }
    }

    /**
     * Writes an e-mail to the developer: the app's name as subject, the text as body. The chooser
     * says so itself when no mail app is installed.
     */
    public static void contact(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Configuration.getDeveloperContactEmail(activity)));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Applies the search's replace map (config's search_replace_map, "from=to" pairs).
     */
    public static String clearTextWithReplaceMap(String text, Context context) {
        for (String pair : context.getResources().getStringArray(R.array.search_replace_map)) {
            int split = pair.indexOf('=');
            text = text.replace(pair.substring(0, split), pair.substring(split + 1));
        }
        return text;
    }

    public static String clearSearchText(String text, Context context) {
        return clearSearchText(text, context, Configuration.getLocale(context));
    }

    /**
     * A typed word as the search keys hold it: trimmed, lower-cased and replaced through the map.
     */
    public static String clearSearchText(String text, Context context, Locale locale) {
        return clearTextWithReplaceMap(text.trim().toLowerCase(locale), context);
    }

    /**
     * The search key of a word for the search mode in use: "ǂcat" for LIKE, "ǂc a t ǂ" for the
     * full-text table, whose tokens are then the single characters.
     */
    public static String generateSearchTitle(Context context, String title) {
        String word = clearSearchText(title, context);
        String key = Configuration.getSpecialCharacterBeginning(context);
        if (!Configuration.isFulltextSearchEnabled(context)) {
            return key + word;
        }
        StringBuilder spaced = new StringBuilder(key);
        for (int i = 0; i < word.length(); i++) {
            spaced.append(word.charAt(i)).append(' ');
        }
        return spaced.append(Configuration.getSpecialCharacter(context)).toString();
    }

    /**
     * Fills the %s of "... LIKE %s" with a quoted pattern for the keys starting with word.
     */
    public static String getQuery(Context context, String sql, String word) {
        return String.format(sql, quote(Configuration.getSpecialCharacterBeginning(context) + word + "%"));
    }

    /**
     * Fills the %s of "... MATCH %s" with a quoted phrase query for the titles starting with word.
     */
    public static String getQueryFts3(Context context, String sql, String word) {
        StringBuilder phrase = new StringBuilder(Configuration.getSpecialCharacterBeginning(context));
        for (char c : word.replace("\"", "").toCharArray()) {
            phrase.append(c).append(' ');
        }
        return String.format(sql, quote("\"" + phrase.toString().trim() + "*\""));
    }

    public static String getQuery_v2(Context context, String sql, String word) {
        return getQuery(context, sql, word);
    }

    public static String getQueryFts3_v2(Context context, String sql, String word) {
        return getQueryFts3(context, sql, word);
    }

    private static String quote(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * How alike two words are, from 0 (nothing in common) to 1 (equal): one minus their edit
     * distance over the longer length.
     */
    public static double findSimilarity(String first, String second) {
        int longer = Math.max(first.length(), second.length());
        if (longer == 0) {
            return 1;
        }
        int[] previous = new int[second.length() + 1];
        int[] current = new int[second.length() + 1];
        for (int j = 0; j <= second.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= first.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= second.length(); j++) {
                int cost = first.charAt(i - 1) == second.charAt(j - 1) ? 0 : 1;
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
            }
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return 1 - (double) previous[second.length()] / longer;
    }

    /**
     * Shows a short message at the bottom of the screen; the callback, when given, is told when
     * it goes.
     */
    public static void showSnackMessage(View view, int message, Snackbar.Callback callback) {
        if (view == null)
            return;
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_SHORT);
        if (callback != null)
            snackbar.addCallback(callback);
        snackbar.show();
    }

    /**
     * Asks the user to confirm; onConfirm runs on OK. A title of 0 shows none. A cancelable
     * dialog also closes on back or a touch outside; a single-button one has no Cancel.
     */
    public static void promptConfirmationDialog(int message, int title, Context context, boolean cancelable, boolean singleButton, DialogInterface.OnClickListener onConfirm) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, onConfirm);
        if (title != 0)
            builder.setTitle(title);
        if (!singleButton)
            builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }
}
