/*
 * Edit screen, page EPF and step 14, for the customer's first and last name, phone, email and
 * preferred contact method and time. Fields are filled from the stored User and then from the
 * application's userData JSON. onResume reloads that JSON, and onPause and each save attempt write
 * the fields back into it, so it acts as a working copy that outlives the view. Next and Back
 * validate the input, post it to SaveWorksheet, and on success copy it into the stored User before
 * moving forward or back. On failure they offer a retry that reruns the same flow.
 */
package com.welbenia.goodfeet.fragments;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.welbenia.goodfeet.R;
import com.welbenia.goodfeet.activities.GoodFeetApplication;
import com.welbenia.goodfeet.models.User;
import com.welbenia.goodfeet.network.JsonCallback;
import com.welbenia.goodfeet.network.NetworkRequest;
import com.welbenia.goodfeet.util.PreferenceManager;
import com.welbenia.goodfeet.util.Utils;
import com.welbenia.goodfeet.views.EGSEditText;
import com.welbenia.goodfeet.views.EGSSpinner;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileFragment extends BaseFragment {
    public static final String FRAGMENT_TAG = "EditProfileFragment";
    /**
     * Sent to the server as CurrentStep and stored in userData as currentstep.
     */
    public static final int SCREEN_ID = 14;

    /**
     * Set in onCreateView and used by the request callbacks to log JSONExceptions.
     */
    private static FirebaseCrashlytics crashlytics;

    /**
     * This private constant hides BaseFragment.PAGE_NUMBER and is copied into mPageNumber, so the
     * host shows "EPF" and the request is tagged with it.
     */
    private static final String PAGE_NUMBER = "EPF";

    private EGSEditText mFirstNameEditText;
    private EGSEditText mLastNameEditText;
    private EGSSpinner mPreferredMethodSpinner;
    private EGSSpinner mPreferredTimeSpinner;
    private EGSEditText mPhoneEditText;
    private EGSEditText mEmailEditText;

    /**
     * True when the email field is blank. In that case the email is left out of both the request
     * and userData.
     */
    private boolean mOptOut = false;

    public static EditProfileFragment newInstance() {
        return new EditProfileFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        crashlytics = FirebaseCrashlytics.getInstance();
        // This must happen before super.onViewCreated, which reads mPageNumber in setPageNumber.
        mPageNumber = EditProfileFragment.PAGE_NUMBER;

        return inflater.inflate(R.layout.fragment_edit_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mFirstNameEditText = (EGSEditText) view.findViewById(R.id.edit_profile_first_name);
        mLastNameEditText = (EGSEditText) view.findViewById(R.id.edit_profile_last_name);
        mPreferredMethodSpinner = (EGSSpinner) view.findViewById(R.id.spinner_contact_method);
        mPreferredTimeSpinner = (EGSSpinner) view.findViewById(R.id.spinner_contact_time);
        mPhoneEditText = (EGSEditText) view.findViewById(R.id.edit_phone);
        mEmailEditText = (EGSEditText) view.findViewById(R.id.edit_email);

        // The option arrays must be loaded before fillContactFields and setUserData select entries
        // by their stored text.
        mPreferredMethodSpinner.setData(R.array.preferred_method_array);
        mPreferredTimeSpinner.setData(R.array.preferred_time_array);
        mPhoneEditText.setPhoneInput(true);

        // Fields come from the stored User first. fillContactFields then overwrites phone and email
        // with the app-wide user data when it holds them.
        User user = PreferenceManager.getInstance(getActivity()).getUser();
        if (user != null) {
            mFirstNameEditText.setText(user.getFirstName());
            mLastNameEditText.setText(user.getLastName());
            mPhoneEditText.setText(user.getPhone());
            mEmailEditText.setText(user.getEmail());
        }

        fillContactFields();
    }

    private void fillContactFields() {
        // Runs on every view creation, so the email field is always editable with a grey
        // background, whatever its state was before.
        mEmailEditText.setEnabled(true);
        mEmailEditText.setBackgroundColor(Color.parseColor("#E8E9EA"));

        final GoodFeetApplication app = ((GoodFeetApplication) getActivity().getApplication());
        // When the application holds no userData, the fields keep the values from the stored User.
        if (app.getUserData() != null) {
            try {
                JSONObject userData = app.getUserData();
                // Each key is applied only when Utils.hasString accepts it, so a missing key
                // leaves the earlier value in place.
                if (Utils.hasString(userData, "phonenumber")) {
                    mPhoneEditText.setText(userData.getString("phonenumber"));
                }
                if (Utils.hasString(userData, "email")) {
                    mEmailEditText.setText(userData.getString("email"));
                }
                if (Utils.hasString(userData, "preferred_contact_time")) {
                    mPreferredTimeSpinner.setSelection(userData.getString("preferred_contact_time"));
                }
                if (Utils.hasString(userData, "preferred_contact_method")) {
                    mPreferredMethodSpinner.setSelection(userData.getString("preferred_contact_method"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onNextButtonPressed() {
        try {
            // true means a successful save moves forward; onBackButtonPressed passes false to move
            // back.
            updateData(true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackButtonPressed() {
        try {
            updateData(false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void updateData(final boolean nextScreen) throws JSONException {
        // Runs before validation, so edits reach userData even when a check below rejects them. It
        // uses the mOptOut value from the previous attempt or from setUserData, because mOptOut is
        // recomputed only further down.
        saveUserData();

        // For example, "A" is rejected here, while "Al" passes.
        if (mFirstNameEditText.getInputText().length() < 2) {
            // firstname length must be >= 2
            Toast.makeText(getActivity(), getString(R.string.msg_first_name_too_short), Toast.LENGTH_SHORT).show();
            return;
        }

        if (mLastNameEditText.getInputText().length() < 1) {
            // last name length must be >= 1
            Toast.makeText(getActivity(), getString(R.string.msg_last_name_empty), Toast.LENGTH_SHORT).show();
            return;
        }


        // Each failed check shows a toast and returns before any request is sent, so no navigation
        // happens.
        if (mPhoneEditText.isNotEmptyInput()) {
            // phone is required
            if (!Utils.isValidPhoneNumber(mPhoneEditText.getInputText())) {
                // if phone is not empty, then check valid phone
                Toast.makeText(getActivity(), getString(R.string.msg_phone_invalid), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        else {
            Toast.makeText(getActivity(), "Phone number is required", Toast.LENGTH_SHORT).show();
            return;
        }

        if (mEmailEditText.isNotEmptyInput()) {
            // email is not required
            if (!Patterns.EMAIL_ADDRESS.matcher(mEmailEditText.getInputText()).matches()) {
                // if email is not empty, then check email format
                Toast.makeText(getActivity(), getString(R.string.msg_email_invalid), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // A blank email sets OptOut to true; a filled, valid one sets it to false and adds the
        // Email key to the request.
        mOptOut = !mEmailEditText.isNotEmptyInput();

        // Starts from Utils.buildDefaultParams and adds the fitter ID, the field values and the
        // selected spinner texts.
        JSONObject JSONparams = Utils.buildDefaultParams(getActivity());
        JSONparams.put("CurrentStep", SCREEN_ID);
        JSONparams.put("FitterID", PreferenceManager.getInstance(getActivity()).getFitterID());
        JSONparams.put("Phone", mPhoneEditText.getInputText());
        JSONparams.put("OptOut", mOptOut);
        if (!mOptOut) {
            JSONparams.put("Email", mEmailEditText.getInputText());
        }
        JSONparams.put("FirstName", mFirstNameEditText.getInputText());
        JSONparams.put("LastName", mLastNameEditText.getInputText());
        JSONparams.put("Preferred_Contact_Time", mPreferredTimeSpinner.getSelectedText());
        JSONparams.put("Preferred_Contact_Method", mPreferredMethodSpinner.getSelectedText());

        // mPageNumber ("EPF") is passed with the request, and the spinner is shown for the
        // duration of the request.
        NetworkRequest.postData("/Austad_MobileAppV2/SaveWorksheet", mPageNumber, JSONparams, new JsonCallback() {
            @Override
            public void onStart() {
                showProgressDialog();
            }

            @Override
            public void onFinish() {
                hideProgressDialog();
            }

            @Override
            public void onSuccess(JSONObject response) {
                // The stored User is updated only if one exists, and the contact method and time
                // are not stored in it. The email is written even when it is blank.
                User user = PreferenceManager.getInstance(getActivity()).getUser();

                if (user != null) {

                    try {
                        user.setEmail(mEmailEditText.getInputText());
                        user.setPhone(mPhoneEditText.getInputText());
                        user.setFirstName(mFirstNameEditText.getInputText());
                        user.setLastName(mLastNameEditText.getInputText());
                        PreferenceManager.getInstance(getActivity()).saveUser(user);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        crashlytics.log(e.getMessage());
                    }
                }

                // Navigation happens only after a successful save and still goes through
                // BaseFragment's 1000 ms debounce.
                if (nextScreen) {
                    nextScreen();
                } else {
                    backScreen();
                }
            }

            @Override
            public void onError(int status, String errorMessage) {
                // Retry reruns updateData in the same direction, so it rereads and revalidates the
                // current field values.
                showErrorWithCloseButtonDialog(errorMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            updateData(nextScreen);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            crashlytics.log(e.getMessage());
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume follows onViewCreated, so values from userData override those taken from the
        // stored User.
        setUserData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Writes the fields back so that userData keeps the edits while the screen is away.
        saveUserData();
    }

    private void saveUserData() {
        GoodFeetApplication app = ((GoodFeetApplication) getActivity().getApplication());

        // Nothing is saved when the application holds no userData.
        if (app.getUserData() != null) {
            try {
                JSONObject userData = app.getUserData();
                userData.put("currentstep", SCREEN_ID);
                userData.put("optout", mOptOut);
                userData.put("phonenumber", mPhoneEditText.getInputText());
                // When opted out, any earlier email key is left unchanged in userData and may be
                // restored by setUserData.
                if (!mOptOut) {
                    userData.put("email", mEmailEditText.getInputText());
                }
                userData.put("firstname", mFirstNameEditText.getInputText());
                userData.put("lastname", mLastNameEditText.getInputText());
                userData.put("preferred_contact_time", mPreferredTimeSpinner.getSelectedText());
                userData.put("preferred_contact_method", mPreferredMethodSpinner.getSelectedText());
            } catch (JSONException e) {
                e.printStackTrace();
                crashlytics.log(e.getMessage());
            }
        }
    }
    private void setUserData() {
        Log.e("TAG", "devuser: setUserData");
        GoodFeetApplication app = ((GoodFeetApplication) getActivity().getApplication());

        if (app.getUserData() != null) {
            try {
                JSONObject userData = app.getUserData();
                if (Utils.hasString(userData, "phonenumber")) {
                    mPhoneEditText.setText(userData.getString("phonenumber"));
                }
                if (Utils.hasString(userData, "email")) {
                    mEmailEditText.setText(userData.getString("email"));
                }
                if (Utils.hasString(userData, "firstname")) {
                    mFirstNameEditText.setText(userData.getString("firstname"));
                }
                if (Utils.hasString(userData, "lastname")) {
                    mLastNameEditText.setText(userData.getString("lastname"));
                }
                if (Utils.hasString(userData, "preferred_contact_time")) {
                    mPreferredTimeSpinner.setSelection(userData.getString("preferred_contact_time"));
                }
                if (Utils.hasString(userData, "preferred_contact_method")) {
                    mPreferredMethodSpinner.setSelection(userData.getString("preferred_contact_method"));
                }
                // optBoolean yields false when the key is absent, and this flag is what the next
                // saveUserData call uses.
                mOptOut = userData.optBoolean("optout");

            } catch (JSONException e) {
                e.printStackTrace();
                crashlytics.log(e.getMessage());
            }
        }
    }

}
