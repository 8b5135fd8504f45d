package com.bravolor.mainmodel.helper.dictionarymanager.shareable;

import java.util.Map;

/**
 * One dictionary unit; its database file is named after its uid.
 */
public class AppUnit {
    public String uid;
    public String package_id;
    public Data title;
    public Data icon;
    /**
     * Sort rank in the lists that show units.
     */
    public int orderId;

    /**
     * Empty, not null, for a unit known only by its package.
     */
    public String getUid() {
        return uid != null ? uid : "";
    }

    public String getPackageId() {
        return package_id;
    }

    public Data getTitle() {
        return title;
    }

    /**
     * A value per language code; a language without its own value gets the default one.
     */
    public static class Data {
        public Map<String, String> data;
        public String defaultData;

        public String getData(String lang) {
            String value = data == null ? null : data.get(lang);
            return value != null ? value : defaultData;
        }
    }
}
