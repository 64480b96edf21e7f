/*
 * Holds app-wide constants: server bases, default request credentials, endpoint paths, shared
 * string tokens and two image addresses. All are static finals, fixed once the class is
 * initialized.
 */
package com.welbenia.goodfeet.util;

public class Config {

    /**
     * Makes NetworkRequest choose SERVER_TEST over SERVER_LIVE; both currently hold the same
     * address. The system property goodfeet.server points both at another server, such as the
     * local stand-in.
     */
    public static final boolean DEBUG_MODE = false;

    /**
     * System.getProperty runs once, during class initialization, so the property has to be set
     * before Config is first used; setting it later changes nothing.
     */
    public static final String SERVER_TEST = System.getProperty("goodfeet.server", "https://api.vendor.example/webapi");
    public static final String SERVER_LIVE = System.getProperty("goodfeet.server", "https://api.vendor.example/webapi");

    public static final String AUTH_USERNAME = "YOUR_API_USERNAME";
    public static final String AUTH_PASSWORD = "YOUR_API_PASSWORD";

    /**
     * Each path starts with "/", so URLBuilder appends it to the base without inserting another
     * slash.
     */
    public static final String API_VERIFY_PIN = "/Partner_MobileAppV2/VerifyPIN";
    public static final String API_VERIFY_SESSION_KEY = "/Partner_MobileAppV2/VerifySessionKey";
    public static final String API_RETRIEVE_SESSION = "/Partner_MobileAppV2/RetrieveSessions";
    public static final String API_GET_ALL_CUSTOMERS = "/Partner_MobileAppV2/GetAllCustomers";
    public static final String API_RETRIEVE_CUSTOMER = "/Partner_MobileAppV2/RetrieveCustomer";
    public static final String API_CREATE_WORK_SHEET = "/Partner_MobileAppV2/CreateWorksheet";
    public static final String API_CREATE_WORKSHEET_FROM_LEAD = "/Partner_MobileAppV2/CreateWorksheetFromLead";
    public static final String API_RETRIEVE_WORKSHEET = "/Partner_MobileAppV2/RetrieveWorksheet";
    public static final String API_SAVE_WORK_SHEET = "/Partner_MobileAppV2/SaveWorksheet";
    public static final String API_RETRIEVE_CONTENT = "/Partner_MobileAppV2/GetStaticContent";
    public static final String API_GET_LATEST_FITTING = "/Partner_MobileAppV2/GetLatestFitting";

    /**
     * HtmlBuilder substitutes EMPTY for placeholders with no data; SalePerson uses SPACE both as
     * the split pattern and as the joiner.
     */
    public static final String EMPTY = "";
    public static final String COMMA = ",";
    public static final String SPACE = " ";

    /**
     * Absolute addresses, not built from the server base, so goodfeet.server does not move them.
     */
    public static final String URL_SUPPORT_LIST = "https://www.vendor.example/wp-content/uploads/2021/04/archsupports_resized.png";
    public static final String URL_SHOES_LIST = "https://www.vendor.example/wp-content/uploads/2021/04/shoes_resized-1.png";


}
