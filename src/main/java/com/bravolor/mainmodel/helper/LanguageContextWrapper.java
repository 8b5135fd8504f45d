/*
 * Produces a Context whose resources use a chosen language, paired with the country remembered by
 * LanguageManager.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import java.util.Locale;

public class LanguageContextWrapper extends ContextWrapper {

    public LanguageContextWrapper(Context base) {
        super(base);
    }

    public static Locale getSystemLocale(Configuration config){
        return config.getLocales().get(0);
    }

    @SuppressWarnings("deprecation")
    public static Locale getSystemLocaleLegacy(Configuration config){
        return config.locale;
    }

    public static void setSystemLocale(Configuration config, Locale locale){
        config.setLocale(locale);

    }

    @SuppressWarnings("deprecation")
    public static void setSystemLocaleLegacy(Configuration config, Locale locale){
        config.locale = locale;
    }

    /**
     * An empty language returns the context wrapped with its current configuration. Otherwise the
     * locale is built from the language and LanguageManager.userInputCountry, made the JVM
     * default, and applied through a new configuration context. userInputCountry must already be
     * set, for example by LanguageManager.getLanguage, because Locale rejects a null country.
     */
    public static ContextWrapper wrap(Context context, String language){

        Configuration config = context.getResources().getConfiguration();
        getSystemLocale(config);

        if (!language.equals("")) {

            Locale locale = new Locale(language, LanguageManager.userInputCountry);
            Locale.setDefault(locale);
            setSystemLocale(config, locale);
            context = context.createConfigurationContext(config);
        }


        return new LanguageContextWrapper(context);
    }
}
