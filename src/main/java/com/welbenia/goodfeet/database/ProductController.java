/*
 * Writes and reads rows of the product table, each holding a category id and a content string.
 * Saving only appends and never clears; deleteAllProducts is the separate clearing step that
 * CategoryController calls first. Reading selects the rows of a single category.
 */
package com.welbenia.goodfeet.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.welbenia.goodfeet.models.Product;
import com.welbenia.goodfeet.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ProductController extends DBController{
    private static final String TAG = ProductController.class.getSimpleName();

    public ProductController(Context context) {
        super(context);
    }

    public void deleteAllProducts() {
        mDatabase.delete(DBHelper.TABLE_PRODUCT, null, null);
    }

    public void saveProduct(List<Product> products) {
        Logger.d(TAG, "Save products to database, total: " + products.size());

        // No id is supplied, so the INTEGER PRIMARY KEY gets a new value per row. The category id
        // comes from each product itself, not from a caller argument.
        for (Product product : products) {
            ContentValues values = new ContentValues();
            values.put(DBHelper.COLUMN_CATEGORY_ID, product.getCategoryID());
            values.put(DBHelper.COLUMN_PRODUCT_CONTENT, product.getContent());
            long ret = mDatabase.insert(DBHelper.TABLE_PRODUCT, null, values);
            Logger.d(TAG, "Insert " + values.toString() + " to " + DBHelper.TABLE_PRODUCT + " result: " + ret);
        }
    }

    public List<Product> getProducts(int categoryID) {
        Logger.d(TAG, "Query products from database, categoryID: " + categoryID);
        List<Product> products = new ArrayList<>();
        String[] columns = new String[] {DBHelper.COLUMN_PRODUCT_CONTENT};
        // The int is formatted straight into the WHERE text with no selection arguments; for
        // example, 7 gives category_id = 7.
        String condition = DBHelper.COLUMN_CATEGORY_ID + " = " + categoryID;
        Cursor cursor = mDatabase.query(DBHelper.TABLE_PRODUCT, columns, condition, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Product product = new Product();
            // Only content is read from the row; the category id is taken from the argument.
            product.setCategoryID(categoryID);
            product.setContent(cursor.getString(cursor.getColumnIndex(DBHelper.COLUMN_PRODUCT_CONTENT)));
            Logger.d(TAG, "Query product from database: " + product.toString());
            products.add(product);
            cursor.moveToNext();
        }
        cursor.close();
        return products;
    }
}
