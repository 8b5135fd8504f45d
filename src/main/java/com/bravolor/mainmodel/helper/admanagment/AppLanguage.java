package com.bravolor.mainmodel.helper.admanagment;

/**
 * The languages of an app in the apps list, as locale tags such as "en-US" or "de".
 */
public class AppLanguage {
    public String locale1;
    public String locale2;

    public static String getLanguageCode(String locale) {
        return locale.split("[-_]")[0];
    }

    /**
     * Empty when the tag names no country.
     */
    public static String getCountryCode(String locale) {
        String[] parts = locale.split("[-_]");
        return parts.length > 1 ? parts[1] : "";
    }
}
