/*
 * Stores and reads the app's settings and session state in one private SharedPreferences file,
 * through a single shared instance that getInstance builds on its first call. Each value has a
 * fixed key constant and a save or read method; saves go through an editor and apply, which
 * updates the in-memory copy at once and writes to disk in the background. Missing keys fall back
 * to per-key defaults, such as -1 for the store and fitter IDs, 0 for the work sheet and font, and
 * true for the new-customer flow. The user is stored as a JSON string and the customer list as a
 * string set. Listeners registered here hear changes to any key in the file.
 */
package com.welbenia.goodfeet.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.welbenia.goodfeet.models.User;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *      This singleton class is responsible for creating and managing
 *      the app's shared preferences.
 */


public class PreferenceManager {
    /**
     * Set lazily by getInstance; after the first call, the Context passed in is ignored.
     */
    private static PreferenceManager instance;
    /**
     * Opened once in the constructor; every accessor reads or writes this file.
     */
    private SharedPreferences mSharedPreferences;

    //  Shared Preferences File Name
    private static final String PREFERENCE_GOOD_FEET = "com.welbenia.good.feet";

    private static final String PREFERENCE_STORE_ID = "store_id";
    private static final String PREFERENCE_FITTER_ID = "fitter_id";
    private static final String PREFERENCE_WORK_SHEET_ID = "work_sheet_id";
    private static final String PREFERENCE_FONT_SETTING = "font.setting";
    private static final String PREFERENCE_REFRESH_RATE = "customer_data_refresh_rate";
    private static final String PREFERENCE_LAST_REFRESH_TIME = "last_refresh_time";
    private static final String PREFERENCE_USER = "user";
    private static final String PREFERENCE_LICENSE_KEY = "license_key";

    private static final String PREFERENCE_NEW_CUSTOMER = "new.customer";

    private static final String PREFERENCE_GET_ALL_CUSTOMERS = "all_customers";

    private static final String PREFERENCE_USER_CHOICE = "user_choice";

    /**
     * The key text is stored on devices exactly as written, so changing it would make earlier
     * saved values unreadable.
     */
    private static final String PREFERENCE_GET_LATEST_FITTING = "latest_fititng";

    private static final String PREFERENCE_SESSION_IS_PRACTICE = "session_is_practice";

    /**
     * Assigned only in the error path of setCustomerData, which fetches the Crashlytics instance
     * each time it is used.
     */
    private static FirebaseCrashlytics crashlytics;

    /**
     * Only the first caller's Context opens the preferences file; the instance keeps the
     * SharedPreferences, not the Context.
     */
    public static PreferenceManager getInstance(Context context) {
        if (instance == null)
            instance = new PreferenceManager(context);
        return instance;
    }

    /**
     * SharedPreferences holds listeners weakly, so the caller must keep its own reference or
     * callbacks stop arriving.
     */
    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener) {
        mSharedPreferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    private PreferenceManager(Context context) {
        mSharedPreferences = context.getSharedPreferences(PREFERENCE_GOOD_FEET, Context.MODE_PRIVATE);
    }

    public void saveFontSettingValue(int fontValue) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(PREFERENCE_FONT_SETTING, fontValue);
        editor.apply();
    }

    public int getFontSettingValue() {
        return mSharedPreferences.getInt(PREFERENCE_FONT_SETTING, 0);
    }

    //  To save user who was returning customer or new customer
    public void saveIsNewCustomerFlow(boolean isNewCustomer) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(PREFERENCE_NEW_CUSTOMER, isNewCustomer);
        editor.apply();
    }

    //  To retrieve user who was returning customer or new customer
    public boolean isNewCustomerFlow() {
        // Defaults to true, so until a value is saved, the session is treated as a new-customer
        // flow.
        return mSharedPreferences.getBoolean(PREFERENCE_NEW_CUSTOMER, true);
    }

    public void saveReturningCustomerChoice(String choice) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(PREFERENCE_USER_CHOICE, choice);
        editor.apply();
    }

    public String getReturningCustomerChoice() {
        // Null when no choice has been saved or after clearReturningCustomerChoice.
        return mSharedPreferences.getString(PREFERENCE_USER_CHOICE, null);
    }

    public void clearReturningCustomerChoice(){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.remove(PREFERENCE_USER_CHOICE);
        editor.apply();
    }

    public void saveFitterID(int fitterID) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(PREFERENCE_FITTER_ID, fitterID);
        editor.apply();
    }

    public int getFitterID() {
        // -1 means no fitter has been saved, or the ID was removed by clearFitterID.
        return mSharedPreferences.getInt(PREFERENCE_FITTER_ID, -1);
    }

    public void saveWorkSheetID(int workSheetID) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(PREFERENCE_WORK_SHEET_ID, workSheetID);
        editor.apply();
    }

    public int getWorkSheetID() {
        // Unset reads as 0, unlike the -1 used for the fitter and store IDs.
        return mSharedPreferences.getInt(PREFERENCE_WORK_SHEET_ID, 0);
    }

    public void saveUser(User user) throws JSONException {
        // If this returns null, nothing is written and any previously saved user stays in place.
        JSONObject jsonUser = user.convertUserToJsonObject();
        if(jsonUser != null) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString(PREFERENCE_USER, jsonUser.toString());
            editor.apply();
        }
    }

    public User getUser() {
        try {
            // With no saved user, the default value is parsed instead; a JSONException or a false
            // result from parseData both make this method return null.
            JSONObject jsonUser = new JSONObject(mSharedPreferences.getString(PREFERENCE_USER, ""));
            User user = new User();
            if(user.parseData(jsonUser)) {
                return user;
            } else {
                return null;
            }
        } catch (JSONException e) {
            // Parse failures are only printed here, not sent to Crashlytics as in setCustomerData.
            e.printStackTrace();
            return null;
        }
    }

    public void clearFitterID(){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.remove(PREFERENCE_FITTER_ID);
        editor.apply();
    }

    public void saveStoreID(int storeID) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(PREFERENCE_STORE_ID, storeID);
        editor.apply();
    }

    public int getStoreID() {
        return mSharedPreferences.getInt(PREFERENCE_STORE_ID, -1);
    }

    //  Save refresh rate
    public void saveRefreshInterval(int interval) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(PREFERENCE_REFRESH_RATE, interval);
        editor.apply();
    }

    //  Retrieve refresh rate
    public int getRefreshInterval() {
        // -1 means no interval has been saved, so callers must treat it as unset.
        return mSharedPreferences.getInt(PREFERENCE_REFRESH_RATE, -1);
    }

    public void saveLastRefreshTime(Long time) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // The Long is unboxed, so passing null throws a NullPointerException.
        editor.putLong(PREFERENCE_LAST_REFRESH_TIME, time);
        editor.apply();
    }

    /**
     * When no time was saved this returns 0 (the epoch), which is earlier than any saved time, so
     * the first refresh is due. Wrapping it in a Date does not change the value.
     */
    public Long getLastRefreshTime() {
        return mSharedPreferences.getLong(PREFERENCE_LAST_REFRESH_TIME, new Date(0).getTime());
    }

    public void saveLicenseKey(String licenseKey) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(PREFERENCE_LICENSE_KEY, licenseKey);
        editor.apply();
    }

    public String getLicenseKey() {
        return mSharedPreferences.getString(PREFERENCE_LICENSE_KEY, "");
    }

    /**
     * Turns each top-level String field of the response into one display entry and replaces the
     * whole stored set. For example, {"Smith":"12","Lee":"  ","count":3} stores "Smith - 12" and
     * "Lee", and skips count because its value is not a String.
     */
    public void setCustomerData(JSONObject response) {
        Iterator<String> iter = response.keys();
        List<String> customerData = new ArrayList<>();

        while (iter.hasNext()) {
            String key = iter.next();

            try {
                if(response.get(key) instanceof String){
                    // A blank or whitespace-only value keeps only the key; a non-blank value is
                    // appended untrimmed.
                    if(response.getString(key).trim().length() > 0){
                        String customerValue = key + " - " +response.getString(key);
                        customerData.add(customerValue);
                    } else
                        customerData.add(key);
                }
            } catch (JSONException e) {
                // A failure on one key is logged along with the whole response, and the loop goes
                // on with the next key.
                crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.log("PreferenceManager.java : setCustomerData(JSONObject response) JSONException:" + response.toString());
            }
        }

        // The set drops duplicate entries and loses the response's key order.
        Set<String> customerDataSet = new HashSet<>(customerData);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putStringSet(PREFERENCE_GET_ALL_CUSTOMERS, customerDataSet);
        editor.apply();
    }

    public List<String> getCustomerData(){
        // Returns a fresh, possibly empty list, never null; its order follows the stored set's
        // iteration order.
        Set<String> fetchedSet = mSharedPreferences.getStringSet(PREFERENCE_GET_ALL_CUSTOMERS,null);
        List<String> customerData = new ArrayList<>();

        if (fetchedSet != null) {
            customerData = new ArrayList<>(fetchedSet.size());
            for(String v:fetchedSet){
                customerData.add(v);
            }
        }
        return customerData;
    }

    public void setPreferenceGetLatestFitting(Boolean isLatestFitting){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // The Boolean is unboxed, so passing null throws a NullPointerException.
        editor.putBoolean(PREFERENCE_GET_LATEST_FITTING, isLatestFitting);
        editor.apply();
    }

    public boolean getPreferenceGetLatestFitting(){
        // False until a value has been saved.
        return mSharedPreferences.getBoolean(PREFERENCE_GET_LATEST_FITTING, false);
    }

    public void setIsPracticeSession(Boolean isPracticeSession){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // The Boolean is unboxed here too, so null cannot be stored.
        editor.putBoolean(PREFERENCE_SESSION_IS_PRACTICE, isPracticeSession);
        editor.apply();
    }

    public boolean getIsPracticeSession(){
        // Defaults to false, so sessions count as real ones until this flag is set.
        return mSharedPreferences.getBoolean(PREFERENCE_SESSION_IS_PRACTICE, false);
    }
}
