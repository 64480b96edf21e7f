/*
 * Survey step where the user marks painful points on left and right foot maps. For the selected
 * point they choose a possible concern, a pain level and a duration, and they can add a free-text
 * comment. Answers for each checked point are kept in mPainHashMap, keyed by button name. Choosing
 * another point first saves the form into the previous point's entry, then either restores the new
 * point's answers or resets the form. On pause and before each post, the map and comment are
 * copied into the application's shared user JSON; on resume they are read back and the points are
 * re-checked. Next and back post the worksheet with CurrentStep 3 and change screens only after a
 * successful response; on error, a dialog retries.
 */
package com.welbenia.goodfeet.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.welbenia.goodfeet.R;
import com.welbenia.goodfeet.activities.GoodFeetApplication;
import com.welbenia.goodfeet.models.Pain;
import com.welbenia.goodfeet.network.JsonCallback;
import com.welbenia.goodfeet.network.NetworkRequest;
import com.welbenia.goodfeet.util.Logger;
import com.welbenia.goodfeet.util.Utils;
import com.welbenia.goodfeet.views.EGSCheckableCircleButton;
import com.welbenia.goodfeet.views.EGSEditText;
import com.welbenia.goodfeet.views.EGSLeftFootView;
import com.welbenia.goodfeet.views.EGSMapView;
import com.welbenia.goodfeet.views.EGSRightFootView;
import com.welbenia.goodfeet.views.EGSSpinner;
import com.welbenia.goodfeet.views.EGSTextView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecondSurveyFragment extends BaseFragment {

    public static final String FRAGMENT_TAG = SecondSurveyFragment.class.getSimpleName();
    public static final int SCREEN_ID = 3;
    private static String PAGE_NUMBER = "2-SF";
    private static final int PAIN_MAX_VALUE = 10;
    private static final int HOW_LONG_MAX_VALUE = 7;
    private static final String TAG = SecondSurveyFragment.class.getSimpleName();
    /**
     * Concern-option arrays indexed by button ID. setContentView fills the concern text only for
     * IDs 0 to 8; other IDs leave it unchanged.
     */
    private int[] mFootDataArray = {
            R.array.second_survey_foot_point_0,
            R.array.second_survey_foot_point_1,
            R.array.second_survey_foot_point_2,
            R.array.second_survey_foot_point_3,
            R.array.second_survey_foot_point_4,
            R.array.second_survey_foot_point_5,
            R.array.second_survey_foot_point_6,
            R.array.second_survey_foot_point_7,
            R.array.second_survey_foot_point_8};
    private LinearLayout mContentLayout;
    private EGSEditText mCommentEditText;
    private EGSTextView mConcernTextView;
    private EGSSpinner mPainView;
    private EGSSpinner mHowLongView;
    private EGSLeftFootView mLeftFootView;
    private EGSRightFootView mRightFootView;
    /**
     * Point whose answers the form currently shows. saveFootData writes into this point's entry,
     * so it may only be switched after saving.
     */
    private EGSCheckableCircleButton mCurrentButton;
    /**
     * One Pain per checked point. Saving the same point again updates its entry rather than adding
     * a second one.
     */
    private HashMap<String, Pain> mPainHashMap;
    String[] painLocations;
    /**
     * Static field, so it is shared by all instances. It is set in onCreateView, which must run
     * before any error path logs through it.
     */
    private static FirebaseCrashlytics crashlytics;

    public static SecondSurveyFragment newInstance() {
        return new SecondSurveyFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        crashlytics = FirebaseCrashlytics.getInstance();
        mPageNumber = PAGE_NUMBER;
        return inflater.inflate(R.layout.fragment_second_survey, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCommentEditText = view.findViewById(R.id.edit_comment);

        mLeftFootView = (EGSLeftFootView) view.findViewById(R.id.view_left_foot);
        mLeftFootView.setCallback(new LeftFootCallback());
        mRightFootView = (EGSRightFootView) view.findViewById(R.id.view_right_foot);
        mRightFootView.setCallback(new RightFootCallback());
        mConcernTextView = (EGSTextView) view.findViewById(R.id.spinner_concerns);
        mPainView = (EGSSpinner) view.findViewById(R.id.view_pain);
        mHowLongView = (EGSSpinner) view.findViewById(R.id.view_how_long);
        mPainView.setData(R.array.pain_level_array);
        mHowLongView.setData(R.array.how_long_array);
        mContentLayout = (LinearLayout) view.findViewById(R.id.layout_right_content);
        // The form stays dimmed and disabled until the first point is checked.
        setContentViewEnable(false);
        mPainHashMap = new HashMap<>();
    }

    /**
     * Drops the point's answers and makes it current. Because it is now unchecked, the next
     * saveFootData skips it, so it is not written back. The form stays enabled and keeps showing
     * the last values.
     */
    private void onCircleButtonUnChecked(EGSCheckableCircleButton button) {
        Logger.d(TAG, "Remove paint point: " + button.getButtonName());
        mCurrentButton = button;
        mPainHashMap.remove(mCurrentButton.getButtonName());
    }

    private void onCircleButtonChecked(EGSCheckableCircleButton button) {
        setContentViewEnable(true);

        // Save Concern and Level for button previous
        saveFootData();

        // Must follow saveFootData, which still writes to the previous button. Switching first
        // would store the old form values under the newly checked point.
        mCurrentButton = button;
        setContentView();
    }

    /**
     * Enabled shows the form at full opacity; disabled dims it to 0.6 and blocks the three inputs.
     */
    private void setContentViewEnable(boolean enable) {
        if (enable) {
            mContentLayout.setAlpha(1);
            mConcernTextView.setEnabled(true);
            mPainView.setEnabled(true);
            mHowLongView.setEnabled(true);
        } else {
            mContentLayout.setAlpha(0.6f);
            mConcernTextView.setEnabled(false);
            mPainView.setEnabled(false);
            mHowLongView.setEnabled(false);
        }
    }

    /**
     * Restores saved answers for the current point, or resets the form when the point has no
     * entry. A restored pain level is stored 1-based, so level 3 selects spinner position 2.
     * How-long is stored as the raw position and restored as is.
     */
    private void setContentView() {
        if (mCurrentButton != null) {
            int buttonID = mCurrentButton.getButtonID();
            // Set List pain level and how long before setting
            if (mPainHashMap.containsKey(mCurrentButton.getButtonName())) {
                Pain pain = mPainHashMap.get(mCurrentButton.getButtonName());
                Logger.d(TAG, "setContentView, pain: " + pain.toString());
                mConcernTextView.setText(pain.getPossibleConcern());
                mHowLongView.setSelection(pain.getHowLong());
                mPainView.setSelection(pain.getPainLevel() - 1);
            } else {
                // No data exist
                mPainView.setData(R.array.pain_level_array);
                mHowLongView.setData(R.array.how_long_array);
                // To remove old data
                if (buttonID >= 0 && buttonID < mFootDataArray.length) {
                    String[] data = getResources().getStringArray(mFootDataArray[buttonID]);
                    if (data.length > 0) {
                        mConcernTextView.setText(data[0]);
                    }
                    // Triggers the concern view's click action as if the user had tapped it, after
                    // the first option has been filled in.
                    mConcernTextView.performClick();
                    mPainView.setSelection(0);
                    mHowLongView.setSelection(0);
                }
            }
        }
    }

    /**
     * Does nothing when there is no current point or it is unchecked. An existing Pain is updated
     * in place, so fields this method does not set keep their earlier values. The pain level is
     * saved as the spinner position plus one: position 0 becomes level 1.
     */
    private void saveFootData() {
        if (mCurrentButton != null && mCurrentButton.isChecked()) {
            String buttonName = mCurrentButton.getButtonName();
            Logger.d(TAG, "saveFootData, buttonName: " + buttonName);
            Pain pain;
            if (mPainHashMap.containsKey(buttonName)) {
                pain = mPainHashMap.get(buttonName);
            } else {
                pain = new Pain();
            }
            if (mConcernTextView.getText().toString() != null) {
                pain.setPossibleConcern(mConcernTextView.getText().toString());
            } else {
                pain.setPossibleConcern("");
            }
            pain.setPointName(buttonName);
            pain.setHowLong(mHowLongView.getSelectedItemPosition());
            pain.setPainLevel(mPainView.getSelectedItemPosition() + 1);
            mPainHashMap.put(buttonName, pain);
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
     * Writes to the shared copy first, then builds the request from the default params plus the
     * step, comment and pain points. The progress dialog covers the request. The screen changes
     * only in onSuccess, in the direction passed in. On error, the dialog button reruns this
     * method with the same direction, so the payload is rebuilt from the current state.
     */
    private void updateData(final boolean nextScreen) throws JSONException {
        saveUserData();
        JSONObject jsonObject = Utils.buildDefaultParams(getActivity());
        jsonObject.put("CurrentStep", SCREEN_ID);
        jsonObject.put("FootPain_AdditionalComments", mCommentEditText.getInputText());
        // Points come from a HashMap, so their order in the array is not defined.
        jsonObject.put("FootPainPoints", Utils.convertPainPointToJsonUpperCase(getActivity(), new ArrayList<>(mPainHashMap.values())));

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
            public void onSuccess(JSONObject response) {
                if (nextScreen) {
                    nextScreen();
                } else {
                    backScreen();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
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
        // Reloads saved answers each time the screen returns to the foreground.
        setUserData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Copies the current answers into the shared copy whenever the screen leaves the
        // foreground.
        saveUserData();
    }

    /**
     * Points and comment are written when non-empty and removed from the application copy
     * otherwise, so removing every point or clearing the comment is not undone on return.
     */
    private void saveUserData() {
        // Runs first so answers still on the form for the current point enter the map before it is
        // copied.
        saveFootData();
        GoodFeetApplication applicationContext = (GoodFeetApplication) getActivity().getApplication();
        // Without shared user data, nothing is stored and the answers live only in this fragment.
        if (applicationContext.getUserData() != null) {
            JSONObject customerObject;
            try {
                customerObject = applicationContext.getUserData();
                if (mPainHashMap.size() > 0) {
                    // The shared copy uses the lower-case converter, matching
                    // convertPainPointToListLowerCase in setUserData, while the request uses the
                    // upper-case one.
                    customerObject.put("footpointdetails", Utils.convertPainPointToJsonLowerCase(getActivity(), new ArrayList<Pain>(mPainHashMap.values())));
                } else {
                    customerObject.remove("footpointdetails");
                }
                if (mCommentEditText.isNotEmptyInput()) {
                    customerObject.put("footpain_additionalcomments", mCommentEditText.getInputText());
                } else {
                    customerObject.remove("footpain_additionalcomments");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                crashlytics.log(e.getMessage());
            }
        }
    }

    /**
     * Saved points are merged into the map, replacing entries with the same name but keeping other
     * points already there. The comment is filled only when hasString passes. A JSONException
     * stops the restore part-way, and it is only logged.
     */
    private void setUserData() {
        GoodFeetApplication applicationContext = (GoodFeetApplication) getActivity().getApplication();
        if (applicationContext.getUserData() != null) {
            JSONObject customerObject;
            try {
                customerObject = applicationContext.getUserData();
                if (Utils.hasString(customerObject, "footpain_additionalcomments")) {
                    mCommentEditText.setText(customerObject.getString("footpain_additionalcomments"));
                }
                if (customerObject.has("footpointdetails")) {
                    JSONArray pointData = customerObject.getJSONArray("footpointdetails");
                    List<Pain> pains = Utils.convertPainPointToListLowerCase(getActivity(), pointData);
                    for (Pain pain : pains) {
                        mPainHashMap.put(pain.getPointName(), pain);
                    }
                    // Both foot views receive the full set of point names.
                    mLeftFootView.setCheckedPoint(new ArrayList<String>(mPainHashMap.keySet()));
                    mRightFootView.setCheckedPoint(new ArrayList<String>(mPainHashMap.keySet()));
                    // Perform Default Check for first View
                    if (pains.size() > 0) {
                        mLeftFootView.performClick(pains.get(0).getPointName(), true);
                        mRightFootView.performClick(pains.get(0).getPointName(), true);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                crashlytics.log(e.getMessage());
            }
        }

    }

    /**
     * A tap on the right foot enables it and disables the left, then routes to the checked or
     * unchecked handler.
     */
    private class RightFootCallback implements EGSMapView.EGSMapViewCallback {

        @Override
        public void onCircleButtonClick(EGSCheckableCircleButton button, boolean isChecked) {
            mRightFootView.setEnabled(true);
            mLeftFootView.setEnabled(false);
            if (isChecked) {
                onCircleButtonChecked(button);
            } else {
                onCircleButtonUnChecked(button);
            }
        }
    }

    /**
     * Mirror of RightFootCallback: a tap on the left foot enables it and disables the right.
     */
    private class LeftFootCallback implements EGSMapView.EGSMapViewCallback {

        @Override
        public void onCircleButtonClick(EGSCheckableCircleButton button, boolean isChecked) {
            mRightFootView.setEnabled(false);
            mLeftFootView.setEnabled(true);
            if (isChecked) {
                onCircleButtonChecked(button);
            } else {
                onCircleButtonUnChecked(button);
            }
        }
    }
}
