/*
 * Survey screen that collects four multiple-choice activity groups (outdoors, exercise, sports,
 * for fun) and a free-text comment, and saves them both locally and to the server. The answers are
 * copied into the application-wide user data JSON object on pause and before every post. They are
 * read back from it on resume, so the form keeps its values when the user leaves and returns. Both
 * next and back post the answers to the SaveWorksheet endpoint first and navigate only after the
 * request succeeds. A failed request shows an error dialog whose button sends the request again
 * with the same direction.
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
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;

public class FifthSurveyFragment extends BaseFragment {

    /**
     * Sent as CurrentStep in every save request this screen makes.
     */
    public static final int SCREEN_ID = 6;

    public static final String FRAGMENT_TAG = FifthSurveyFragment.class.getSimpleName();

    /**
     * Copied into mPageNumber in onCreateView and passed along with the save request.
     */
    private static final String PAGE_NUMBER = "5-SF";

    /**
     * Assigned in onCreateView; every catch block below logs through it.
     */
    private static FirebaseCrashlytics crashlytics;

    private EGSChoiceGridView mOutdoorChoiceGridView;
    private EGSChoiceGridView mExerciseChoiceGridView;
    private EGSChoiceGridView mSportChoiceGridView;
    private EGSChoiceGridView mForFunChoiceGridView;

    private EGSEditText mCommentEditText;

    public static FifthSurveyFragment newInstance() {
        return new FifthSurveyFragment();
    }

    public FifthSurveyFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        crashlytics = FirebaseCrashlytics.getInstance();

        // Set before the view is returned; updateData reads mPageNumber when posting.
        mPageNumber = PAGE_NUMBER;
        return inflater.inflate(R.layout.fragment_fifth_survey, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mCommentEditText = view.findViewById(R.id.edit_comment);
        mOutdoorChoiceGridView = view.findViewById(R.id.choice_gridview_outdoors);
        // setData fills each grid from a string-array resource. The checked values are later read
        // with getCheckedData and restored from a stored string with setCheckedData.
        mOutdoorChoiceGridView.setData(R.array.fifth_survey_outdoors_array);

        mExerciseChoiceGridView = view.findViewById(R.id.choice_gridview_exercise);
        mExerciseChoiceGridView.setData(R.array.fifth_survey_exercise_array);

        mSportChoiceGridView = view.findViewById(R.id.choice_gridview_sports);
        mSportChoiceGridView.setData(R.array.fifth_survey_sports_array);

        mForFunChoiceGridView = view.findViewById(R.id.choice_gridview_forfun);
        mForFunChoiceGridView.setData(R.array.fifth_survey_for_fun_array);
    }

    @Override
    public void onNextButtonPressed() {
        // A JSONException while building the request is only logged, so the screen stays where it
        // is and no dialog appears.
        try {
            updateData(true);
        } catch (JSONException e) {
            crashlytics.log(e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onBackButtonPressed() {

        try {
            // Going back also posts the current answers, and moves back only once the post
            // succeeds.
            updateData(false);
        } catch (JSONException e) {
            crashlytics.log(e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * nextScreen picks the navigation after a successful save: true moves forward, false moves
     * back. The answers are written to the local user data first, so they are kept even if the
     * post fails.
     */
    private void updateData(final boolean nextScreen) throws JSONException {

        saveUserData();

        JSONObject jsonObject = Utils.buildDefaultParams(getActivity());
        // The request uses mixed-case keys, while saveUserData and setUserData use the
        // all-lowercase forms of the same names for local storage. Renaming one set does not
        // rename the other.
        jsonObject.put("CurrentStep", SCREEN_ID);

        jsonObject.put("Combination_TypeOfActivities_Outdoors_CSV", mOutdoorChoiceGridView.getCheckedData());
        jsonObject.put("Combination_TypeOfActivities_Exercise_CSV", mExerciseChoiceGridView.getCheckedData());
        jsonObject.put("Combination_TypeOfActivities_Sports_CSV", mSportChoiceGridView.getCheckedData());
        jsonObject.put("Combination_TypeOfActivities_ForFun_CSV", mForFunChoiceGridView.getCheckedData());

        jsonObject.put("Combination_TypeOfActivities_AdditionalComments", mCommentEditText.getInputText());

        // onStart and onFinish bracket the request with the progress dialog; navigation happens
        // only in onSuccess.
        NetworkRequest.postData("/Sample_MobileAppV2/SaveWorksheet", mPageNumber, jsonObject, new JsonCallback() {
            @Override
            public void onStart() {
                showProgressDialog();
            }

            @Override
            public void onFinish() {
                hideProgressDialog();
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                if (nextScreen) {
                    nextScreen();

                } else {
                    backScreen();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                // The dialog button calls updateData again with the same nextScreen flag. That
                // re-reads the current form values, saves them locally again and posts a fresh
                // request.
                showErrorWithCloseButtonDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            updateData(nextScreen);

                        } catch (JSONException e) {
                            crashlytics.log(e.getMessage());
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restoring on every resume puts back whatever saveUserData last stored for this screen.
        setUserData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause keeps the local copy current when the user leaves without pressing next
        // or back.
        saveUserData();
    }

    private void saveUserData() {

        GoodFeetApplication app = (GoodFeetApplication) getActivity().getApplication();
        // If the application holds no user data object, nothing is stored locally, but the server
        // post in updateData still goes ahead.
        if (app.getUserData() != null) {
            try {
                JSONObject userData = app.getUserData();

                userData.put("combination_typeofactivities_outdoors_csv", mOutdoorChoiceGridView.getCheckedData());
                userData.put("combination_typeofactivities_exercise_csv", mExerciseChoiceGridView.getCheckedData());
                userData.put("combination_typeofactivities_sports_csv", mSportChoiceGridView.getCheckedData());
                userData.put("combination_typeofactivities_forfun_csv", mForFunChoiceGridView.getCheckedData());
                userData.put("combination_typeofactivities_additionalcomments", mCommentEditText.getInputText());

            } catch (JSONException e) {
                crashlytics.log(e.getMessage());
                e.printStackTrace();
            }
        }
    }

    private void setUserData() {

        GoodFeetApplication app = (GoodFeetApplication) getActivity().getApplication();
        if (app.getUserData() != null) {
            try {
                JSONObject userData = app.getUserData();

                // Each field is applied only when Utils.hasString passes for its key. Otherwise
                // the widget keeps what setData or earlier input gave it.
                if (Utils.hasString(userData, "combination_typeofactivities_outdoors_csv"))
                    mOutdoorChoiceGridView.setCheckedData(userData.getString("combination_typeofactivities_outdoors_csv"));

                if (Utils.hasString(userData, "combination_typeofactivities_exercise_csv"))
                    mExerciseChoiceGridView.setCheckedData(userData.getString("combination_typeofactivities_exercise_csv"));

                if (Utils.hasString(userData, "combination_typeofactivities_sports_csv"))
                    mSportChoiceGridView.setCheckedData(userData.getString("combination_typeofactivities_sports_csv"));

                if (Utils.hasString(userData, "combination_typeofactivities_forfun_csv"))
                    mForFunChoiceGridView.setCheckedData(userData.getString("combination_typeofactivities_forfun_csv"));

                if (Utils.hasString(userData, "combination_typeofactivities_additionalcomments"))
                    mCommentEditText.setText(userData.getString("combination_typeofactivities_additionalcomments"));

            } catch (JSONException e) {
                crashlytics.log(e.getMessage());
                e.printStackTrace();
            }
        }
    }
}
