/*
 * Shows a foot-measurement step where the user picks a size type and, for each foot, a length,
 * arch and width value from seven EGSSpinner controls. It stores those choices in the
 * application's user-data JSON object and posts them to a worksheet endpoint. The size spinner
 * drives the other six: its selected position picks between two sets of string arrays for length
 * and arch, and the stored per-foot values are then reapplied. Opening any foot spinner swaps that
 * foot's illustration and dims and disables the other foot's controls until it closes. Choices are
 * written to user data on pause and before each post, and read back on resume and on size change.
 */
package com.welbenia.goodfeet.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.welbenia.goodfeet.R;
import com.welbenia.goodfeet.activities.GoodFeetApplication;
import com.welbenia.goodfeet.network.JsonCallback;
import com.welbenia.goodfeet.network.NetworkRequest;
import com.welbenia.goodfeet.util.PreferenceManager;
import com.welbenia.goodfeet.util.Utils;
import com.welbenia.goodfeet.views.EGSSpinner;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;

public class MeasurementFragment extends BaseFragment implements EGSSpinner.OnSpinnerEventsListener, AdapterView.OnItemSelectedListener {

    /**
     * Sent as "CurrentStep" in every worksheet request this screen makes.
     */
    public static final int SCREEN_ID = 13;

    public static final String FRAGMENT_TAG = MeasurementFragment.class.getSimpleName();
    /**
     * Copied into mPageNumber in onCreateView and passed to NetworkRequest.postData with each
     * request.
     */
    private static final String PAGE_NUMBER = "MF";
    /**
     * Static and reassigned on every onCreateView; the catch blocks below use it to log
     * JSONException messages.
     */
    private static FirebaseCrashlytics crashlytics;

    private EGSSpinner mSizeSpinner;
    private EGSSpinner mLeftLengthSpinner;
    private EGSSpinner mLeftArchSpinner;
    private EGSSpinner mLeftWidthSpinner;
    private EGSSpinner mRightLengthSpinner;
    private EGSSpinner mRightArchSpinner;
    private EGSSpinner mRightWidthSpinner;

    private ImageView mLeftFootImageView;
    private ImageView mRightFootImageView;

    private LinearLayout mLeftContentLayout;
    private LinearLayout mRightContentLayout;


    public static MeasurementFragment newInstance() {
        return new MeasurementFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before the view exists, so it is ready for any handler that later logs an error.
        crashlytics = FirebaseCrashlytics.getInstance();
        mPageNumber = PAGE_NUMBER;
        return inflater.inflate(R.layout.fragment_measurement, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLeftLengthSpinner = view.findViewById(R.id.spinner_left_length);
        mLeftArchSpinner = view.findViewById(R.id.spinner_left_arch);
        mLeftWidthSpinner = view.findViewById(R.id.spinner_left_width);
        mRightLengthSpinner = view.findViewById(R.id.spinner_right_length);
        mRightArchSpinner = view.findViewById(R.id.spinner_right_arch);
        mRightWidthSpinner = view.findViewById(R.id.spinner_right_width);
        mSizeSpinner = view.findViewById(R.id.spinner_size);

        // Only the six foot spinners report open and close events; the size spinner instead uses
        // the item-selected listener, so choosing a size rebuilds the foot lists.
        mLeftLengthSpinner.setOnSpinnerEventsListener(this);
        mLeftArchSpinner.setOnSpinnerEventsListener(this);
        mLeftWidthSpinner.setOnSpinnerEventsListener(this);
        mRightLengthSpinner.setOnSpinnerEventsListener(this);
        mRightArchSpinner.setOnSpinnerEventsListener(this);
        mRightWidthSpinner.setOnSpinnerEventsListener(this);
        mSizeSpinner.setOnItemSelectedListener(this);

        mLeftFootImageView = view.findViewById(R.id.img_left_foot);
        mRightFootImageView = view.findViewById(R.id.img_right_foot);

        mLeftContentLayout = view.findViewById(R.id.layout_left_content);
        mRightContentLayout = view.findViewById(R.id.layout_right_content);

        mLeftLengthSpinner.setPrompt(getString(R.string.measurement_length));
        mLeftArchSpinner.setPrompt(getString(R.string.measurement_arch));
        mLeftWidthSpinner.setPrompt(getString(R.string.measurement_width));
        mRightLengthSpinner.setPrompt(getString(R.string.measurement_length));
        mRightArchSpinner.setPrompt(getString(R.string.measurement_arch));
        mRightWidthSpinner.setPrompt(getString(R.string.measurement_width));

        String[] sizeArray = getResources().getStringArray(R.array.foot_size_array);
        // Guards an empty resource array; otherwise the first entry is selected, which is position
        // 0 and so means the adult arrays.
        if (sizeArray.length > 0) {
            mSizeSpinner.setData(sizeArray);
            mSizeSpinner.setSelection(sizeArray[0]);
        }

        // Loads the adult arrays up front so the foot spinners have items even before any size
        // selection callback arrives.
        setSpinnerData(true);
    }

    /**
     * True loads the adult length and arch arrays, false loads the youth ones; width uses the same
     * array in both branches. The data is replaced wholesale, so callers that need the stored
     * choices must reapply them afterward, as onItemSelected does through setUserSizeData.
     */
    private void setSpinnerData(boolean isAdult) {
        if (isAdult) {
            // Adult
            mLeftLengthSpinner.setData(R.array.measurement_adult_length_size_array);
            mLeftArchSpinner.setData(R.array.measurement_adult_arch_size_array);
            mLeftWidthSpinner.setData(R.array.measurement_width_size_array);
            mRightLengthSpinner.setData(R.array.measurement_adult_length_size_array);
            mRightArchSpinner.setData(R.array.measurement_adult_arch_size_array);
            mRightWidthSpinner.setData(R.array.measurement_width_size_array);
        } else {
            // Youth
            mLeftLengthSpinner.setData(R.array.measurement_youth_length_size_array);
            mLeftArchSpinner.setData(R.array.measurement_youth_arch_size_array);
            mLeftWidthSpinner.setData(R.array.measurement_width_size_array);
            mRightLengthSpinner.setData(R.array.measurement_youth_length_size_array);
            mRightArchSpinner.setData(R.array.measurement_youth_arch_size_array);
            mRightWidthSpinner.setData(R.array.measurement_width_size_array);
        }
    }

    @Override
    public void onSpinnerOpened(Spinner spinner) {
        // Each case shows the illustration for the measurement being picked on that foot
        // (measure_2 for length, measure_3 for arch, measure_4 for width) and dims and disables
        // the opposite side. Any spinner id not listed leaves the view unchanged.
        switch (spinner.getId()) {
            case R.id.spinner_left_arch:
                mLeftFootImageView.setBackgroundResource(R.drawable.img_foot_left_measure_3);
                showLeftLayout(true);
                showRightLayout(false);
                break;
            case R.id.spinner_left_length:
                mLeftFootImageView.setBackgroundResource(R.drawable.img_foot_left_measure_2);
                showLeftLayout(true);
                showRightLayout(false);
                break;
            case R.id.spinner_left_width:
                mLeftFootImageView.setBackgroundResource(R.drawable.img_foot_left_measure_4);
                showLeftLayout(true);
                showRightLayout(false);
                break;
            case R.id.spinner_right_arch:
                mRightFootImageView.setBackgroundResource(R.drawable.img_foot_right_measure_3);
                showLeftLayout(false);
                showRightLayout(true);
                break;
            case R.id.spinner_right_length:
                mRightFootImageView.setBackgroundResource(R.drawable.img_foot_right_measure_2);
                showLeftLayout(false);
                showRightLayout(true);
                break;
            case R.id.spinner_right_width:
                mRightFootImageView.setBackgroundResource(R.drawable.img_foot_right_measure_4);
                showLeftLayout(false);
                showRightLayout(true);
                break;
        }
    }

    @Override
    public void onSpinnerClosed(Spinner spinner) {
        // Resets both feet to the base measure_1 images and re-enables both sides, whichever
        // spinner closed.
        mRightFootImageView.setBackgroundResource(R.drawable.img_foot_right_measure_1);
        mLeftFootImageView.setBackgroundResource(R.drawable.img_foot_left_measure_1);
        showLeftLayout(true);
        showRightLayout(true);
    }

    /**
     * False disables the three left spinners and fades the left image and content to alpha 0.7;
     * true restores full opacity and enables them.
     */
    private void showLeftLayout(boolean enabled) {
        mLeftLengthSpinner.setEnabled(enabled);
        mLeftArchSpinner.setEnabled(enabled);
        mLeftWidthSpinner.setEnabled(enabled);
        if (enabled) {
            mLeftFootImageView.setAlpha(1.0f);
            mLeftContentLayout.setAlpha(1.0f);
        } else {
            mLeftFootImageView.setAlpha(0.7f);
            mLeftContentLayout.setAlpha(0.7f);
        }
    }

    /**
     * Same as showLeftLayout for the right side, but the disabled fade is alpha 0.6.
     */
    private void showRightLayout(boolean enabled) {
        mRightLengthSpinner.setEnabled(enabled);
        mRightArchSpinner.setEnabled(enabled);
        mRightWidthSpinner.setEnabled(enabled);
        if (enabled) {
            mRightFootImageView.setAlpha(1.0f);
            mRightContentLayout.setAlpha(1.0f);
        } else {
            mRightFootImageView.setAlpha(0.6f);
            mRightContentLayout.setAlpha(0.6f);
        }
    }

    @Override
    public void onNextButtonPressed() {
        // A JSONException while building the request is only logged; nothing is sent and the
        // screen stays put.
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
     * Saves the current choices to user data first, then builds the default params plus step,
     * fitter ID and the seven choices, and posts them. A progress dialog covers the request from
     * onStart to onFinish. On success it moves forward when nextScreen is true and back otherwise,
     * so both navigation buttons save before leaving.
     */
    private void updateData(final boolean nextScreen) throws JSONException {
        saveUserData();

        JSONObject params = Utils.buildDefaultParams(getActivity());
        params.put("CurrentStep", SCREEN_ID);
        params.put("FitterID", PreferenceManager.getInstance(getActivity()).getFitterID());

        // The size type is sent as the selected item object, while the six foot values are sent as
        // selected text.
        params.put("FootImpression_SizeType", mSizeSpinner.getSelectedItem());
        params.put("FootImpression_Left_Length", mLeftLengthSpinner.getSelectedText());
        params.put("FootImpression_Left_Arch", mLeftArchSpinner.getSelectedText());
        params.put("FootImpression_Left_Width", mLeftWidthSpinner.getSelectedText());
        params.put("FootImpression_Right_Length", mRightLengthSpinner.getSelectedText());
        params.put("FootImpression_Right_Arch", mRightArchSpinner.getSelectedText());
        params.put("FootImpression_Right_Width", mRightWidthSpinner.getSelectedText());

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
            public void onSuccess(JSONObject response) {
                if (nextScreen) {
                    nextScreen();
                } else {
                    backScreen();
                }
            }

            @Override
            public void onError(int code, String errorMessage) {
                // The close button calls updateData again with the same direction, rebuilding
                // params from the spinners' current values; each further failure opens a new
                // dialog, so retries continue until a request succeeds.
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
        // Restores the stored size type on each resume; if that changes the size spinner's
        // selection, onItemSelected then reloads the foot lists and their stored values.
        setUserData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the choices whenever the screen is left, so a later onResume can restore them.
        saveUserData();
    }

    /**
     * Puts the seven selected texts into the object returned by getUserData under lower-case
     * footimpression_ keys. When getUserData returns null nothing is stored. A JSONException stops
     * the remaining puts and is logged.
     */
    private void saveUserData() {
        GoodFeetApplication application = (GoodFeetApplication) getActivity().getApplication();
        if (application.getUserData() != null){
            try {
                JSONObject jsonObject = application.getUserData();
                jsonObject.put("footimpression_sizetype", mSizeSpinner.getSelectedText());
                jsonObject.put("footimpression_left_length", mLeftLengthSpinner.getSelectedText());
                jsonObject.put("footimpression_left_arch", mLeftArchSpinner.getSelectedText());
                jsonObject.put("footimpression_left_width", mLeftWidthSpinner.getSelectedText());
                jsonObject.put("footimpression_right_length", mRightLengthSpinner.getSelectedText());
                jsonObject.put("footimpression_right_arch", mRightArchSpinner.getSelectedText());
                jsonObject.put("footimpression_right_width", mRightWidthSpinner.getSelectedText());
            } catch (JSONException e) {
                e.printStackTrace();
                crashlytics.log(e.getMessage());
            }
        }
    }

    /**
     * Restores only the size type. The foot values are restored separately by setUserSizeData once
     * the size has chosen which arrays the foot spinners hold.
     */
    private void setUserData() {
        GoodFeetApplication application = (GoodFeetApplication) getActivity().getApplication();
        if (application.getUserData() != null){
            try {
                JSONObject jsonObject = application.getUserData();
                // Utils.hasString gates the read, so a missing key leaves the size spinner's
                // current selection in place.
                if (Utils.hasString(jsonObject, "footimpression_sizetype")) {
                    Log.e("TAG", "test: "+jsonObject.getString("footimpression_sizetype"));
                    mSizeSpinner.setSelection(jsonObject.getString("footimpression_sizetype"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
                crashlytics.log(e.getMessage());
            }
        }
    }

    /**
     * Reapplies each of the six stored foot values whose key passes Utils.hasString; a failing key
     * leaves that spinner's current selection. A JSONException stops the remaining restores and is
     * logged.
     */
    private void setUserSizeData() {
        GoodFeetApplication application = (GoodFeetApplication) getActivity().getApplication();
        if (application.getUserData() != null){
            try {
                JSONObject jsonObject = application.getUserData();
                if (Utils.hasString(jsonObject, "footimpression_left_length")) {
                    mLeftLengthSpinner.setSelection(jsonObject.getString("footimpression_left_length"));
                }
                if (Utils.hasString(jsonObject, "footimpression_left_arch")) {
                    mLeftArchSpinner.setSelection(jsonObject.getString("footimpression_left_arch"));
                }
                if (Utils.hasString(jsonObject, "footimpression_left_width")) {
                    mLeftWidthSpinner.setSelection(jsonObject.getString("footimpression_left_width"));
                }
                if (Utils.hasString(jsonObject, "footimpression_right_length")) {
                    mRightLengthSpinner.setSelection(jsonObject.getString("footimpression_right_length"));
                }
                if (Utils.hasString(jsonObject, "footimpression_right_arch")) {
                    mRightArchSpinner.setSelection(jsonObject.getString("footimpression_right_arch"));
                }
                if (Utils.hasString(jsonObject, "footimpression_right_width")) {
                    mRightWidthSpinner.setSelection(jsonObject.getString("footimpression_right_width"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
                crashlytics.log(e.getMessage());
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 loads the adult arrays and any other position loads the youth ones. For
        // example, picking the second size entry (position 1) loads youth length and arch lists,
        // and setUserSizeData then reselects the stored foot values in those new lists.
        setSpinnerData(position == 0);
        setUserSizeData();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

}
