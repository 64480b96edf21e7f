/*
 * Shows the exit questionnaire page for a fitted client, with one comment field and one
 * shoes-and-accessories field. When the view is created it asks the server for the latest fitting
 * at this step and fills either field whose key is in the reply. Next and Back both save the two
 * fields with the fitter ID; success then moves forward or back. A failed save offers a retry that
 * keeps the same direction. The page code and step number go with every request.
 */
package com.welbenia.goodfeet.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welbenia.goodfeet.R;
import com.welbenia.goodfeet.activities.GoodFeetApplication;
import com.welbenia.goodfeet.network.JsonCallback;
import com.welbenia.goodfeet.network.NetworkRequest;
import com.welbenia.goodfeet.util.PreferenceManager;
import com.welbenia.goodfeet.util.Utils;
import com.welbenia.goodfeet.views.EGSChoiceGridView;
import com.welbenia.goodfeet.views.EGSEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;

public class AwesomeQuestionnaireFragment extends BaseFragment {

    public static final String FRAGMENT_TAG = AwesomeQuestionnaireFragment.class.getSimpleName();
    /**
     * Passed as mPageNumber with each request to identify this page.
     */
    public static final String PAGE_NUMBER = "EQ-3";
    /**
     * Sent as CurrentStep both when loading and when saving, so both requests refer to the same
     * step.
     */
    private static final int SCREEN_ID = 15;

    private EGSChoiceGridView mStepChoiceView;
    private EGSEditText mTotalEditText;
    /**
     * Instance fields, so a destroyed page's views (and its activity) are not kept.
     */
    private EGSEditText mCommentEditTextAwesome;
    private EGSEditText mShoesAccessoriesEditTextAwesome;
    /**
     * Static and reassigned on every onCreateView; the error paths log through it.
     */
    private static FirebaseCrashlytics crashlytics;

    public static AwesomeQuestionnaireFragment newInstance() {
        AwesomeQuestionnaireFragment fragment = new AwesomeQuestionnaireFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        crashlytics = FirebaseCrashlytics.getInstance();
        // Set before inflation so the fetch started in onViewCreated already carries the page
        // code.
        mPageNumber = PAGE_NUMBER;
        return inflater.inflate(R.layout.fragment_questionnaire_awesome, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCommentEditTextAwesome = (EGSEditText) view.findViewById(R.id.edit_comment_awesome);
        mShoesAccessoriesEditTextAwesome = (EGSEditText) view.findViewById(R.id.shoes_accessories_awesome);
        // Runs after both fields are bound, so the reply can fill them.
        getCommentDataFromDB();

    }

    private void getCommentDataFromDB() {
        try {
            getCommentData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the shared default parameters, adds this step and posts them; the reply is handled
     * asynchronously.
     */
    private void getCommentData() throws JSONException {
        JSONObject jsonObject = Utils.buildDefaultParams(getActivity());
        jsonObject.put("CurrentStep", SCREEN_ID);
        NetworkRequest.postData("/Austad_MobileAppV2/GetLatestFitting", mPageNumber, jsonObject, new JsonCallback() {

            @Override
            public void onSuccess(JSONObject jsonData) {
                try {
                    setCommentData(jsonData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                // A failed load only logs the message; the fields keep whatever they held.
                crashlytics.log(message);
                hideProgressDialog();
            }
        });

    }

    /**
     * Each key is checked first, so a reply missing one field leaves that field's current text
     * alone.
     */
    private void setCommentData(JSONObject jsonData) throws JSONException {
        if (jsonData.has("exitquestionnaire_clientfitted_additionalcomment")) {
            mCommentEditTextAwesome.setText(jsonData.getString("exitquestionnaire_clientfitted_additionalcomment"));
        }
        if (jsonData.has("exitquestionnaire_clientfitted_shoesaccessories")) {
            mShoesAccessoriesEditTextAwesome.setText(jsonData.getString("exitquestionnaire_clientfitted_shoesaccessories"));
        }

    }

    @Override
    public void onNextButtonPressed() {
        try {
            updateData(true);
        } catch (JSONException e) {
            e.printStackTrace();
            crashlytics.log(e.getMessage());
        }
    }

    @Override
    public void onBackButtonPressed() {
        try {
            updateData(false);
        } catch (JSONException e) {
            e.printStackTrace();
            crashlytics.log(e.getMessage());

        }
    }

    /**
     * Reads both fields at call time, so each retry sends the text as it is then, not as it was on
     * the first try.
     */
    private void updateData(final boolean nextScreen) throws JSONException {
        JSONObject jsonObject = Utils.buildDefaultParams(getActivity());
        jsonObject.put("CurrentStep", SCREEN_ID);
        // The fitter ID comes from stored preferences rather than this page.
        jsonObject.put("FitterID", PreferenceManager.getInstance(getActivity()).getFitterID());
        jsonObject.put("ExitQuestionnaire_ClientFitted_AdditionalComment", mCommentEditTextAwesome.getInputText());
        jsonObject.put("ExitQuestionnaire_ClientFitted_ShoesAccessories", mShoesAccessoriesEditTextAwesome.getInputText());

        NetworkRequest.postData("/Austad_MobileAppV2/SaveWorksheet", mPageNumber, jsonObject, new JsonCallback() {

            @Override
            public void onStart() {
                showProgressDialog();
            }

            @Override
            public void onFinish() {
                hideProgressDialog();
            }

            @Override
            public void onSuccess(JSONObject jsonData) {
                // The direction flag chosen by the button decides where to go once the save
                // succeeds.
                if (nextScreen) {
                    nextScreen();
                } else {
                    backScreen();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                // Retry calls updateData again with the same flag, keeping the original direction.
                showErrorWithCloseButtonDialog(message, new DialogInterface.OnClickListener() {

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
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Fills the purchase total and step choice from the application's cached user data when that
     * data exists.
     */
    private void setUserData() {
        GoodFeetApplication app = (GoodFeetApplication) getActivity().getApplication();
        if (app.getUserData() != null) {
            try {
                JSONObject jsonData = app.getUserData();

                if (Utils.hasString(jsonData, "exitquestionnaire_clientpurchase_yes_total")) {
                    mTotalEditText.setText(jsonData.getString("exitquestionnaire_clientpurchase_yes_total"));
                }
                if (Utils.hasString(jsonData, "exitquestionnaire_clientpurchase_yes_numberofsteps")) {
                    // The stored value is an int; it is turned into the choice view's string form
                    // before it is checked.
                    String step = Utils.convertStepToString(getActivity(), jsonData.getInt("exitquestionnaire_clientpurchase_yes_numberofsteps"));
                    mStepChoiceView.setCheckedData(step);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                crashlytics.log(e.getMessage());
            }
        }
    }

}
