/*
 * Keeps the sale person table as a full replacement of the last list saved and serves lookups from
 * it. saveSalePerson clears the table and inserts every entry, getSalePersons and getPINs read all
 * rows, and the two single lookups filter by PIN or by sale person id. The single lookups map the
 * first returned row to a SalePerson and return null when nothing matches. Every method closes its
 * cursor before returning.
 */
package com.welbenia.goodfeet.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.welbenia.goodfeet.models.SalePerson;
import com.welbenia.goodfeet.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class SalePersonController extends DBController {
    private static final String TAG = SalePersonController.class.getSimpleName();

    public SalePersonController(Context context) {
        super(context);
    }

    /**
     * An empty list still clears the table, leaving no sale persons stored.
     */
    public void saveSalePerson(List<SalePerson> salePersons) {
        Logger.d(TAG, "Save sale person info to database, total: " + salePersons.size());

        // clear table_sale_person
        mDatabase.delete(DBHelper.TABLE_SALE_PERSON, null, null);

        for (SalePerson salePerson : salePersons) {
            ContentValues values = new ContentValues();
            // The model's id goes to sale_person_id, not to the id key, so two entries with the
            // same id are both stored.
            values.put(DBHelper.COLUMN_SALE_PERSON_ID, salePerson.getId());
            values.put(DBHelper.COLUMN_SALE_PERSON_NAME, salePerson.getName());
            values.put(DBHelper.COLUMN_SALE_PERSON_PIN, salePerson.getPIN());
            values.put(DBHelper.COLUMN_SALE_PERSON_STORE_ID, salePerson.getStoreID());
            long ret = mDatabase.insert(DBHelper.TABLE_SALE_PERSON, null, values);
            Logger.d(TAG, "Insert sale person " + salePerson.getId() + " to " + DBHelper.TABLE_SALE_PERSON + " result: " + ret);
        }
    }

    /**
     * On an empty result, moveToFirst leaves the cursor after the last row, so the loop never runs
     * and an empty list is returned.
     */
    public List<SalePerson> getSalePersons() {
        Logger.d(TAG, "Query sale person info from database");
        List<SalePerson> salePersons = new ArrayList<>();
        String[] columns = new String[] {DBHelper.COLUMN_SALE_PERSON_ID, DBHelper.COLUMN_SALE_PERSON_NAME, DBHelper.COLUMN_SALE_PERSON_PIN, DBHelper.COLUMN_SALE_PERSON_STORE_ID};
        Cursor cursor = mDatabase.query(DBHelper.TABLE_SALE_PERSON, columns, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            SalePerson salePerson = new SalePerson();
            salePerson.setId(cursor.getInt(cursor.getColumnIndex(DBHelper.COLUMN_SALE_PERSON_ID)));
            salePerson.setName(cursor.getString(cursor.getColumnIndex(DBHelper.COLUMN_SALE_PERSON_NAME)));
            // PIN and store id are stored as INTEGER columns and read back with getInt.
            salePerson.setPIN(cursor.getInt(cursor.getColumnIndex(DBHelper.COLUMN_SALE_PERSON_PIN)));
            salePerson.setStoreID(cursor.getInt(cursor.getColumnIndex(DBHelper.COLUMN_SALE_PERSON_STORE_ID)));
            Logger.d(TAG, "Query sale person from database: " + salePerson.toString());
            salePersons.add(salePerson);
            cursor.moveToNext();
        }
        cursor.close();
        return salePersons;
    }

    /**
     * Returns every stored PIN in query order, duplicates included, one entry per row.
     */
    public List<Integer> getPINs() {
        Logger.d(TAG, "Query pin from database");
        List<Integer> pins = new ArrayList<>();
        String[] columns = new String[] {DBHelper.COLUMN_SALE_PERSON_PIN};
        Cursor cursor = mDatabase.query(DBHelper.TABLE_SALE_PERSON, columns, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Only the PIN column is selected, so this reads less than getSalePersons for callers
            // that need just the codes.
            int pin = cursor.getInt(cursor.getColumnIndex(DBHelper.COLUMN_SALE_PERSON_PIN));
            Logger.d(TAG, "Query pin from database");
            pins.add(pin);
            cursor.moveToNext();
        }
        cursor.close();
        return pins;
    }

    /**
     * The PIN is matched as an integer in the WHERE text. If several rows share it, the first row
     * the query returns wins, and null means no match.
     */
    public SalePerson getSalePersonByPIN(int pin) {
        Logger.d(TAG, "Get sale person by PIN");
        String[] columns = new String[] {DBHelper.COLUMN_SALE_PERSON_ID, DBHelper.COLUMN_SALE_PERSON_NAME, DBHelper.COLUMN_SALE_PERSON_PIN, DBHelper.COLUMN_SALE_PERSON_STORE_ID};
        Cursor cursor = mDatabase.query(DBHelper.TABLE_SALE_PERSON, columns, DBHelper.COLUMN_SALE_PERSON_PIN + " = " + pin, null, null, null, null);
        // The null check and moveToFirst together cover both a missing cursor and an empty result
        // before any column is read.
        if (cursor != null && cursor.moveToFirst()) {
            SalePerson salePerson = new SalePerson();
            salePerson.setId(cursor.getInt(cursor.getColumnIndex(DBHelper.COLUMN_SALE_PERSON_ID)));
            salePerson.setName(cursor.getString(cursor.getColumnIndex(DBHelper.COLUMN_SALE_PERSON_NAME)));
            salePerson.setPIN(cursor.getInt(cursor.getColumnIndex(DBHelper.COLUMN_SALE_PERSON_PIN)));
            salePerson.setStoreID(cursor.getInt(cursor.getColumnIndex(DBHelper.COLUMN_SALE_PERSON_STORE_ID)));
            Logger.d(TAG, "Sale person: " + salePerson.toString());
            // The cursor is closed here on the found path and below on the not-found path, so each
            // exit releases it.
            cursor.close();
            return salePerson;
        }
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    /**
     * Matches sale_person_id, the value saved from the model, not the table's own id key.
     */
    public SalePerson getSalePersonByID(int id) {
        Logger.d(TAG, "Get sale person by ID: " + id);
        String[] columns = new String[] {DBHelper.COLUMN_SALE_PERSON_ID, DBHelper.COLUMN_SALE_PERSON_NAME, DBHelper.COLUMN_SALE_PERSON_PIN, DBHelper.COLUMN_SALE_PERSON_STORE_ID};
        Cursor cursor = mDatabase.query(DBHelper.TABLE_SALE_PERSON, columns, DBHelper.COLUMN_SALE_PERSON_ID + " = " + id, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            SalePerson salePerson = new SalePerson();
            salePerson.setId(cursor.getInt(cursor.getColumnIndex(DBHelper.COLUMN_SALE_PERSON_ID)));
            salePerson.setName(cursor.getString(cursor.getColumnIndex(DBHelper.COLUMN_SALE_PERSON_NAME)));
            salePerson.setPIN(cursor.getInt(cursor.getColumnIndex(DBHelper.COLUMN_SALE_PERSON_PIN)));
            salePerson.setStoreID(cursor.getInt(cursor.getColumnIndex(DBHelper.COLUMN_SALE_PERSON_STORE_ID)));
            Logger.d(TAG, "Sale person: " + salePerson.toString());
            cursor.close();
            return salePerson;
        }
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }
}
