/*
 * Records pain at points of a body diagram: each checked point gets a pain level and a duration,
 * held in mPainHashMap under the point's name, alongside one free-text comment. When a point is
 * checked, the spinner values of the previously current point are saved first, then the new
 * point's values are loaded; unchecking drops its entry. onPause and onResume copy the map and
 * comment to and from the shared user data under lowercase keys. Next and Back save them, post
 * them to SaveWorksheet, and change screens only after a successful post.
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
import com.welbenia.goodfeet.views.EGSBodyView;
import com.welbenia.goodfeet.views.EGSCheckableCircleButton;
import com.welbenia.goodfeet.views.EGSEditText;
import com.welbenia.goodfeet.views.EGSMapView;
import com.welbenia.goodfeet.views.EGSSpinner;
import com.welbenia.goodfeet.views.EGSTextView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThirdSurveyFragment extends BaseFragment implements EGSMapView.EGSMapViewCallback {

    /**
     * Sent as CurrentStep in the server post.
     */
    public static final int SCREEN_ID = 4;

    public static final String FRAGMENT_TAG = ThirdSurveyFragment.class.getSimpleName();

    private final static String TAG = ThirdSurveyFragment.class.getSimpleName();

    private final static String PAGE_NUMBER = "3-SF";
    private EGSTextView mConcernTextView;
    private EGSSpinner mPainView;
    private EGSSpinner mHowLongView;
    private EGSEditText mCommentEditText;
    private LinearLayout mRightContentLayout;
    private static FirebaseCrashlytics crashlytics;

    private EGSBodyView mBodyView;

    private EGSCheckableCircleButton mCurrentButton;

    private static final int PAIN_MAX_VALUE = 10;
    private static final int HOW_LONG_MAX_VALUE = 7;

    /**
     * One entry per checked point, keyed by the name getButtonName returns; filled from user data
     * on resume and from the spinners on checking.
     */
    private HashMap<String, Pain> mPainHashMap;

    /**
     * Indexed by a button's ID to give the concern label for that point.
     */
    String painLocations[];

    public static ThirdSurveyFragment newInstance() {
        return new ThirdSurveyFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        crashlytics = FirebaseCrashlytics.getInstance();
        mPageNumber = PAGE_NUMBER;
        return inflater.inflate(R.layout.fragment_third_survey, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        painLocations = getResources().getStringArray(R.array.third_survey_array);

        mCommentEditText = (EGSEditText) view.findViewById(R.id.edit_comment);

        mBodyView = (EGSBodyView) view.findViewById(R.id.view_body);
        mBodyView.setCallback(this);

        mConcernTextView = (EGSTextView) view.findViewById(R.id.spinner_concerns);
        mPainView = (EGSSpinner) view.findViewById(R.id.view_pain);
        mHowLongView = (EGSSpinner) view.findViewById(R.id.view_how_long);

        mPainView.setData(R.array.pain_level_array);
        mHowLongView.setData(R.array.how_long_array);

        mRightContentLayout = (LinearLayout) view.findViewById(R.id.layout_right_content);

        // The right-hand controls stay dimmed and disabled until a point is first checked.
        mConcernTextView.setEnabled(false);
        setContentViewEnable(false);

        // Created here, before onResume runs setUserData, which fills it.
        mPainHashMap = new HashMap<>();
    }

    @Override
    public void onCircleButtonClick(EGSCheckableCircleButton circleButton, boolean checked) {
        // The order matters: saveContentView must run while mCurrentButton is still the old point,
        // or the spinner values would be stored under the new point's name.
        if (checked) {
            setContentViewEnable(true);
            saveContentView();
            mCurrentButton = circleButton;
            setContentView();
        } else {
            // mCurrentButton is kept. Because it is now unchecked, a later saveContentView skips
            // it instead of re-adding the entry.
            mPainHashMap.remove(circleButton.getButtonName());
        }
    }

    private void setContentView() {
        if (mCurrentButton != null) {
            int position = mCurrentButton.getButtonID();
            // The button ID must be a valid index into painLocations, or this throws.
            mConcernTextView.setText(painLocations[position]);

            if (mPainHashMap.containsKey(mCurrentButton.getButtonName())) {
                Pain pain = mPainHashMap.get(mCurrentButton.getButtonName());

                Logger.d(TAG, "setContentView, pain: " + pain.toString());

                // howLong is stored as the spinner position itself, while pain level is 1-based,
                // so a stored level of 3 selects position 2.
                mHowLongView.setSelection(pain.getHowLong());
                mPainView.setSelection(pain.getPainLevel() - 1);
            } else {
                // A point with no saved entry gets freshly loaded spinners set to their first
                // items, which is pain level 1.
                mPainView.setData(R.array.pain_level_array);
                mHowLongView.setData(R.array.how_long_array);
                mPainView.setSelection(0);
                mHowLongView.setSelection(0);
            }
        }
    }

    private void saveContentView() {
        if (mCurrentButton != null && mCurrentButton.isChecked()) {
            String buttonName = mCurrentButton.getButtonName();

            Logger.d(TAG, "saveContentView, buttonName: " + buttonName);

            // An existing Pain is updated rather than replaced, so fields not set here keep their
            // values.
            Pain pain = mPainHashMap.containsKey(buttonName) ? mPainHashMap.get(buttonName) : new Pain();

            if(mConcernTextView.getText().toString() != null) {
                pain.setPossibleConcern(mConcernTextView.getText().toString());
            }
            else {
                pain.setPossibleConcern("");
            }

            pain.setPointName(buttonName);
            pain.setHowLong(mHowLongView.getSelectedItemPosition());
            pain.setPainLevel(mPainView.getSelectedItemPosition() + 1);//+ 1 because pain level starts on "1"

            mPainHashMap.put(buttonName, pain);
        }
    }

    /**
     * Dimming to 0.6 alpha marks the right-hand panel as inactive; only the two spinners are
     * actually disabled.
     */
    private void setContentViewEnable(boolean enable) {
        if (enable) {
            mRightContentLayout.setAlpha(1f);
            mPainView.setEnabled(true);
            mHowLongView.setEnabled(true);
        } else {
            mRightContentLayout.setAlpha(0.6f);
            mPainView.setEnabled(false);
            mHowLongView.setEnabled(false);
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

    private void updateData(final boolean nextScreen) throws JSONException {
        // Saving locally first means user data is current even when the post fails.
        saveUserData();

        JSONObject data = Utils.buildDefaultParams(getActivity());

        data.put("CurrentStep", SCREEN_ID);
        data.put("BodyPain_AdditionalComments", mCommentEditText.getInputText());
        // HashMap gives no fixed order, so the points may be sent in any order.
        data.put("BodyPainPoints", Utils.convertPainPointToJsonUpperCase(getActivity(), new ArrayList<>(mPainHashMap.values())));

        NetworkRequest.postData("/Austad_MobileAppV2/SaveWorksheet", mPageNumber, data, new JsonCallback() {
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
                // The flag chosen by Next or Back survives retries, so a repeated post still goes
                // the same way.
                if (nextScreen) {
                    nextScreen();

                } else {
                    backScreen();
                }
            }

            @Override
            public void onError(int code, String message) {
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
        setUserData();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveUserData();
    }

    /**
     * Saves the current point's spinner values into the map first, so they are included.
     */
    private void saveUserData() {
        saveContentView();

        GoodFeetApplication app = (GoodFeetApplication) getActivity().getApplication();

        if (app.getUserData() != null) {
            try {
                JSONObject userData = app.getUserData();

                // With no checked points, or an empty comment, the key is removed, so a previously
                // stored value is not restored.
                if (mPainHashMap.size() > 0) {
                    userData.put("bodypointdetails", Utils.convertPainPointToJsonLowerCase(getActivity(), new ArrayList<>(mPainHashMap.values())));
                } else {
                    userData.remove("bodypointdetails");
                }

                if (mCommentEditText.isNotEmptyInput()) {
                    userData.put("bodypain_additionalcomments", mCommentEditText.getInputText());
                } else {
                    userData.remove("bodypain_additionalcomments");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                crashlytics.log(e.getMessage());
            }
        }
    }

    /**
     * Merges the stored points into the map: entries with the same name are overwritten, others
     * are kept. The comment is restored only when Utils.hasString accepts it.
     */
    private void setUserData() {
        GoodFeetApplication app = (GoodFeetApplication) getActivity().getApplication();

        if (app.getUserData() != null) {
            try {
                JSONObject userData = app.getUserData();

                if (Utils.hasString(userData, "bodypain_additionalcomments")) {
                    mCommentEditText.setText(userData.getString("bodypain_additionalcomments"));
                }

                if (userData.has("bodypointdetails")) {
                    JSONArray painPointJsonArray = userData.getJSONArray("bodypointdetails");
                    List<Pain> painList = Utils.convertPainPointToListLowerCase(getActivity(), painPointJsonArray);

                    for (Pain pain : painList) {
                        mPainHashMap.put(pain.getPointName(), pain);
                    }

                    // The body view gets every point name now in the map, including ones already
                    // there before this call.
                    mBodyView.setCheckedPoint(new ArrayList<>(mPainHashMap.keySet()));

                    // The first point in the stored array's order is passed to performClick with
                    // true; an empty array clicks nothing.
                    if (painList.size() > 0) {
                        mBodyView.performClick(painList.get(0).getPointName(), true);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                crashlytics.log(e.getMessage());
            }
        }
    }
}
