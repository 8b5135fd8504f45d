package com.bravolor.mainmodel.testing;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.bravolor.mainmodel.helper.DatabaseHelper;

/**
 * Where instrumented tests reach into the app. DatabaseHelper.onCreate hands it a database that
 * was just created empty; the app itself runs nothing on it, since its tables come from the
 * copied asset.
 */
public class EspressoConnection {
    public static void runSql(SQLiteDatabase db, DatabaseHelper databaseHelper, Context context) {
    }
}
