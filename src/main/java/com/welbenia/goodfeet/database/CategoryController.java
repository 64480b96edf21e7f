/*
 * Stores categories and their products as one replacement set and reads them back as a nested
 * list. Saving wipes the category table and the whole product table before inserting. Reading
 * builds each Category, then fills its products by querying with that category's id. Both
 * directions open a separate ProductController for the product rows and close it once the loop
 * ends, while this controller's own connection stays open.
 */
package com.welbenia.goodfeet.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.welbenia.goodfeet.models.Category;
import com.welbenia.goodfeet.models.Product;
import com.welbenia.goodfeet.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class CategoryController extends DBController{
    private static final String TAG = CategoryController.class.getSimpleName();

    /**
     * Kept only so each save or load can build its own ProductController.
     */
    private Context mContext;

    public CategoryController(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Replaces all stored categories and products with the given list. Products tied to a category
     * missing from the list are lost too, because the whole product table is cleared.
     */
    public void saveCategories(List<Category> categories) {
        Logger.d(TAG, "Save categories to database, total: " + categories.size());

        // clear categories table
        mDatabase.delete(DBHelper.TABLE_CATEGORY, null, null);

        ProductController productController = new ProductController(mContext);

        // clear product table
        productController.deleteAllProducts();

        for (Category category : categories) {
            ContentValues values = new ContentValues();
            values.put(DBHelper.COLUMN_ID, category.getId());
            values.put(DBHelper.COLUMN_CATEGORY_NAME, category.getName());
            // SQLiteDatabase.insert returns -1 on failure, for example when the list repeats an
            // id. That category's products are still saved below.
            long ret = mDatabase.insert(DBHelper.TABLE_CATEGORY, null, values);
            Logger.d(TAG, "Insert " + values.toString() + " to " + DBHelper.TABLE_CATEGORY + " result: " + ret);

            productController.saveProduct(category.getProducts());
        }
        productController.closeDatabase();
    }

    public List<Category> getCategories() {
        Logger.d(TAG, "Query categories from database");
        List<Category> categories = new ArrayList<>();
        String[] columns = new String[] {DBHelper.COLUMN_ID, DBHelper.COLUMN_CATEGORY_NAME};
        Cursor cursor = mDatabase.query(DBHelper.TABLE_CATEGORY, columns, null, null, null, null, null);

        ProductController productController = new ProductController(mContext);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Category category = new Category();
            category.setId(cursor.getInt(cursor.getColumnIndex(DBHelper.COLUMN_ID)));
            category.setName(cursor.getString(cursor.getColumnIndex(DBHelper.COLUMN_CATEGORY_NAME)));
            Logger.d(TAG, "Query product from database: " + category.toString());

            List<Product> products = productController.getProducts(category.getId());

            category.setProducts(products);

            categories.add(category);
            cursor.moveToNext();
        }
        productController.closeDatabase();
        cursor.close();

        return categories;
    }

}
