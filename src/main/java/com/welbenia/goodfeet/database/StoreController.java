/*
 * Mirrors the store table: saveStore replaces all rows with the given list, getStores returns them
 * all, and getStoreByID returns one store or null. Unlike sale persons, the model's id is written
 * to the id key itself, so that key is what getStoreByID filters on.
 */
package com.welbenia.goodfeet.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.welbenia.goodfeet.models.Store;
import com.welbenia.goodfeet.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class StoreController extends DBController{
    private static final String TAG = StoreController.class.getSimpleName();

    public StoreController(Context context) {
        super(context);
    }

    /**
     * Clearing first makes the table match the list exactly; an empty list leaves no stores.
     */
    public void saveStore(List<Store> stores) {
        Logger.d(TAG, "Save store info to database, total: " + stores.size());

        // clear table_store
        mDatabase.delete(DBHelper.TABLE_STORE, null, null);

        for (Store store : stores) {
            ContentValues values = new ContentValues();
            values.put(DBHelper.COLUMN_ID, store.getId());
            values.put(DBHelper.COLUMN_STORE_NAME, store.getName());
            // Because id is the primary key, a repeated id in the list makes insert return -1.
            // That store is then skipped, and only this log line records it.
            long ret = mDatabase.insert(DBHelper.TABLE_STORE, null, values);
            Logger.d(TAG, "Insert " + values.toString() + " to " + DBHelper.TABLE_STORE + " result: " + ret);
        }
    }

    public List<Store> getStores() {
        Logger.d(TAG, "Query store info from database");
        List<Store> stores = new ArrayList<>();
        String[] columns = new String[] {DBHelper.COLUMN_ID, DBHelper.COLUMN_STORE_NAME};
        Cursor cursor = mDatabase.query(DBHelper.TABLE_STORE, columns, null, null, null, null, null);
        // On an empty table, moveToFirst leaves the cursor after the end, so the loop is skipped
        // and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Store store = new Store();
            store.setId(cursor.getInt(cursor.getColumnIndex(DBHelper.COLUMN_ID)));
            store.setName(cursor.getString(cursor.getColumnIndex(DBHelper.COLUMN_STORE_NAME)));
            Logger.d(TAG, "Query store from database: " + store.toString());
            stores.add(store);
            cursor.moveToNext();
        }
        cursor.close();
        return stores;
    }

    public Store getStoreByID(int id) {
        Logger.d(TAG, "Get store by ID: " + id);
        String[] columns = new String[] {DBHelper.COLUMN_ID, DBHelper.COLUMN_STORE_NAME};
        // The id is formatted into the WHERE text; for example, 12 gives id = 12, which matches at
        // most one row because id is the key.
        Cursor cursor = mDatabase.query(DBHelper.TABLE_STORE, columns, DBHelper.COLUMN_ID + " = " + id, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            Store store = new Store();
            store.setId(cursor.getInt(cursor.getColumnIndex(DBHelper.COLUMN_ID)));
            store.setName(cursor.getString(cursor.getColumnIndex(DBHelper.COLUMN_STORE_NAME)));
            Logger.d(TAG, "Store: " + store.toString());
            cursor.close();
            return store;
        }
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }
}
