/*
 * Process-wide static registry of the UI languages the app offers and the one in effect. init
 * builds the language list and language-to-country map once from the helper Configuration's string
 * arrays, and it must run before getLanguage, which reads that list. getLanguage resolves the
 * language once and caches it in currentLanguage. setLanguage stores a new choice and clears the
 * cache so the next call resolves again.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bravolor.model.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class LanguageManager {

    private static final String TAG = "LanguageManager";

    public static String currentLanguage;
    /**
     * Maps a language id to its country code, filled from "language-country" entries in init.
     */
    private static HashMap<String, String> languageCountry;
    /**
     * Country of the device locale captured on the first getLanguage call and kept for the life of
     * the process; LanguageContextWrapper reads it.
     */
    public static String userInputCountry;
    private static List<Language> languages;
    private static String defaultLanguage;

    private static String EN = "en";

    /**
     * Falls back to "US" when init has not run, the map is empty, or the language has no country
     * entry.
     */
    @NonNull
    public static String getCountry(String language) {
        if(languageCountry!=null && languageCountry.size()!=0 && languageCountry.containsKey(language))
            return languageCountry.get(language);
        return "US";
    }

    public static Locale getCurrentLocale(@NonNull Context context){
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    /**
     * The result is resolved in this order: the stored language if it is offered, else the device
     * language if it is offered, else the default_language resource. For example, a stored "xx"
     * that is not in the list with a device language "de" that is in the list resolves to "de". A
     * cached value is returned without rechecking.
     */
    public static String getLanguage(@NonNull Context context){
        if(userInputCountry == null){
            userInputCountry = getCurrentLocale(context).getCountry();
        }
        if(currentLanguage != null){
            return currentLanguage;
        }

        String cfgLang = Configuration.getApplicationLanguage(context);

        if(cfgLang!=null && !cfgLang.isEmpty() && languages.contains(new Language(cfgLang))){
            if(languages.contains(new Language(cfgLang))){
                currentLanguage = cfgLang;
            }else{
                currentLanguage = EN;
            }
        }
        else{
            String lang = getCurrentLocale(context).getLanguage();
            if(languages.contains(new Language(lang))){
                currentLanguage = lang;
            }else{
                currentLanguage = defaultLanguage;
            }
        }


        return currentLanguage;
    }


    public static List<Language> getLanguages() {
        return languages;
    }

    /**
     * Runs only while languages is null, so later calls keep the first list. Country entries are
     * split on every '-', so "a-b-c" maps a to b and an entry with no '-' is skipped. Titles are
     * split at the first '-' only, so "xx-Some-Title" gives title "Some-Title". The list keeps the
     * order of the id array and includes only ids that have a title.
     */
    public static void init(@NonNull Context context) {
        if (languages == null) {
            String[] languagesId = Configuration.getUIAvailableLanguagesList(context);
            String[] languagesTitle = Configuration.getUILanguageTitles(context);
            String[] countries = Configuration.getUILanguageCountry(context);
            defaultLanguage =context.getResources().getString(R.string.default_language);

            languageCountry = new HashMap<>();
            for (String s : countries) {
                String[] splitted = s.split("-");
                if (splitted.length > 1)
                    languageCountry.put(splitted[0], splitted[1]);
            }

            HashMap<String, String> language_title = new HashMap<>();
            for (String s : languagesTitle) {
                String[] splitted = s.split("-", 2);
                if (splitted.length > 1) language_title.put(splitted[0], splitted[1]);
            }

            languages = new ArrayList<>();
            for (String s : languagesId) {
                if (language_title.containsKey(s)) {
                    languages.add(new Language(s, language_title.get(s)));
                }
            }
        }
    }

    /**
     * Clearing currentLanguage makes the next getLanguage call re-resolve from the stored value.
     */
    public static void setLanguage(@NonNull Context context, String lang){
        Configuration.setApplicationLanguage(context, lang);
        currentLanguage = null;
    }

    public static class Language {
        public String id;
        public String title;

        public Language() {

        }

        public Language(String id) {
            this.id = id;
        }

        public Language(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Equality uses only id, so new Language(id) works as a lookup key for contains on the
         * language list.
         */
        @Override
        public boolean equals(@Nullable Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof Language)) return false;
            Language other = (Language) obj;
            return id != null ? id.equals(other.id) : other.id == null;
        }

        @Override
        public int hashCode() {
            return id != null ? id.hashCode() : 0;
        }

        @NonNull
        @Override
        public String toString() {
            return "key: " + id + "; \t title: " + title;
        }
    }
}
