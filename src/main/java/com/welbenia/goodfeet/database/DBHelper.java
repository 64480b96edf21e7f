/*
 * Defines the local SQLite schema of five tables and creates or migrates it through
 * SQLiteOpenHelper. Every controller uses the column and table name constants for its inserts and
 * queries, so renaming one here changes both the schema and all lookups. onCreate builds every
 * table at the current version, while onUpgrade brings older files forward step by step.
 */
package com.welbenia.goodfeet.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welbenia.goodfeet.util.Logger;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class DBHelper extends SQLiteOpenHelper {

    private static final String TAG = DBHelper.class.getSimpleName();

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_CATEGORY_ID = "category_id";
    public static final String COLUMN_CATEGORY_NAME = "category_name";
    public static final String COLUMN_PRODUCT_CONTENT = "product_content";

    public static final String COLUMN_SALE_PERSON_ID = "sale_person_id";
    public static final String COLUMN_SALE_PERSON_NAME = "sale_person_name";
    public static final String COLUMN_SALE_PERSON_PIN = "sale_person_pin";
    public static final String COLUMN_SALE_PERSON_STORE_ID = "sale_person_store_id";

    public static final String COLUMN_STORE_NAME = "store_name";

    public static final String COLUMN_VIDEO_TITLE = "video_title";
    public static final String COLUMN_VIDEO_THUMB = "video_thumb";
    public static final String COLUMN_VIDEO_URL = "video_url";
    public static final String COLUMN_VIDEO_TYPE = "video_type";

    public static final String TABLE_VIDEO = "table_video";
    public static final String TABLE_CATEGORY = "table_category";
    public static final String TABLE_PRODUCT = "table_product";
    public static final String TABLE_SALE_PERSON = "table_sale_person";
    public static final String TABLE_STORE = "table_store";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version on the next open,
     * so each new version needs a matching step there.
     */
    private static final int DB_VERSION = 3;
    private static final String DB_NAME = "good.feet.db";
    /**
     * Fresh installs get video_type directly from this statement; older databases receive it
     * through UPDATE_VIDEO_TABLE instead.
     */
    private static final String CREATE_TABLE_VIDEO = "CREATE TABLE if not exists " + TABLE_VIDEO +
            "(id INTEGER PRIMARY KEY, video_title TEXT, video_thumb TEXT, video_type INTEGER," +
            "video_url TEXT);";
    private static final String CREATE_TABLE_CATEGORY = "CREATE TABLE if not exists " + TABLE_CATEGORY +
            "(id INTEGER PRIMARY KEY, category_name TEXT);";
    private static final String CREATE_TABLE_PRODUCT = "CREATE TABLE if not exists " + TABLE_PRODUCT +
            "(id INTEGER PRIMARY KEY, category_id INTEGER, product_content TEXT);";
    /**
     * The id key and sale_person_id are separate columns: id is filled automatically as the row
     * key, while sale_person_id holds the value given by the model.
     */
    private static final String CREATE_TABLE_SALE_PERSON = "CREATE TABLE if not exists " + TABLE_SALE_PERSON +
            "(id INTEGER PRIMARY KEY, sale_person_id INTEGER, sale_person_name TEXT, sale_person_pin INTEGER, sale_person_store_id INTEGER);";
    private static final String CREATE_TABLE_STORE = "CREATE TABLE if not exists " + TABLE_STORE +
            "(id INTEGER PRIMARY KEY, store_name TEXT);";

    /**
     * DEFAULT 0 makes rows that existed before the column was added read back as the VIDEO type in
     * VideoController.
     */
    private static final String UPDATE_VIDEO_TABLE = "ALTER TABLE " + TABLE_VIDEO + " ADD COLUMN "
            + COLUMN_VIDEO_TYPE + " INTEGER DEFAULT 0";

    FirebaseCrashlytics crashlytics;

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        crashlytics = FirebaseCrashlytics.getInstance();
        Logger.d(TAG, "Create database: " + sqLiteDatabase.getPath());
        // Any failure is logged and reported but not rethrown. The tables after the failing
        // statement are skipped, and SQLiteOpenHelper still completes the open at the new version.
        try {
            Logger.d(TAG, "Exec SQL: " + CREATE_TABLE_VIDEO);
            sqLiteDatabase.execSQL(CREATE_TABLE_VIDEO);

            Logger.d(TAG, "Exec SQL: " + CREATE_TABLE_SALE_PERSON);
            sqLiteDatabase.execSQL(CREATE_TABLE_SALE_PERSON);

            Logger.d(TAG, "Exec SQL: " + CREATE_TABLE_CATEGORY);
            sqLiteDatabase.execSQL(CREATE_TABLE_CATEGORY);

            Logger.d(TAG, "Exec SQL: " + CREATE_TABLE_PRODUCT);
            sqLiteDatabase.execSQL(CREATE_TABLE_PRODUCT);

            Logger.d(TAG, "Exec SQL: " + CREATE_TABLE_STORE);
            sqLiteDatabase.execSQL(CREATE_TABLE_STORE);
        }catch (Exception exception){
            Logger.e(TAG, "execSQL error: " + exception.getMessage());
            crashlytics.log(exception.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // The steps run cumulatively rather than as else branches. From version 1, both the store
        // table and the video_type column are added; from version 2, only the column is added.
        if (oldVersion == 1) {
            Logger.d(TAG, "Exec SQL: " + CREATE_TABLE_STORE);
            sqLiteDatabase.execSQL(CREATE_TABLE_STORE);
        }
        if (oldVersion <= 2){
            Logger.d(TAG, "Exec SQL: " + UPDATE_VIDEO_TABLE);
            sqLiteDatabase.execSQL(UPDATE_VIDEO_TABLE);
        }
    }
}
