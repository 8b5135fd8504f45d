package com.bravolor.mainmodel.helper.dictionarymanager.shareable;

/**
 * One dictionary unit; its database file is named after its uid.
 */
public class AppUnit {
    public String uid;

    public String getUid() {
        return uid;
    }
}
