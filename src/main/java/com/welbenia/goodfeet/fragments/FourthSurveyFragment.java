/*
 * Work survey screen with two work-environment spinners, three choice grids (activities, socks,
 * shoes) and a comment box. Answers are copied into the application's shared user-data JSON on
 * pause and before every post, and restored into the widgets on resume. Next and Back both post
 * the answers to the worksheet endpoint with CurrentStep 5, and navigation happens only after the
 * server reports success. A failed post opens an error dialog whose close button retries in the
 * same direction. The server keys are mixed case while the local JSON keys are lowercase, so a
 * field added or renamed must be changed in both updateData and the save and restore pair.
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
import com.welbenia.goodfeet.util.Utils;
import com.welbenia.goodfeet.views.EGSChoiceGridView;
import com.welbenia.goodfeet.views.EGSEditText;
import com.welbenia.goodfeet.views.EGSSpinner;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fourth screen fragment
 * Work Survey screen
 */
public class FourthSurveyFragment extends BaseFragment {

    public static final String FRAGMENT_TAG = "FourthSurveyFragment";
    /**
     * Sent to the server as CurrentStep.
     */
    public static final int SCREEN_ID = 5;

    /**
     * Passed to NetworkRequest.postData through mPageNumber.
     */
    private static final String PAGE_NUMBER = "4-SF";

    /**
     * Static and shared by all instances; reassigned in each onCreateView.
     */
    private static FirebaseCrashlytics crashlytics;

    private EGSEditText mCommentEditText;
    private EGSChoiceGridView mActivityChoiceView;
    private EGSChoiceGridView mSocksChoiceView;
    private EGSChoiceGridView mShoesChoiceView;

    private EGSSpinner mPrimaryWorkSpinner;
    private EGSSpinner mSecondaryWorkSpinner;

    public static FourthSurveyFragment newInstance() {
        return new FourthSurveyFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        crashlytics = FirebaseCrashlytics.getInstance();
        mPageNumber = PAGE_NUMBER;

        return inflater.inflate(R.layout.fragment_fourth_survey, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mCommentEditText = view.findViewById(R.id.edit_comment);
        mActivityChoiceView = view.findViewById(R.id.choice_gridview_activity);
        // Options are loaded here, before onResume runs setUserData, so setCheckedData has choices
        // to match against.
        mActivityChoiceView.setData(R.array.fourth_survey_activities_array);
        mSocksChoiceView = view.findViewById(R.id.choice_gridview_socks);
        mSocksChoiceView.setData(R.array.fourth_survey_socks_array);
        mShoesChoiceView = view.findViewById(R.id.choice_gridview_shoes);
        mShoesChoiceView.setData(R.array.fourth_survey_shoes_array);

        mPrimaryWorkSpinner = view.findViewById(R.id.spinner_primary_work);
        mSecondaryWorkSpinner = view.findViewById(R.id.spinner_secondary_work);

        mPrimaryWorkSpinner.setPrompt(getString(R.string.fourth_survey_primary_work));
        mSecondaryWorkSpinner.setPrompt(getString(R.string.fourth_survey_secondary_work));

        // Both spinners draw from the same work list.
        mPrimaryWorkSpinner.setData(R.array.work_array);
        mSecondaryWorkSpinner.setData(R.array.work_array);
    }

    @Override
    public void onNextButtonPressed() {
        try {
            // true makes a successful post advance to the next screen.
            updateData(true);
        } catch (JSONException e) {
            e.printStackTrace();
            crashlytics.log(e.getMessage());
        }
    }

    @Override
    public void onBackButtonPressed() {
        try {
            // false makes a successful post return to the previous screen.
            updateData(false);
        } catch (JSONException e) {
            crashlytics.log(e.getMessage());
            e.printStackTrace();
        }
    }

    private void updateData(final boolean nextScreen) throws JSONException {
        // Saved locally before posting, so answers survive even if the request fails.
        saveUserData();

        JSONObject params = Utils.buildDefaultParams(getActivity());
        params.put("CurrentStep", SCREEN_ID);
        params.put("Combination_WorkEnvironment_Primary", mPrimaryWorkSpinner.getSelectedText());
        params.put("Combination_WorkEnvironment_Secondary", mSecondaryWorkSpinner.getSelectedText());
        params.put("Combination_TypeOfActivities_CSV", mActivityChoiceView.getCheckedData());
        params.put("Combination_Socks_CSV", mSocksChoiceView.getCheckedData());
        params.put("Combination_Shoes_CSV", mShoesChoiceView.getCheckedData());
        params.put("Combination_AdditionalComments", mCommentEditText.getInputText());

        NetworkRequest.postData("/Austad_MobileAppV2/SaveWorksheet", mPageNumber, params, new JsonCallback() {
            @Override
            public void onStart() {
                showProgressDialog();
            }

            @Override
            public void onFinish() {
                hideProgressDialog();
            }

            @Override
            public void onSuccess(JSONObject jsObj) {
                if (nextScreen) {
                    nextScreen();
                } else {
                    backScreen();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // Closing the error dialog reposts with the same direction; every failure shows
                // another dialog.
                showErrorWithCloseButtonDialog(errorMsg, new DialogInterface.OnClickListener() {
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

        // Restores answers each time the screen becomes visible, after onViewCreated has loaded
        // the options.
        setUserData();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Keeps answers when the screen is left without Next or Back.
        saveUserData();
    }

    private void saveUserData() {

        // Assumes the fragment is attached; only the user-data object itself is checked for null.
        GoodFeetApplication application = (GoodFeetApplication) getActivity().getApplication();

        if (application.getUserData() != null) {
            try {
                JSONObject userData = application.getUserData();
                userData.put("combination_workenvironment_primary", mPrimaryWorkSpinner.getSelectedText());
                userData.put("combination_workenvironment_secondary", mSecondaryWorkSpinner.getSelectedText());
                userData.put("combination_typeofactivities_csv", mActivityChoiceView.getCheckedData());
                userData.put("combination_socks_csv", mSocksChoiceView.getCheckedData());
                userData.put("combination_shoes_csv", mShoesChoiceView.getCheckedData());
                userData.put("combination_additionalcomments", mCommentEditText.getInputText());
            } catch (JSONException e) {
                e.printStackTrace();
                crashlytics.log(e.getMessage());

            }
        }
    }

    private void setUserData() {
        GoodFeetApplication application = (GoodFeetApplication) getActivity().getApplication();

        if (application.getUserData() != null) {
            try {
                JSONObject jsObj = application.getUserData();
                // Each widget is restored only when Utils.hasString accepts its key; other keys
                // leave that widget as it is.
                if (Utils.hasString(jsObj, "combination_workenvironment_primary")) {
                    mPrimaryWorkSpinner.setSelection(jsObj.getString("combination_workenvironment_primary"));
                }
                if (Utils.hasString(jsObj, "combination_workenvironment_secondary")) {
                    mSecondaryWorkSpinner.setSelection(jsObj.getString("combination_workenvironment_secondary"));
                }
                if (Utils.hasString(jsObj, "combination_typeofactivities_csv")) {
                    mActivityChoiceView.setCheckedData(jsObj.getString("combination_typeofactivities_csv"));
                }

                if (Utils.hasString(jsObj, "combination_socks_csv")) {
                    mSocksChoiceView.setCheckedData(jsObj.getString("combination_socks_csv"));
                }

                if (Utils.hasString(jsObj, "combination_shoes_csv")) {
                    mShoesChoiceView.setCheckedData(jsObj.getString("combination_shoes_csv"));
                }

                if (Utils.hasString(jsObj, "combination_additionalcomments")) {
                    mCommentEditText.setText(jsObj.getString("combination_additionalcomments"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                crashlytics.log(e.getMessage());
            }
        }

    }

}
