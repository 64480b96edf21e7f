/*
 * Static helpers for an Android client: unit and date conversions, building and parsing JSON
 * request fields, turning stored worksheet JSON into question and answer lists for display, bitmap
 * encoding and downsampled decoding, and reading or writing style maps on external storage. Most
 * methods are stateless; the ones that build request parameters or QA lists read the saved user
 * through PreferenceManager, so a saved user changes their output. The survey and questionnaire
 * builders catch JSONException themselves and return the entries built before the failure. Style
 * maps are written with Java serialization by saveStyle and read back by getStyle, which limits
 * which classes may be deserialized.
 */
package com.welbenia.goodfeet.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.welbenia.goodfeet.R;
import com.welbenia.goodfeet.activities.GoodFeetApplication;
import com.welbenia.goodfeet.models.Pain;
import com.welbenia.goodfeet.models.Product;
import com.welbenia.goodfeet.models.QA;
import com.welbenia.goodfeet.models.User;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    /**
     * Holds the Crashlytics instance. Each catch in the QA builders reassigns it from getInstance
     * before logging, so no setup call is needed first.
     */
    private static FirebaseCrashlytics crashlytics;

    /**
     * Scales by densityDpi over the 160 dpi baseline, e.g. on a 480 dpi screen the factor is 3, so
     * 10 dp gives 30 px.
     */
    public static float convertDpToPixel(float dp, Context context) {
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Inverse of convertDpToPixel, dividing by the same densityDpi/160 factor, e.g. 30 px at 480
     * dpi gives 10 dp.
     */
    public static float convertPixelsToDp(float px, Context context) {
        return px / ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static boolean isNotNullOrEmptyString(String value) {
        // Whitespace-only input counts as empty because the length is taken after trim.
        return (value != null) && (value.trim().length() != 0);
    }

    public static boolean hasString(JSONObject jsonObject, String key) throws JSONException {
        // isNull is true both for a missing key and for a JSON null, so getString only runs on a
        // present value. getString turns non-string values such as numbers into text, so a numeric
        // field counts as having a string.
        return !jsonObject.isNull(key) && isNotNullOrEmptyString(jsonObject.getString(key));
    }

    /**
     * Always returns "1" to "31", whatever the month; checking that a day fits its month is left
     * to the caller.
     */
    public static String[] getDayOfMonthArray() {
        String[] days = new String[31];
        for (int i = 0; i < days.length; i++) {
            days[i] = String.valueOf(i + 1);
        }
        return days;
    }

    /**
     * English month names with January at index 0, so an index from this array is one less than
     * the calendar month number.
     */
    public static String[] getMonthOfYearArray() {
        return new String[]{"January", "February",
                "March", "April", "May", "June", "July", "August", "September",
                "October", "November", "December"};
    }

    /**
     * @param context: app context
     * @return default request params
     * @throws JSONException: json error
     */
    public static JSONObject buildDefaultParams(Context context) throws JSONException {
        // Worksheet and store IDs are always sent; the user block below is added only when a user
        // is saved in preferences.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("WorksheetID", PreferenceManager.getInstance(context).getWorkSheetID());
        jsonObject.put("AppStoreID", PreferenceManager.getInstance(context).getStoreID());
        User user = PreferenceManager.getInstance(context).getUser();
        if (user != null) {
            jsonObject.put("FirstName", user.getFirstName());
            jsonObject.put("LastName", user.getLastName());
            jsonObject.put("Phone", user.getPhone());
            jsonObject.put("Email", user.getEmail());
            jsonObject.put("Address", user.getAddress());
            jsonObject.put("Zipcode", user.getZipCode());
            // FitterID is sent only together with the user fields, so requests made without a
            // saved user carry no fitter.
            jsonObject.put("FitterID", PreferenceManager.getInstance(context).getFitterID());
        }
        return jsonObject;
    }

    public static String convertHowLongToString(Context context, int position) {
        String[] howLongArray = context.getResources().getStringArray(R.array.how_long_array);
        // Positions outside the resource array give an empty string instead of throwing, so an
        // unset or stale index shows as blank text.
        if (position >= 0 && position < howLongArray.length) {
            return howLongArray[position];
        }
        return "";
    }

    public static int convertHowLongToInt(Context context, String text) {
        String[] howLongArray = context.getResources().getStringArray(R.array.how_long_array);
        for (int i = 0; i < howLongArray.length; i++) {
            if (howLongArray[i].equals(text)) {
                return i;
            }
        }
        // Text not found maps to 0, the same value as the first array entry, so an unknown label
        // reads back as the first choice.
        return 0;
    }

    public static String convertStepToString(Context context, int position) {
        // Step positions are 1-based, so 1 selects array index 0. A position of 0 or below, or
        // above the array length, returns an empty string.
        int newPos = --position;
        String[] stepArray = context.getResources().getStringArray(R.array.questionnaire_step);
        if (newPos >= 0 && newPos < stepArray.length) {
            return stepArray[newPos];
        }
        return "";
    }

    public static int convertStepToInt(Context context, String text) {
        String[] stepArray = context.getResources().getStringArray(R.array.questionnaire_step);
        for (int i = 0; i < stepArray.length; i++) {
            // The match is a prefix test, so stored text that starts with a step label plus extra
            // words still matches. The result is 1-based (index 0 gives 1), which keeps it
            // symmetric with convertStepToString, and 0 means no match.
            if (text != null && text.startsWith(stepArray[i])) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Writes the capitalised keys used in outgoing requests, turning each pain's duration index
     * into its display label.
     */
    public static JSONArray convertPainPointToJsonUpperCase(Context context, List<Pain> painList) throws JSONException {
        JSONArray result = new JSONArray();
        for (Pain pain : painList) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("PainPoints", pain.getPointName());
            jsonObject.put("PossibleConcerns", pain.getPossibleConcern());
            jsonObject.put("PainLevel", pain.getPainLevel());
            jsonObject.put("HowLongItHasBeen", Utils.convertHowLongToString(context, pain.getHowLong()));
            result.put(jsonObject);
        }
        return result;
    }

    /**
     * Same fields as the upper-case variant but with lower-case keys;
     * convertPainPointToListLowerCase reads exactly these keys back.
     */
    public static JSONArray convertPainPointToJsonLowerCase(Context context, List<Pain> painList) throws JSONException {
        JSONArray result = new JSONArray();
        for (Pain pain : painList) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("painpoint", pain.getPointName());
            jsonObject.put("possibleconcerns", pain.getPossibleConcern());
            jsonObject.put("painlevel", pain.getPainLevel());
            jsonObject.put("howlongithasbeen", Utils.convertHowLongToString(context, pain.getHowLong()));
            result.put(jsonObject);
        }
        return result;
    }

    /**
     * Reverses convertPainPointToJsonLowerCase. A missing key or a non-integer painlevel throws
     * JSONException, and any list built so far is discarded with it. The duration label goes back
     * to an index through convertHowLongToInt, so an unknown label becomes 0.
     */
    public static List<Pain> convertPainPointToListLowerCase(Context context, JSONArray jsonArray) throws JSONException {
        List<Pain> painList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            Pain pain = new Pain();
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            pain.setPointName(jsonObject.getString("painpoint"));
            pain.setPossibleConcern(jsonObject.getString("possibleconcerns"));
            pain.setPainLevel(jsonObject.getInt("painlevel"));
            pain.setHowLong(Utils.convertHowLongToInt(context, jsonObject.getString("howlongithasbeen")));
            painList.add(pain);
        }
        return painList;
    }

    public static JSONArray convertFittedProductsToJsonUpperCase(Context context, List<Product> productList) throws JSONException {
        JSONArray result = new JSONArray();
        for (Product product : productList) {
            JSONObject jsonObject = new JSONObject();
            // The product category is sent under the ProductName key.
            jsonObject.put("ProductName", product.getCategory());
            jsonObject.put("ProductStyle", product.getStyle());
            jsonObject.put("ProductSize", product.getSize());
            result.put(jsonObject);
        }
        return result;
    }

    /**
     * Reads the lower-case keys product, style and size, which differ from the keys written by
     * convertFittedProductsToJsonUpperCase. Each key must be present or JSONException is thrown.
     */
    public static List<Product> convertFittedProductsToListLowerCase(Context context, JSONArray jsonArray) throws JSONException {
        List<Product> productList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            Product product = new Product();
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            product.setCategory(jsonObject.getString("product"));
            product.setStyle(jsonObject.getString("style"));
            product.setSize(jsonObject.getString("size"));
            productList.add(product);
        }
        return productList;
    }

    public static boolean isValidPhoneNumber(String phoneNumber) {
        // Only the length is checked, exactly 14 characters; the characters themselves are not
        // inspected.
        return phoneNumber.length() == 14;
    }

    public static String humanReadableByteCount(long bytes, boolean si) {
        // Picks base 1000 for SI units or 1024 for binary units, and prints values below one unit
        // as plain bytes.
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        // The exponent is the floor of the base-unit log and selects the prefix. For 1536 bytes in
        // binary mode, exp is 1, the prefix is Ki and the text is 1.5 KiB. In SI mode the same
        // input gives exp 1, prefix k and 1.5 kB. The decimal separator follows the default
        // locale.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1)
                + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }
    
    public static String reformatBoolean(boolean isYes) {
        return isYes? "Yes" : "No";
    }

    @NonNull
    public static String reformatString(String str) {
        // Splits a comma-separated value and rejoins the pieces with a comma and a space, e.g.
        // "a,b,c" becomes "a, b, c". Existing spaces are kept, and split drops trailing empty
        // pieces.
        String[] arrSplit = str.split(",");
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < arrSplit.length; i++) {
            result.append(arrSplit[i]);
            if (i != arrSplit.length - 1) {
                result.append(",").append(" ");
            }
        }
        return result.toString();
    }

    /**
     * Reminder intervals indexed 0 to 4 in the same order as the labels in intervalData.
     */
    public enum intervalDataEnum {
        FIVE_MINUTES, THIRTY_MINUTES, SIXTY_MINUTES, EVERY_DAY, NEVER;

        public static intervalDataEnum fromInteger(int value) {
            switch (value) {
                case 0:
                    return FIVE_MINUTES;
                case 1:
                    return THIRTY_MINUTES;
                case 2:
                    return SIXTY_MINUTES;
                case 3:
                    return EVERY_DAY;
                case 4:
                    return NEVER;
            }
            // Any integer outside 0 to 4 falls back to NEVER.
            return NEVER;
        }
    }

    /**
     * Display labels parallel to intervalDataEnum; keep both in the same order when adding an
     * interval.
     */
    public static String[] intervalData = {"5 minutes", "30 minutes", "60 minutes", "Every day", "Never"};

    public static List<QA> buildQAList(Context context, JSONObject jsonObject, boolean hasCurrentUser) {
        List<QA> result = new ArrayList<>();
        try {
            // The greeting question is added only when the field has text, the caller says a
            // current user exists, and a user is actually saved, because the question text is
            // formatted with that user's first name.
            if (hasString(jsonObject, "whatbringyoutoday_csv") && hasCurrentUser) {
                User user = PreferenceManager.getInstance(context).getUser();
                if (user != null) {
                    QA firstQA = new QA();
                    // Newlines are removed from the title resource before formatting, so a
                    // multi-line title shows on one line in the list.
                    firstQA.setQuestion(String.format(Locale.getDefault(), context.getString(R.string.first_survey_title).replace("\n", ""), user.getFirstName()));
                    firstQA.setAnswer(reformatString(jsonObject.getString("whatbringyoutoday_csv")));
                    result.add(firstQA);
                }
            }

            QA fourthWorkQAPrimary = new QA();
            fourthWorkQAPrimary.setQuestion(context.getString(R.string.fourth_survey_work_question));
            // The entry is added before its answer is set; this still works because the list holds
            // the same object, which is filled in on the next line.
            result.add(fourthWorkQAPrimary);
            fourthWorkQAPrimary.setAnswer(context.getString(R.string.fourth_survey_primary_work) + ": " + getJsonField(jsonObject, "combination_workenvironment_primary"));

            QA fourthWorkQASecondary = new QA();
            fourthWorkQASecondary.setQuestion(context.getString(R.string.fourth_survey_work_question));
            fourthWorkQASecondary.setAnswer(context.getString(R.string.fourth_survey_secondary_work)
                    + ": " + getJsonField(jsonObject, "combination_workenvironment_secondary"));
            result.add(fourthWorkQASecondary);

            QA fourthActivityQA = new QA();
            fourthActivityQA.setQuestion(context.getString(R.string.fourth_survey_activity_question));
            fourthActivityQA.setAnswer(reformatString(getJsonField(jsonObject, "combination_typeofactivities_csv")));
            result.add(fourthActivityQA);

            QA fourthSockQA = new QA();
            fourthSockQA.setQuestion(context.getString(R.string.fourth_survey_socks_question));
            fourthSockQA.setAnswer(reformatString(getJsonField(jsonObject, "combination_socks_csv")));
            result.add(fourthSockQA);

            QA fourthShoesQA = new QA();
            fourthShoesQA.setQuestion(context.getString(R.string.fourth_survey_shoes_question));
            fourthShoesQA.setAnswer(reformatString(getJsonField(jsonObject, "combination_shoes_csv")));
            result.add(fourthShoesQA);

            QA fifthOutdoorsQA = new QA();
            fifthOutdoorsQA.setQuestion(context.getString(R.string.fifth_survey_outdoors));
            fifthOutdoorsQA.setAnswer(reformatString(getJsonField(jsonObject, "combination_typeofactivities_outdoors_csv")));
            result.add(fifthOutdoorsQA);

            QA fifthExerciseQA = new QA();
            fifthExerciseQA.setQuestion(context.getString(R.string.fifth_survey_exercise));
            fifthExerciseQA.setAnswer(reformatString(getJsonField(jsonObject, "combination_typeofactivities_exercise_csv")));
            result.add(fifthExerciseQA);

            QA fifthSportsQA = new QA();
            fifthSportsQA.setQuestion(context.getString(R.string.fifth_survey_sports));
            fifthSportsQA.setAnswer(reformatString(getJsonField(jsonObject, "combination_typeofactivities_sports_csv")));
            result.add(fifthSportsQA);

            QA fifthForFunQA = new QA();
            fifthForFunQA.setQuestion(context.getString(R.string.fifth_survey_for_fun));
            fifthForFunQA.setAnswer(reformatString(getJsonField(jsonObject, "combination_typeofactivities_forfun_csv")));
            result.add(fifthForFunQA);

            // Each yes/no question is included only when its key is present and not null.
            // optBoolean gives false for a value it cannot read as a boolean, so such a value
            // shows as No.
            if (!jsonObject.isNull("downtime_wearhouseshoes")) {
                QA sixthQA1 = new QA();
                sixthQA1.setQuestion(context.getString(R.string.sixth_survey_question_1));
                boolean isWearShoes = jsonObject.optBoolean("downtime_wearhouseshoes");
                sixthQA1.setAnswer(reformatBoolean(isWearShoes));
                result.add(sixthQA1);
            }

            if (!jsonObject.isNull("downtime_hurtinthemorningandevening")) {
                QA sixthQA2 = new QA();
                sixthQA2.setQuestion(context.getString(R.string.sixth_survey_question_2));
                boolean isHurtMorningAndEvening = jsonObject.optBoolean("downtime_hurtinthemorningandevening");
                sixthQA2.setAnswer(reformatBoolean(isHurtMorningAndEvening));
                result.add(sixthQA2);
            }

            if (!jsonObject.isNull("downtime_hardsurface")) {
                QA sixthQA3 = new QA();
                sixthQA3.setQuestion(context.getString(R.string.sixth_survey_question_3));

                boolean isHardSurface = jsonObject.optBoolean("downtime_hardsurface");
                sixthQA3.setAnswer(reformatBoolean(isHardSurface));
                result.add(sixthQA3);
            }

            String template = context.getString(R.string.measurement_template);
            // The measurement template gets seven arguments in this order: size type, then left
            // length, arch and width, then right length, arch and width. A changed template must
            // keep that order. Missing fields become empty strings through getJsonField.
            String content = String.format(Locale.getDefault(), template,
                    getJsonField(jsonObject, "footimpression_sizetype"),
                    getJsonField(jsonObject, "footimpression_left_length"),
                    getJsonField(jsonObject, "footimpression_left_arch"),
                    getJsonField(jsonObject, "footimpression_left_width"),
                    getJsonField(jsonObject, "footimpression_right_length"),
                    getJsonField(jsonObject, "footimpression_right_arch"),
                    getJsonField(jsonObject, "footimpression_right_width"));
            QA measurementQA = new QA();
            measurementQA.setQuestion(context.getString(R.string.measurement_title));
            measurementQA.setAnswer(content);
            result.add(measurementQA);

            QA hearAboutQA1 = new QA();
            hearAboutQA1.setQuestion(context.getString(R.string.hear_about_title));
            hearAboutQA1.setAnswer(context.getString(R.string.hear_about_media) + ": " + reformatString(getJsonField(jsonObject, "howdidyouhearaboutus_media_csv")));
            result.add(hearAboutQA1);

            QA hearAboutQA2 = new QA();
            hearAboutQA2.setQuestion(context.getString(R.string.hear_about_referrals));
            hearAboutQA2.setAnswer(reformatString(getJsonField(jsonObject, "howdidyouhearaboutus_referrals_csv")));
            result.add(hearAboutQA2);

            QA hearAboutQA3 = new QA();
            hearAboutQA3.setQuestion(context.getString(R.string.hear_about_age_group));
            hearAboutQA3.setAnswer(reformatString(getJsonField(jsonObject, "howdidyouhearaboutus_agegroup")));
            result.add(hearAboutQA3);

            // Builds "month day". With only a month there is a trailing space; with only a day
            // there is no leading space; with neither the answer is empty but the entry is still
            // added.
            StringBuilder birthSb = new StringBuilder();
            if (hasString(jsonObject, "birthdate_month")) {
                birthSb.append(jsonObject.getString("birthdate_month"));
                birthSb.append(" ");
            }
            if (hasString(jsonObject, "birthdate_day")) {
                birthSb.append(jsonObject.getString("birthdate_day"));
            }
            QA profileBirthDate = new QA();
            profileBirthDate.setQuestion(context.getString(R.string.profile_bird_date));
            profileBirthDate.setAnswer(birthSb.toString());
            result.add(profileBirthDate);

            QA profileAddress = new QA();
            profileAddress.setQuestion(context.getString(R.string.profile_address));
            profileAddress.setAnswer(getJsonField(jsonObject, "address"));
            result.add(profileAddress);

            QA profileZipCode = new QA();
            profileZipCode.setQuestion(context.getString(R.string.profile_zip_code));
            profileZipCode.setAnswer(getJsonField(jsonObject, "zipcode"));
            result.add(profileZipCode);

        } catch (JSONException e) {
            e.printStackTrace();
            crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log(e.getMessage());
        }
        return result;
    }

    public static String getJsonField(JSONObject jsonObject, String key) throws JSONException {
        // Returns the field as text, or an empty string when it is missing, null or blank, so
        // callers can format it without null checks.
        return hasString(jsonObject, key) ? jsonObject.getString(key) : "";
    }

    public static String reformatTime(String time) {
        String result = "";
        try {
            // Parses a timestamp with milliseconds and a literal T separator, and rewrites it as
            // month/day/year with a 12-hour clock and an AM/PM marker in the default locale. If
            // parsing fails, the method returns an empty string.
            @SuppressLint("SimpleDateFormat") SimpleDateFormat curFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
            Date date = curFormat.parse(time);
            SimpleDateFormat postFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.getDefault());
            result = postFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void saveUserData(Context context, JSONObject stockData) throws JSONException {
        GoodFeetApplication application = (GoodFeetApplication) context.getApplicationContext();
        // Only the first worksheet-details entry is used. A missing or empty array throws
        // JSONException to the caller before anything is stored.
        JSONObject worksheetDetails = stockData.getJSONArray("worksheetdetails").getJSONObject(0);

        JSONArray bodyPoints = stockData.getJSONArray("bodypointdetails");
        JSONArray footPoints = stockData.getJSONArray("footpointdetails");

        // Copying through toString builds a new object, so adding the point arrays does not change
        // the object inside stockData.
        JSONObject data = new JSONObject(worksheetDetails.toString());
        data.put("bodypointdetails", bodyPoints);
        data.put("footpointdetails", footPoints);

        // The merged worksheet, with body and foot points attached, replaces the application's
        // user data.
        application.setUserData(data);
    }

    public static List<QA> buildQuestionnaireList(Context context, JSONObject jsonObject) {
        List<QA> result = new ArrayList<>();
        try {
            QA firstResult = new QA();
            firstResult.setQuestion(context.getString(R.string.questionnaire_fitted_title));
            String template = context.getString(R.string.questionnaire_exerciser_template);
            String exerciserStyle = getJsonField(jsonObject, "exitquestionnaire_clientfitted_exerciser_style");
            String exerciserSize = Utils.getJsonField(jsonObject, "exitquestionnaire_clientfitted_exerciser_size");
            // The three fitted-product entries each format style, size and a Yes/No fitted flag
            // into their own template. A missing fitted flag reads as false and shows No.
            boolean isExerciserFitted = jsonObject.optBoolean("exitquestionnaire_clientfitted_exerciser_fitted");
            firstResult.setAnswer(String.format(Locale.getDefault(), template, exerciserStyle, exerciserSize, Utils.reformatBoolean(isExerciserFitted)));
            result.add(firstResult);

            QA maintainerResult = new QA();
            maintainerResult.setQuestion(context.getString(R.string.questionnaire_fitted_title));
            String maintainerTemplate = context.getString(R.string.questionnaire_maintainer_template);
            String maintainerStyle = getJsonField(jsonObject, "exitquestionnaire_clientfitted_maintainer_style");
            String maintainerSize = Utils.getJsonField(jsonObject, "exitquestionnaire_clientfitted_maintainer_size");
            boolean isMaintainerFitted = jsonObject.optBoolean("exitquestionnaire_clientfitted_maintainer_fitted");
            maintainerResult.setAnswer(String.format(Locale.getDefault(), maintainerTemplate, maintainerStyle, maintainerSize, Utils.reformatBoolean(isMaintainerFitted)));
            result.add(maintainerResult);

            QA relaxerResult = new QA();
            relaxerResult.setQuestion(context.getString(R.string.questionnaire_fitted_title));
            String relaxerTemplate = context.getString(R.string.questionnaire_relaxer_template);
            String relaxerStyle = Utils.getJsonField(jsonObject, "exitquestionnaire_clientfitted_relaxer_style");
            String relaxerSize = Utils.getJsonField(jsonObject, "exitquestionnaire_clientfitted_relaxer_size");
            boolean isRelaxerFitted = jsonObject.optBoolean("exitquestionnaire_clientfitted_relaxer_fitted");
            relaxerResult.setAnswer(String.format(Locale.getDefault(), relaxerTemplate, relaxerStyle, relaxerSize, Utils.reformatBoolean(isRelaxerFitted)));
            result.add(relaxerResult);

            // The purchase section appears only when the key exists. Its branches then depend on
            // the flag, which is read with optBoolean, so a non-boolean value is taken as no
            // purchase.
            if (jsonObject.has("exitquestionnaire_clientpurchase")) {
                boolean isClientPurchase = jsonObject.optBoolean("exitquestionnaire_clientpurchase");
                QA fourthResult = new QA();
                fourthResult.setQuestion(context.getString(R.string.questionnaire_purchase_title));
                fourthResult.setAnswer(Utils.reformatBoolean(isClientPurchase));
                result.add(fourthResult);

                if (isClientPurchase) {
                    QA fourthResultAnswer = new QA();
                    fourthResultAnswer.setQuestion(context.getString(R.string.questionnaire_awesome));
                    String awesomeAnswer = getJsonField(jsonObject, "exitquestionnaire_clientpurchase_yes_total");
                    fourthResultAnswer.setAnswer(awesomeAnswer);
                    result.add(fourthResultAnswer);

                    QA numberOfProducts = new QA();
                    // This entry reuses the outdoors survey title string, and its answer is the
                    // purchase total formatted with the total template.
                    numberOfProducts.setQuestion(context.getString(R.string.fifth_survey_outdoors));
                    String totalTemplate = context.getString(R.string.questionnaire_total_template);
                    // Unlike the getJsonField call above, getString throws when the total is
                    // missing. The catch then returns the list with only the entries added before
                    // this one.
                    String awesomeTotal = jsonObject.getString("exitquestionnaire_clientpurchase_yes_total");
                    numberOfProducts.setAnswer(String.format(Locale.getDefault(), totalTemplate, awesomeTotal));
                    result.add(numberOfProducts);

                    QA fourthResultStep = new QA();
                    fourthResultStep.setQuestion(context.getString(R.string.questionnaire_step));
                    // The stored step count is 1-based and is converted to a label by
                    // convertStepToString. A missing or non-integer value throws and ends the list
                    // here.
                    String stepAnswer = Utils.convertStepToString(context, jsonObject.getInt("exitquestionnaire_clientpurchase_yes_numberofsteps"));
                    fourthResultStep.setAnswer(stepAnswer);
                    result.add(fourthResultStep);
                } else {
                    QA fourthResultAnswer = new QA();
                    fourthResultAnswer.setQuestion(context.getString(R.string.questionnaire_reason));
                    String reasonAnswer = getJsonField(jsonObject, "exitquestionnaire_clientpurchase_no_reason_csv");
                    fourthResultAnswer.setAnswer(reformatString(reasonAnswer));
                    result.add(fourthResultAnswer);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log(e.getMessage());
        }
        return result;
    }

    public static String convertBitmapToBase64(Bitmap bitmap) {
        // Base64.DEFAULT inserts line breaks into long output, so receivers must accept wrapped
        // Base64.
        return Base64.encodeToString(convertBitmapToByteArray(bitmap), Base64.DEFAULT);
    }

    public static byte[] convertBitmapToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Compresses as JPEG at quality 100; any alpha channel is lost in JPEG.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }

    public static File createImageFile(Context context) throws IOException {
        // A timestamp to the second plus the random part added by createTempFile keeps names
        // distinct. The file is created empty in the app's external pictures directory, and the
        // caller writes the image into it.
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    public static Bitmap decodeSampledBitmapFromStream(InputStream image, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Buffer the stream so it can be read once for the bounds and once for the bitmap
        InputStream imageCopy = inputStreamCopy(image);
        BitmapFactory.decodeStream(imageCopy, null, options);
        try {
            // ByteArrayInputStream resets to its start, so the second decode reads the whole image
            // again. The caller's original stream has been read to its end and is not closed here.
            imageCopy.reset();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The first pass only filled outWidth and outHeight; the sample size is computed from them
        // before the real decode.
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeStream(imageCopy, null, options);
    }

    public static Bitmap decodeSampledBitmapFromByteArray(byte[] image, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A byte array can be read twice directly, so no buffering copy is needed, unlike the
        // stream variant.
        BitmapFactory.decodeByteArray(image, 0, image.length, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(image, 0, image.length, options);
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;

        final int height = options.outHeight;
        final int width = options.outWidth;
        // Keeps doubling the sample size while half the image, divided by that size, still meets
        // both requested dimensions. For example, 4000x3000 requested at 1000x750 gives halves of
        // 2000 and 1500; the size goes 1 to 2 to 4, stops when 1500/4 falls below 750, and returns
        // 4. An image already within bounds returns 1.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static InputStream inputStreamCopy(InputStream input) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        try {
            // Copies the stream in 1 KB chunks until read returns -1.
            while ((len = input.read(buffer)) > -1) {
                baos.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // On an IOException the bytes read so far are still returned, so a failed read can yield a
        // truncated or empty stream.
        return new ByteArrayInputStream(baos.toByteArray());
    }

    public static void hideKeyboard(AppCompatActivity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        // Flags 0 hides the keyboard without conditions. A newly created view has no window token,
        // in which case the call has nothing to hide.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * File names for saved style maps, each starting with a slash so it can be appended directly
     * to the external storage root path.
     */
    public enum styleFileNames {
        STRENGTHENER("/strengthener"),
        MAINTAINER("/maintainer"),
        RELAXER("/relaxer"),
        OTHER("/other");

        public final String value;

        styleFileNames(String value) {
            this.value = value;
        }
    }

    public static void saveStyle(HashMap<String, List<String>> hashMap, String fileName) {
        // Writes the map with Java serialization to the external storage root plus fileName,
        // replacing any existing file. Errors are only printed, so the caller cannot tell whether
        // the save worked.
        try (FileOutputStream fos = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath() + fileName)) {
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(hashMap);
            os.close();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static HashMap<String, List<String>> getStyle(String fileName) {
        // An empty map is returned when the file is missing or cannot be read, so callers always
        // get a non-null map.
        HashMap<String, List<String>> hashMap = new HashMap<>();
        try (FileInputStream fis = new FileInputStream(Environment.getExternalStorageDirectory().getAbsolutePath() + fileName)) {
            ObjectInputStream is = new ObjectInputStream(fis) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Every class named in the stream is checked before loading; any class outside
                    // the allowed set stops the read with InvalidClassException, and the empty map
                    // is returned.
                    if (!isStyleClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in style file");
                    }
                    return super.resolveClass(desc);
                }

                @Override
                protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                    // Dynamic proxy classes are always refused, since a style map never contains
                    // them.
                    throw new InvalidClassException("Unexpected proxy class in style file");
                }
            };
            // The cast is unchecked; the generic types of the keys and values are not verified at
            // runtime.
            hashMap = (HashMap<String, List<String>>) is.readObject();
            is.close();
            fis.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return hashMap;
    }

    private static boolean isStyleClass(String name) {
        // Array class names are stripped of their brackets first. A one-letter remainder is a
        // primitive element type, e.g. "[I" is accepted, and "[Ljava.lang.String;" is reduced to
        // java.lang.String before the package checks below.
        boolean isArray = name.startsWith("[");
        String element = name;
        while (element.startsWith("[")) {
            element = element.substring(1);
        }
        if (isArray) {
            if (element.length() == 1) {
                return true;
            }
            if (element.startsWith("L") && element.endsWith(";")) {
                element = element.substring(1, element.length() - 1);
            }
        }
        // A java.lang class is accepted only directly in that package, so java.lang.String passes
        // but any name with another dot after java.lang. fails. Everything under java.util, such
        // as HashMap or ArrayList, passes.
        if (element.startsWith("java.lang.")) {
            return element.indexOf('.', "java.lang.".length()) < 0;
        }
        return element.startsWith("java.util.");
    }

    public static String getUserFullNameString(Context context) {
        User user = PreferenceManager.getInstance(context).getUser();
        if (user != null) {
            // Joins the saved user's first and last name with a space. The placeholder name below
            // is returned when no user is saved.
            String result = user.getFirstName() + " " + user.getLastName();
            if (result.length() > 0) {
                return result;
            }
        }
        return "Firstname Lastname";
    }
}
