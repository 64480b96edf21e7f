package com.welbenia.goodfeet.models;

import com.welbenia.goodfeet.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * The current customer. One set of lower-case keys serves both a RetrieveCustomer "customers"
 * entry and the copy PreferenceManager stores, so parseData reads what convertUserToJsonObject
 * writes. Serializable because UserSessionDialogFragment passes users in its arguments.
 */
public class User extends BaseData implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String TAG = User.class.getSimpleName();

    private static final String KEY_ID = "customerid";
    private static final String KEY_FIRST_NAME = "firstname";
    private static final String KEY_LAST_NAME = "lastname";
    private static final String KEY_FULL_NAME = "fullname";
    private static final String KEY_PHONE = "phonenumber";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_ZIP_CODE = "zipcode";
    private static final String KEY_CUSTOMER_TYPE = "customertype";
    private static final String KEY_FITTER = "fitter";
    private static final String KEY_LAST_SESSION_DATE = "createddate";

    private int id;
    private String firstName;
    private String lastName;
    private String fullName;
    private String phone;
    private String email;
    private String address;
    private String zipCode;
    /**
     * Starts as "Regular", the register form's default, because the returning-customer flow never
     * sets it and RegisterFragment sends it as CustomerType.
     */
    private String customerType = "Regular";
    private String fitter;
    private String lastSessionDate;

    public User() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getCustomerType() {
        return customerType;
    }

    public void setCustomerType(String customerType) {
        this.customerType = customerType;
    }

    /**
     * The fitter's name, shown in the session picker. Null when the record has none.
     */
    public String getFitter() {
        return fitter;
    }

    /**
     * The worksheet's "yyyy-MM-dd'T'HH:mm:ss.SSS" date, or "" when unknown; never null, since the
     * session picker sorts, compares and formats it without checks.
     */
    public String getLastSessionDate() {
        return lastSessionDate != null ? lastSessionDate : "";
    }

    /**
     * Keys whose value is null are left out, because JSONObject.put removes a key given null;
     * parseData reads them back as null.
     */
    public JSONObject convertUserToJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(KEY_ID, id);
        jsonObject.put(KEY_FIRST_NAME, firstName);
        jsonObject.put(KEY_LAST_NAME, lastName);
        jsonObject.put(KEY_FULL_NAME, fullName);
        jsonObject.put(KEY_PHONE, phone);
        jsonObject.put(KEY_EMAIL, email);
        jsonObject.put(KEY_ADDRESS, address);
        jsonObject.put(KEY_ZIP_CODE, zipCode);
        jsonObject.put(KEY_CUSTOMER_TYPE, customerType);
        jsonObject.put(KEY_FITTER, fitter);
        jsonObject.put(KEY_LAST_SESSION_DATE, lastSessionDate);
        return jsonObject;
    }

    @Override
    public String toString() {
        return "User{" +
                "id=" + id +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", fullName='" + fullName + '\'' +
                ", phone='" + phone + '\'' +
                ", email='" + email + '\'' +
                ", address='" + address + '\'' +
                ", zipCode='" + zipCode + '\'' +
                ", customerType='" + customerType + '\'' +
                ", fitter='" + fitter + '\'' +
                ", lastSessionDate='" + lastSessionDate + '\'' +
                '}';
    }

    /**
     * customerid, firstname and lastname are required; the other keys may be missing or null.
     * A missing customertype keeps the default.
     */
    @Override
    public boolean parseData(JSONObject data) {
        try {
            // Key order matters on failure: fields read before a missing key keep their new
            // values.
            this.id = data.getInt(KEY_ID);
            this.firstName = data.getString(KEY_FIRST_NAME);
            this.lastName = data.getString(KEY_LAST_NAME);
            this.fullName = optString(data, KEY_FULL_NAME);
            this.phone = optString(data, KEY_PHONE);
            this.email = optString(data, KEY_EMAIL);
            this.address = optString(data, KEY_ADDRESS);
            this.zipCode = optString(data, KEY_ZIP_CODE);
            if (!data.isNull(KEY_CUSTOMER_TYPE)) {
                this.customerType = data.getString(KEY_CUSTOMER_TYPE);
            }
            this.fitter = optString(data, KEY_FITTER);
            this.lastSessionDate = optString(data, KEY_LAST_SESSION_DATE);
            return true;
        } catch (JSONException e) {
            Logger.e(TAG, "Invalid data format: " + data.toString());
            return false;
        }
    }

    /**
     * Null for a missing key or a JSON null, where optString would give "" or "null".
     */
    private static String optString(JSONObject data, String key) {
        return data.isNull(key) ? null : data.optString(key);
    }
}
