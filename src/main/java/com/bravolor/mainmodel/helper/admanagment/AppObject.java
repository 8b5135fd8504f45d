package com.bravolor.mainmodel.helper.admanagment;

import java.util.Map;

/**
 * One app of the apps list: its store package, icon, texts per language and the languages it
 * covers. Without a url the app is opened by its package on the store.
 */
public class AppObject {
    public String packageId;
    public String imageUrl;
    public String url;
    public Boolean isFeatured;
    public Icon icon;
    public Text title;
    public Text description;
    public AppLanguage language;
    /**
     * 1 for a one-language app, 2 for a two-language (locale1 to locale2) dictionary.
     */
    public int type;

    public int getType() {
        return type;
    }

    /**
     * A text per language code; a language without its own text gets the default one.
     */
    public static class Text {
        public Map<String, String> texts;
        public String defaultText;

        public String getText(String lang) {
            String text = texts == null ? null : texts.get(lang);
            return text != null ? text : defaultText;
        }
    }

    /**
     * Icon url patterns per language code, each with one %s for the package id.
     */
    public static class Icon {
        public Map<String, String> paths;
        public String defaultPath;

        public String getPath(String lang) {
            String path = paths == null ? null : paths.get(lang);
            return path != null ? path : defaultPath;
        }
    }
}
