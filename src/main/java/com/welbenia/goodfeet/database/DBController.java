/*
 * Base for the table controllers. The constructor builds a DBHelper and opens a writable database
 * into mDatabase, which subclasses query directly; closeDatabase closes the helper.
 */
package com.welbenia.goodfeet.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.welbenia.goodfeet.util.Logger;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class DBController {
    private static final String TAG = DBController.class.getSimpleName();

    protected DBHelper mDbHelper;
    protected SQLiteDatabase mDatabase;

    FirebaseCrashlytics crashlytics;

    public DBController(Context context) {
        mDbHelper = new DBHelper(context);
        openDatabase();
    }

    /**
     * If opening throws, the message is logged and sent to Crashlytics, and mDatabase keeps its
     * null value.
     */
    private void openDatabase() {
        Logger.d(TAG, "openDatabase");
        try {
            mDatabase = mDbHelper.getWritableDatabase();
        }catch (SQLiteException exception){
            Logger.e(TAG, exception.getMessage());
            crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log(exception.getMessage());
        }
    }

    public void closeDatabase() {
        Logger.d(TAG, "closeDatabase");
        mDbHelper.close();
    }


}
