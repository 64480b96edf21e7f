/*
 * Collects a customer's identity on one screen in two modes: a new-customer registration form or a
 * returning-customer lookup. A stored preference picks the mode, and it decides both the inflated
 * layout and which validator runs. Validation fills a fresh User and an opt-out flag, then
 * retrieveUser posts a lookup whose reply leads to one of four steps: registering a worksheet,
 * building one from a lead record, offering earlier sessions in a dialog, or loading the matched
 * customer directly. The session dialog calls back into this fragment either to register a fresh
 * worksheet or to fetch and restore a chosen one. Each request shows a progress dialog while it
 * runs, and on failure shows an error dialog whose close button repeats the same call.
 */
package com.welbenia.goodfeet.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.welbenia.goodfeet.R;
import com.welbenia.goodfeet.activities.GoodFeetApplication;
import com.welbenia.goodfeet.models.User;
import com.welbenia.goodfeet.network.JsonCallback;
import com.welbenia.goodfeet.network.NetworkRequest;
import com.welbenia.goodfeet.util.Logger;
import com.welbenia.goodfeet.util.PreferenceManager;
import com.welbenia.goodfeet.util.Utils;
import com.welbenia.goodfeet.views.EGSEditText;
import com.welbenia.goodfeet.views.EGSSpinner;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the session dialog's listener, so the two selection callbacks below continue the flow
 * the lookup started. mUser and mOptOut are the state shared across validation, the requests and
 * those callbacks.
 */
public class RegisterFragment extends BaseFragment implements UserSessionDialogFragment.OnSessionSelectListener {
    public static final String FRAGMENT_TAG = "RegisterFragment";
    /**
     * Fetched again in each onCreateView and used only to log JSON failures in the request code.
     */
    private static FirebaseCrashlytics crashlytics;
    private static String PAGE_NUMBER = "RF";

    private AutoCompleteTextView mNameEditText;
    private EGSEditText mPhoneEditText;
    private EGSEditText mEmailEditText;
    private EGSEditText mFirstNameEditText;
    private EGSEditText mLastNameEditText;
    private EGSEditText mZipCodeEditText;
    private EGSSpinner mCustomerTypeSpinner;

    /**
     * Replaced with a new User on every validation pass. The request builders and success handlers
     * read and update this instance, so a retry sends whatever the last validation stored.
     */
    private User mUser;
    /**
     * Set by validation from the contact field accepted last: a valid email gives false and a
     * valid phone gives true.
     */
    private boolean mOptOut = false;

    private final static String TAG = "RegisterFragment";
    /**
     * Spinner choices. Index 0 is the default, and the exact text "Practice" later marks a
     * practice session after a lookup.
     */
    private static final String[] customerTypes = {"Regular", "Practice"};

    public RegisterFragment() {
        // Required empty public constructor
    }

    public static RegisterFragment newInstance() {
        return new RegisterFragment();
    }

    /**
     * The new-customer preference picks both the layout and the page id passed with every request
     * from this screen. onViewCreated and userValidation read the same preference again, so it
     * must not change while this fragment is shown, or they would reach fields that were never
     * looked up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        crashlytics = FirebaseCrashlytics.getInstance();
        clearCustomerNameLabel();

        if(PreferenceManager.getInstance(getActivity()).isNewCustomerFlow()) {
            mPageNumber = "RF-1";
            return inflater.inflate(R.layout.fragment_register, container, false);
        }
        else {
            mPageNumber = "RF-2";
            return inflater.inflate(R.layout.fragment_login, container, false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The title, phone and email views are looked up in both modes; the new-customer fields
        // are looked up only in that mode below.
        TextView titleTextView = view.findViewById(R.id.txt_title);
        mNameEditText = view.findViewById(R.id.edit_name);
        
        // The autocomplete name field may be absent from the inflated layout, so its setup is
        // skipped when the lookup returns null.
        if (mNameEditText != null) {
            // Each saved entry is split on " - " when it is picked below. An entry such as "First
            // Last - 5551234567" fills both name and phone, and an entry without the separator
            // fills only the name.
            List<String> userData = PreferenceManager.getInstance(getActivity()).getCustomerData();

            ArrayAdapter autoCompleteAdapter = new ArrayAdapter<String>(getActivity(), R.layout.autocomplete_item, userData) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView textView = (TextView) view;
                    // Each suggestion row's text is set to 12sp on every bind, recycled rows
                    // included.
                    textView.setTextSize(12);
                    return view;
                }
            };

            // Suggestions appear only once at least four characters have been typed.
            mNameEditText.setThreshold(4);
            mNameEditText.setAdapter(autoCompleteAdapter);
            mNameEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    String selectedValue = (String) adapterView.getItemAtPosition(i);
                    // Picking "First Last - 5551234567" gives ["First Last", "5551234567"]; the
                    // phone field is filled only when the separator was present.
                    String[] splitStrings = selectedValue.split(" - ");

                    mNameEditText.setText(splitStrings[0]);

                    // mPhoneEditText is assigned after this listener is set but before any click
                    // can arrive, so it is non-null here.
                    if (splitStrings.length > 1) { mPhoneEditText.setText(splitStrings[1]); }
                    Utils.hideKeyboard((AppCompatActivity) getActivity());
                    // Picking a suggestion submits at once, running the same validation as the
                    // next button.
                    userValidation();
                }
            });
        }

        mPhoneEditText = view.findViewById(R.id.edit_phone);
        mEmailEditText = view.findViewById(R.id.edit_email);
        // The phone field is switched to phone input in both modes.
        mPhoneEditText.setPhoneInput(true);

        if(PreferenceManager.getInstance(getActivity()).isNewCustomerFlow()) {
            mFirstNameEditText = view.findViewById(R.id.edit_first_name);
            mLastNameEditText = view.findViewById(R.id.edit_last_name);
            mZipCodeEditText = view.findViewById(R.id.edit_zip_code);
            mCustomerTypeSpinner = view.findViewById(R.id.customer_type_dropdown);

            mCustomerTypeSpinner.setData(customerTypes);
            // Defaulting to "Regular" means a new customer always has a type before validation
            // reads the spinner.
            mCustomerTypeSpinner.setSelection(customerTypes[0]);

            titleTextView.setText(R.string.register);
        } else {
            titleTextView.setText(R.string.welcome_back);
        }

        ((GoodFeetApplication)getActivity().getApplication()).setReturnPreviousSession(false);
    }

    /**
     * The next button and an autocomplete pick both end in userValidation.
     */
    @Override
    public void onNextButtonPressed() {
        super.onNextButtonPressed();
        userValidation();
    }

    /**
     * A fresh User is created before each attempt, so values from a rejected or earlier attempt
     * are not kept. The branch repeats the mode check made in onCreateView.
     */
    public void userValidation() {
        mUser = new User();
        if(PreferenceManager.getInstance(getActivity()).isNewCustomerFlow()) {
            validateNewUserData();
        }
        else {
            validateReturningUserData();
        }
    }

    @Override
    public void onBackButtonPressed() {
        super.onBackButtonPressed();
        // The stored returning-customer choice is cleared before backScreen navigates away.
        PreferenceManager.getInstance(getActivity()).clearReturningCustomerChoice();
        backScreen();
    }

    /**
     * Checks run in order, and the first failure shows a toast and returns before any request is
     * sent. The name needs at least two characters, and at least one of phone or email must be
     * filled.
     */
    private void validateReturningUserData() {
        Logger.d(TAG, "validateReturningUserData");
        if (mNameEditText.getText().length() < 2 || (!mPhoneEditText.isNotEmptyInput() && !mEmailEditText.isNotEmptyInput())) {
            Toast.makeText(getActivity(), getString(R.string.msg_register_invalid), Toast.LENGTH_SHORT).show();
            return;
        }

        if (mNameEditText.getText().length() > 0) {
            String name = mNameEditText.getText().toString();
            // Splitting on single spaces: "Mary Ann Lee" gives first name Mary and last name Lee,
            // and the whole text is kept as the full name. "Lee" alone has length 1 and is
            // rejected, and so is "Lee " because split drops trailing empty parts.
            String[] nameSplit = name.split(" ");

            if (nameSplit.length < 2) {
                Toast.makeText(getActivity(), getString(R.string.msg_name_invalid), Toast.LENGTH_SHORT).show();
                return;
            }

            mUser.setFirstName(nameSplit[0]);
            mUser.setLastName(nameSplit[nameSplit.length - 1]);
            mUser.setFullName(name);
        }

        // A filled email takes priority. When it is valid the phone field is not read at all, so
        // the lookup is sent without a phone.
        if (mEmailEditText.isNotEmptyInput()) {
            if (Patterns.EMAIL_ADDRESS.matcher(mEmailEditText.getInputText()).matches()) {
                mUser.setEmail(mEmailEditText.getInputText());
                // mOptOut is sent as OptOut. In this path it is false when the email is used
                // and true when the phone is used.
                mOptOut = false;
            }
            else {
                Toast.makeText(getActivity(), getString(R.string.msg_email_invalid), Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            // With no email, a valid phone is stored and the opt-out flag becomes true.
            if (mPhoneEditText.isNotEmptyInput()) {
                if (Utils.isValidPhoneNumber(mPhoneEditText.getInputText())) {
                    mUser.setPhone(mPhoneEditText.getInputText());
                    mOptOut = true;
                }
                else {
                    Toast.makeText(getActivity(), getString(R.string.msg_phone_invalid), Toast.LENGTH_SHORT).show();
                    return;
                }
            } else {
                mOptOut = false;
                Toast.makeText(getActivity(), getString(R.string.msg_phone_and_email_empty), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // false marks this as a returning-customer lookup.
        retrieveUser(false);
    }

    /**
     * Each failed check shows its own toast and returns before anything is sent. Passing checks
     * fill mUser, and the lookup is then sent as NEW.
     */
    private void validateNewUserData() {
        Logger.d(TAG, "validateNewUserData");
        if (!mFirstNameEditText.isNotEmptyInput()) {
            Toast.makeText(getActivity(), getString(R.string.msg_first_name_empty), Toast.LENGTH_SHORT).show();
            return;
        }

        if (!mLastNameEditText.isNotEmptyInput()) {
            Toast.makeText(getActivity(), getString(R.string.msg_last_name_empty), Toast.LENGTH_SHORT).show();
            return;
        }

        // Only the first name has a minimum length: "A" is rejected, while a one-letter last name
        // passes.
        if (mFirstNameEditText.getInputText().length() < 2) {
            Toast.makeText(getActivity(), getString(R.string.msg_first_name_too_short), Toast.LENGTH_SHORT).show();
            return;
        }

        // Phone is required in this mode, so the phone check below always has a value to validate.
        if (!mPhoneEditText.isNotEmptyInput()) {
            Toast.makeText(getActivity(), getString(R.string.msg_phone_empty), Toast.LENGTH_SHORT).show();
            return;
        }

        // Email is optional here; when it is filled it must match the platform's email pattern.
        if (mEmailEditText.isNotEmptyInput()) {
            if (Patterns.EMAIL_ADDRESS.matcher(mEmailEditText.getInputText()).matches()) {
                mUser.setEmail(mEmailEditText.getInputText());
                mOptOut = false;
            }
            else {
                Toast.makeText(getActivity(), getString(R.string.msg_email_invalid), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // This runs after the email check, so with both a valid email and a valid phone, mOptOut
        // ends up true: false from the email, then true from the phone.
        if (mPhoneEditText.isNotEmptyInput()) {
            if (Utils.isValidPhoneNumber(mPhoneEditText.getInputText())) {
                mUser.setPhone(mPhoneEditText.getInputText());
                mOptOut = true;
            }
            else {
                Toast.makeText(getActivity(), getString(R.string.msg_phone_invalid), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        if (!mPhoneEditText.isNotEmptyInput() && !mEmailEditText.isNotEmptyInput()) {
            mOptOut = false;
            Toast.makeText(getActivity(), getString(R.string.msg_phone_and_email_empty), Toast.LENGTH_SHORT).show();
            return;
        }

        // Zip code is optional. When given, the whole text must be exactly five digits, so "12345"
        // passes while "1234" and "12345-6789" are rejected.
        if (mZipCodeEditText.isNotEmptyInput() && !Pattern.matches("[0-9]{5}", mZipCodeEditText.getText().toString())) {
            Toast.makeText(getActivity(), getString(R.string.msg_zip_code_invalid), Toast.LENGTH_SHORT).show();
            return;
        }

        // The spinner text, Regular or Practice, becomes the customer type sent when a worksheet
        // is created.
        mUser.setCustomerType(mCustomerTypeSpinner.getSelectedText());

        try {
            // Copies the opt-out flag into the application's stored user data when there is any; a
            // JSON error here is printed and validation carries on.
            GoodFeetApplication app = ((GoodFeetApplication) getActivity().getApplication());
            if (app.getUserData() != null) { app.getUserData().put("optout", mOptOut); }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mUser.setFirstName(mFirstNameEditText.getInputText());
        mUser.setLastName(mLastNameEditText.getInputText());
        // The full name is rebuilt from the two fields joined by one space, so "First" and "Last"
        // give "First Last".
        mUser.setFullName(mUser.getFirstName() + " " + mUser.getLastName());
        mUser.setZipCode(mZipCodeEditText.getInputText());
        retrieveUser(true);
    }

    /**
     * Posts the lookup with every contact field present, using an empty string for nulls, and with
     * CustomerType set to NEW or RETURNING from isNewUser rather than from the spinner. The reply
     * decides which of the other requests runs, and only the first customer entry is checked for
     * the lead flag.
     */
    private void retrieveUser(final boolean isNewUser) {
        Logger.d(TAG, "retrieveUser: " + mUser.toString());

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("FirstName", mUser.getFirstName() != null ? mUser.getFirstName() : "");
            jsonObject.put("LastName", mUser.getLastName() != null ? mUser.getLastName() : "");
            jsonObject.put("FullName", mUser.getFullName() != null ? mUser.getFullName() : "");
            jsonObject.put("Phone", mUser.getPhone() != null ? mUser.getPhone() : "");
            jsonObject.put("Email", mUser.getEmail() != null ? mUser.getEmail() : "");
            jsonObject.put("Zipcode", mUser.getZipCode() != null ? mUser.getZipCode() : "");
            jsonObject.put("CustomerType", isNewUser ? "NEW" : "RETURNING");

            // mPageNumber, chosen in onCreateView, goes with the request; onStart and onFinish
            // bracket the call with the progress dialog.
            NetworkRequest.postData("/Austad_MobileAppV2/RetrieveCustomer", mPageNumber, jsonObject, new JsonCallback() {
                @Override
                public void onStart() {
                    super.onStart();
                    showProgressDialog();
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    hideProgressDialog();
                }

                @Override
                public void onSuccess(JSONObject jsonObject) {
                    try {
                        JSONArray usersArray = jsonObject.getJSONArray("customers");
                        // The practice-session flag is stored from the user's customer type before
                        // branching, so it is set on every successful lookup.
                        PreferenceManager.getInstance(getActivity()).setIsPracticeSession(mUser.getCustomerType().equals("Practice"));

                        // New customer: no match registers a fresh worksheet. A first match with
                        // isfromlead equal to 1 builds the worksheet from that lead's customer id.
                        // Any other match lists all returned sessions for the user to choose from.
                        if (isNewUser) {
                            if (usersArray.length() == 0){
                                registerUser();
                            } else {
                                int isFromLead = usersArray.getJSONObject(0).getInt("isfromlead");
                                if (isFromLead == 1) {
                                    int userID = usersArray.getJSONObject(0).getInt("customerid");
                                    createWorksheetFromLead(userID);
                                } else {
                                    showPreviousSessionDialog(usersArray);
                                }
                            }
                        } else {
                            // Returning customer with no match: the dialog's close button repeats
                            // the same lookup with the same mUser.
                            if (usersArray.length() == 0) {
                                showErrorWithCloseButtonDialog(getResources().getString(R.string.msg_invalid_user), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        retrieveUser(false);
                                    }
                                });
                            } else {
                                int isFromLead = usersArray.getJSONObject(0).getInt("isfromlead");
                                if (isFromLead == 1) {
                                    int userID = usersArray.getJSONObject(0).getInt("customerid");
                                    createWorksheetFromLead(userID);
                                } else {
                                    // A first match that is not a lead is loaded straight away.
                                    // Its worksheet id is saved first, then the parsed user. If
                                    // parseData returns false, the screen stays where it is and no
                                    // message is shown.
                                    int workSheetId = usersArray.getJSONObject(0).getInt("worksheetid");
                                    PreferenceManager.getInstance(getActivity()).saveWorkSheetID(workSheetId);

                                    JSONObject user = usersArray.getJSONObject(0);
                                    User currentUser = new User();
                                    if (currentUser.parseData(user)) {
                                        PreferenceManager.getInstance(getActivity()).saveUser(currentUser);
                                        nextScreen();
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A missing key in the reply, such as customers or worksheetid, lands
                        // here; closing the dialog reruns the lookup with the same isNewUser.
                        crashlytics.log(e.getMessage());
                        Log.e(TAG, "registerUser: " + e.getMessage());
                        showErrorWithCloseButtonDialog(e.getMessage(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                retrieveUser(isNewUser);
                            }
                        });
                    }
                }

                @Override
                public void onError(int code, String message) {
                    // A request failure shows the server message, and closing the dialog retries
                    // with the same argument.
                    showErrorWithCloseButtonDialog(message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            retrieveUser(isNewUser);
                        }
                    });
                }
            });
        } catch (JSONException e) {
            // Building the request JSON failed, so nothing was posted and no dialog is shown.
            e.printStackTrace();
            Logger.e(TAG, "registerUser: " + e.getMessage());
            crashlytics.log(e.getMessage());
        }
    }

    /**
     * Plain registration sends Type NEW; the session dialog's create-new choice sends Returning
     * instead.
     */
    private void registerUser() {
        registerUser("NEW");
    }

    /**
     * Unlike retrieveUser, values are put without empty-string defaults. org.json's put with a
     * null value removes the key, so, for example, a new customer without an email is sent with no
     * Email key. Store and fitter ids come from preferences.
     */
    private void registerUser(final String type) {
        Logger.d(TAG, "registerUser: " + mUser.toString());

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("FirstName", mUser.getFirstName());
            jsonObject.put("LastName", mUser.getLastName());
            jsonObject.put("Phone", mUser.getPhone());
            jsonObject.put("Email", mUser.getEmail());
            jsonObject.put("Zipcode", mUser.getZipCode());
            jsonObject.put("CustomerType", mUser.getCustomerType());
            jsonObject.put("AppStoreID", PreferenceManager.getInstance(getActivity()).getStoreID());
            jsonObject.put("FitterID", PreferenceManager.getInstance(getActivity()).getFitterID());
            jsonObject.put("Type", type);
            // Sends whatever mOptOut the last validation left.
            jsonObject.put("OptOut", mOptOut);

            NetworkRequest.postData("/Austad_MobileAppV2/CreateWorksheet", mPageNumber, jsonObject, new JsonCallback() {
                @Override
                public void onStart() {
                    super.onStart();
                    showProgressDialog();
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    hideProgressDialog();
                }

                @Override
                public void onSuccess(JSONObject jsonObject) {
                    try {
                        // Both ids must be present in the reply. The new customer id is written
                        // into mUser before the user is saved, then the worksheet id is saved,
                        // then nextScreen runs.
                        int userID = jsonObject.getInt("customerid");
                        int workSheetID = jsonObject.getInt("worksheetid");

                        Logger.d(TAG, "Save work sheet ID: " + workSheetID);

                        mUser.setId(userID);
                        PreferenceManager.getInstance(getActivity()).saveUser(mUser);
                        PreferenceManager.getInstance(getActivity()).saveWorkSheetID(workSheetID);

                        nextScreen();
                    } catch (JSONException e) {
                        crashlytics.log(e.getMessage());
                        Log.e(TAG, "registerUser: " + e.getMessage());
                        showErrorWithCloseButtonDialog(e.getMessage(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retries keep the original type, so a Returning registration is
                                // repeated as Returning.
                                registerUser(type);
                            }
                        });
                    }
                }

                @Override
                public void onError(int code, String message) {
                    showErrorWithCloseButtonDialog(message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            registerUser(type);
                        }
                    });
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.e(TAG, "registerUser: " + e.getMessage());
            crashlytics.log(e.getMessage());
        }
    }

    /**
     * Builds a worksheet for an existing lead record. Only the customer type, store, fitter, the
     * lead's customer id and the opt-out flag are sent; the entered name and contact details are
     * not.
     */
    private void createWorksheetFromLead(final int userID) {
        Logger.d(TAG, "createWorksheetFromLead: " + mUser.toString());

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("CustomerType", mUser.getCustomerType());
            jsonObject.put("AppStoreID", PreferenceManager.getInstance(getActivity()).getStoreID());
            jsonObject.put("FitterID", PreferenceManager.getInstance(getActivity()).getFitterID());
            jsonObject.put("Type", "NEW");
            jsonObject.put("LeadCustomerID", userID);
            jsonObject.put("OptOut", mOptOut);

            NetworkRequest.postData("/Austad_MobileAppV2/CreateWorksheetFromLead", mPageNumber, jsonObject, new JsonCallback() {
                @Override
                public void onStart() {
                    super.onStart();
                    showProgressDialog();
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    hideProgressDialog();
                }

                @Override
                public void onSuccess(JSONObject jsonObject) {
                    try {
                        int workSheetID = jsonObject.getInt("worksheetid");

                        Logger.d(TAG, "Save work sheet ID: " + workSheetID);

                        // mUser takes the lead's id passed in from the lookup, because this reply
                        // carries only the worksheet id.
                        mUser.setId(userID);
                        PreferenceManager.getInstance(getActivity()).saveUser(mUser);
                        PreferenceManager.getInstance(getActivity()).saveWorkSheetID(workSheetID);

                        nextScreen();
                    } catch (JSONException e) {
                        crashlytics.log(e.getMessage());
                        Log.e(TAG, "registerUser: " + e.getMessage());
                        showErrorWithCloseButtonDialog(e.getMessage(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retries reuse the same lead id.
                                createWorksheetFromLead(userID);
                            }
                        });
                    }
                }

                @Override
                public void onError(int code, String message) {
                    showErrorWithCloseButtonDialog(message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            createWorksheetFromLead(userID);
                        }
                    });
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.e(TAG, "registerUser: " + e.getMessage());
            crashlytics.log(e.getMessage());
        }
    }

    /**
     * Collects the sessions into a map keyed by worksheetid and skips entries that parseData
     * rejects; two entries with the same worksheetid keep the later one. A missing worksheetid
     * throws to the caller, whose handler shows the retry dialog.
     */
    private void showPreviousSessionDialog(JSONArray userSessions) throws JSONException {
        HashMap<Integer, User> userWorkSheets = new HashMap<>();
        for (int i = 0; i < userSessions.length(); i++) {
            JSONObject user = userSessions.getJSONObject(i);
            User currentUser = new User();
            if (currentUser.parseData(user)) {
                userWorkSheets.put(user.getInt("worksheetid"), currentUser);
            }
        }

        // Any dialog already shown under the same tag is removed in the same transaction that
        // shows the new one, so only one session dialog is on screen.
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag(UserSessionDialogFragment.FRAGMENT_TAG);
        if (prev != null) {
            transaction.remove(prev);
        }

        UserSessionDialogFragment dialog = UserSessionDialogFragment.newInstance(userWorkSheets);
        // Registers this fragment for the two selection callbacks below.
        dialog.setOnSessionSelectListener(this);
        dialog.show(transaction, UserSessionDialogFragment.FRAGMENT_TAG);
    }

    /**
     * Creating a new session for a known customer clears the restore flag and registers with type
     * Returning, using the mUser filled by the new-customer validation.
     */
    @Override
    public void onCreateNewSessionSelected() {
        Logger.d(TAG, "onCreateNewSessionSelected");
        ((GoodFeetApplication)getActivity().getApplication()).setReturnPreviousSession(false);
        registerUser("Returning");
    }

    /**
     * Restoring sets the application's restore flag to true before the request; the flag is
     * cleared again only if parsing the reply fails.
     */
    @Override
    public void onRestorePreviousSessionSelected(final int workSheetID) {
        Logger.d(TAG, "onRestorePreviousSessionSelected, workSheetID: " + workSheetID);

        ((GoodFeetApplication)getActivity().getApplication()).setReturnPreviousSession(true);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("WorksheetID", workSheetID);

            NetworkRequest.postData("/Austad_MobileAppV2/RetrieveWorksheet", mPageNumber, jsonObject, new JsonCallback() {
                @Override
                public void onStart() {
                    super.onStart();
                    showProgressDialog();
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    hideProgressDialog();
                }

                @Override
                public void onSuccess(JSONObject jsonObject) {
                    try {
                        // Only the first worksheet-details entry is read. Its customer and
                        // worksheet ids replace those in mUser and preferences, and the full reply
                        // is stored through Utils.saveUserData before moving on.
                        JSONArray worksheetArray = jsonObject.getJSONArray("worksheetdetails");
                        JSONObject worksheetData = worksheetArray.getJSONObject(0);

                        int userID = worksheetData.getInt("austadcustomerid");
                        int _workSheetID = worksheetData.getInt("worksheetid");
                        Logger.d(TAG, "Save work sheet ID: " + _workSheetID);

                        mUser.setId(userID);
                        PreferenceManager.getInstance(getActivity()).saveUser(mUser);
                        PreferenceManager.getInstance(getActivity()).saveWorkSheetID(_workSheetID);

                        Utils.saveUserData(getActivity(), jsonObject);
                        nextScreen();
                    } catch (JSONException e) {
                        // A parse failure here, e.g. no worksheet details, shows its message and
                        // clears the restore flag; nextScreen is not reached.
                        e.printStackTrace();
                        ((GoodFeetApplication)getActivity().getApplication()).setReturnPreviousSession(false);
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(int code, String message) {
                    showErrorWithCloseButtonDialog(message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retries fetch the same worksheet id.
                            onRestorePreviousSessionSelected(workSheetID);
                        }
                    });
                }
            });
        } catch (JSONException e) {
            // Building the JSON failed before any request was made, so the restore flag stays
            // true.
            e.printStackTrace();
            Logger.e(TAG, "registerUser: " + e.getMessage());
            crashlytics.log(e.getMessage());
        }
    }
}
