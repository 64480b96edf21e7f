/*
 * "How did you hear about us" screen with media and referral multi-choice grids, a single-choice
 * age grid and a comment box. Answers are copied into the application's shared user-data JSON on
 * pause and before each post, and restored on resume. Next and Back post them to the worksheet
 * endpoint with CurrentStep 15 and the fitter ID from PreferenceManager, moving screens only after
 * success. A failed post shows an error dialog whose close button retries in the same direction.
 * Server keys are mixed case and local keys lowercase, and both sets must be kept in step.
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

/**
 * The HearAbout screen fragment
 */
public class HearAboutFragment extends BaseFragment {

    public static final String FRAGMENT_TAG = "HearAboutFragment";
    /**
     * Sent to the server as CurrentStep.
     */
    public static final int SCREEN_ID = 15;

    /**
     * Handed to NetworkRequest.postData through mPageNumber.
     */
    private static final String PAGE_NUMBER = "HAF";

    /**
     * Static, shared by all instances, and reassigned in onCreateView.
     */
    private static FirebaseCrashlytics crashlytics;

    private EGSChoiceGridView mMediaChoiceGridView;
    private EGSChoiceGridView mReferralChoiceGridView;
    private EGSChoiceGridView mAgeChoiceGridView;

    private EGSEditText mCommentEditText;

    public static HearAboutFragment newInstance() {
        return new HearAboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        crashlytics = FirebaseCrashlytics.getInstance();
        mPageNumber = PAGE_NUMBER;

        return inflater.inflate(R.layout.fragment_hear_about, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mMediaChoiceGridView = view.findViewById(R.id.choice_gridview_media);
        mMediaChoiceGridView.setData(R.array.hear_about_media_array);

        mReferralChoiceGridView = view.findViewById(R.id.choice_gridview_referral);
        mReferralChoiceGridView.setData(R.array.hear_about_referral_array);

        mAgeChoiceGridView = view.findViewById(R.id.choice_gridview_age);
        mAgeChoiceGridView.setData(R.array.hear_about_age_array);
        // Age group allows one choice; its getCheckedData value is sent under a key without the
        // CSV suffix.
        mAgeChoiceGridView.setMultipleChoice(false);

        mCommentEditText = view.findViewById(R.id.edit_comment);

    }

    @Override
    public void onNextButtonPressed() {
        try {
            // true makes a successful post move forward; false in onBackButtonPressed moves back.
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

    private void updateData(final boolean nextScreen) throws JSONException {
        // The local copy is updated before posting, so a failed request does not lose answers.
        saveUserData();

        JSONObject params = Utils.buildDefaultParams(getActivity());
        params.put("CurrentStep", SCREEN_ID);
        // The fitter ID comes from stored preferences, is sent only to the server, and is not
        // written to the local user data.
        params.put("FitterID", PreferenceManager.getInstance(getActivity()).getFitterID());
        params.put("HowDidYouHearAboutUs_Media_CSV", mMediaChoiceGridView.getCheckedData());
        params.put("HowDidYouHearAboutUs_Referrals_CSV", mReferralChoiceGridView.getCheckedData());
        params.put("HowDidYouHearAboutUs_AgeGroup", mAgeChoiceGridView.getCheckedData());
        params.put("HowDidYouHearAboutUs_AdditionalComments", mCommentEditText.getInputText());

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
                // The close button resends with the same direction flag; each failure opens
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
        // Runs after onViewCreated has loaded the grid options, so the saved selections can be
        // matched.
        setUserData();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves answers when the screen is left any other way than Next or Back.
        saveUserData();
    }

    private void saveUserData() {
        // Assumes an attached fragment; only the user-data object is checked for null.
        GoodFeetApplication application = (GoodFeetApplication) getActivity().getApplication();

        if (application.getUserData() != null) {
            try {
                JSONObject userData = application.getUserData();
                userData.put("howdidyouhearaboutus_media_csv", mMediaChoiceGridView.getCheckedData());
                userData.put("howdidyouhearaboutus_referrals_csv", mReferralChoiceGridView.getCheckedData());
                userData.put("howdidyouhearaboutus_agegroup", mAgeChoiceGridView.getCheckedData());
                userData.put("howdidyouhearaboutus_additionalcomments", mCommentEditText.getInputText());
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
                // A widget is restored only when Utils.hasString accepts its key; otherwise it
                // keeps its current state.
                if (Utils.hasString(jsObj, "howdidyouhearaboutus_media_csv")) {
                    mMediaChoiceGridView.setCheckedData(jsObj.getString("howdidyouhearaboutus_media_csv"));
                }

                if (Utils.hasString(jsObj, "howdidyouhearaboutus_referrals_csv")) {
                    mReferralChoiceGridView.setCheckedData(jsObj.getString("howdidyouhearaboutus_referrals_csv"));
                }

                if (Utils.hasString(jsObj, "howdidyouhearaboutus_agegroup")) {
                    mAgeChoiceGridView.setCheckedData(jsObj.getString("howdidyouhearaboutus_agegroup"));
                }

                if (Utils.hasString(jsObj, "howdidyouhearaboutus_additionalcomments")) {
                    mCommentEditText.setText(jsObj.getString("howdidyouhearaboutus_additionalcomments"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
                crashlytics.log(e.getMessage());
            }
        }

    }

}
