package com.welbenia.goodfeet.models;

import com.welbenia.goodfeet.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store from the GetStaticContent "stores" list; StoreController caches its id and name.
 */
public class Store extends BaseData {

    private static final String TAG = Store.class.getSimpleName();
    private int id;
    private String name;

    public Store() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Store{" +
                "id=" + id +
                ", name='" + name + '\'' +
                '}';
    }

    @Override
    public boolean parseData(JSONObject data) {
        try {
            // Both keys are required; a missing one drops the store from the list.
            this.id = data.getInt("storeid");
            this.name = data.getString("storename");
            return true;
        } catch (JSONException e) {
            Logger.e(TAG, "Invalid data format: " + data.toString());
            return false;
        }
    }
}
