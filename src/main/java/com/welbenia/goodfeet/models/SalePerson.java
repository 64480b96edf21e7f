/*
 * Models a sales person read from one server JSON record: parseData copies the id, PIN and store
 * id, stores a shortened display name and reports success as a boolean instead of throwing. The
 * other members are plain accessors over the same four fields.
 */
package com.welbenia.goodfeet.models;

import com.welbenia.goodfeet.util.Config;
import com.welbenia.goodfeet.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SalePerson extends BaseData {

    private static final String TAG = SalePerson.class.getSimpleName();
    private int id;
    private String name;
    private int PIN;
    private int storeID;

    public SalePerson() {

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

    public int getPIN() {
        return PIN;
    }

    public void setPIN(int PIN) {
        this.PIN = PIN;
    }

    public int getStoreID() {
        return storeID;
    }

    public void setStoreID(int storeID) {
        this.storeID = storeID;
    }

    @Override
    public String toString() {
        return "SalePerson{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", PIN='" + PIN + '\'' +
                ", storeID=" + storeID +
                '}';
    }

    @Override
    public boolean parseData(JSONObject data) {
        try {
            // Fields are assigned one at a time, so if a later key is missing or malformed, those
            // set before it keep their new values even though false is returned.
            this.id = data.getInt("salepersonid");
            // Shortened to first name plus last-name initial
            String[] names = data.getString("saleperson").split(Config.SPACE);
            // Example: "Jane Mary Doe" splits into three parts and gives "Jane D."; a one-word
            // "Sam" gives "Sam S.", since the first and last parts are the same element.
            this.name = names[0] + Config.SPACE + names[names.length - 1].substring(0, 1) + ".";
            this.PIN = data.getInt("pin");
            this.storeID = data.getInt("storeid");
            // True only when all four keys are present, the numeric ones parse as int and the name
            // is not blank.
            return true;
        } catch (JSONException | IndexOutOfBoundsException e) {
            Logger.e(TAG, "Invalid data format: " + data.toString());
            return false;
        }
    }
}
