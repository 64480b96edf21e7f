/*
 * Holds state shared across activities for the life of the process: whether to return to a
 * previous session, whether the customer is new, and a JSON object of user data. onCreate starts
 * the user data as an empty JSONObject, so getUserData returns non-null unless setUserData is
 * given null.
 */
package com.welbenia.goodfeet.activities;

import android.app.Application;

import org.json.JSONObject;

/**
 * @file GoodFeetApplication.java
 * @brief GoodFeet Application class
 * @class GoodFeetApplication
 * @ingroup com_welbenia_goodfeet_activities
 * @ingroup GoodFeet_App
 */
public class GoodFeetApplication extends Application {

    private boolean returnPreviousSession;
    private boolean isNewCustomer;
    private JSONObject userData;

    @Override
    public void onCreate() {
        super.onCreate();
        clearUserData();
    }

    public boolean isReturnPreviousSession() {
        return returnPreviousSession;
    }

    public void setReturnPreviousSession(boolean returnPreviousSession) {
        this.returnPreviousSession = returnPreviousSession;
    }

    public boolean isNewCustomer() {
        return isNewCustomer;
    }

    public void setNewCustomer(boolean newCustomer) {
        isNewCustomer = newCustomer;
    }

    public JSONObject getUserData() {
        return userData;
    }

    public void setUserData(JSONObject userData) {
        this.userData = userData;
    }

    /**
     * Replaces the object instead of removing its keys, so a reference taken earlier from
     * getUserData keeps the old contents.
     */
    public void clearUserData() {
        userData = new JSONObject();
    }
}
