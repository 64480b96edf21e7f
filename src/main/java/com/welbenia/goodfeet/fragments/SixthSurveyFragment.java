/*
 * Survey step with three yes/no toggles about downtime: wearing house shoes, feet hurting in the
 * morning and evening, and standing on hard surfaces. Toggle states are copied into the
 * application's shared user JSON on pause and before each post, and are read back on resume. Next
 * and back post the three values with CurrentStep 7 to the worksheet endpoint. The screen changes
 * only after a successful response, and on error a dialog reruns the same request.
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
import com.welbenia.goodfeet.views.EGSToggleButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;

public class SixthSurveyFragment extends BaseFragment {

    /**
     * Step number sent as CurrentStep in the worksheet request.
     */
    public static final int SCREEN_ID = 7;
    public static final String FRAGMENT_TAG = SixthSurveyFragment.class.getSimpleName();

    private EGSToggleButton mHouseShoesToggleButton;
    private EGSToggleButton mFeetHurtingToggleButton;
    private EGSToggleButton mHardSurfaceToggleButton;
    /**
     * Static field, so it is shared by all instances. It is set in onCreateView and used by the
     * error handlers, so those rely on onCreateView having run.
     */
    private static FirebaseCrashlytics crashlytics;

    private static final String PAGE_NUMBER = "6-SF";

    public static SixthSurveyFragment newInstance() {
        return new SixthSurveyFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        crashlytics = FirebaseCrashlytics.getInstance();
        mPageNumber = PAGE_NUMBER;
        return inflater.inflate(R.layout.fragment_sixth_survey, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mHouseShoesToggleButton = view.findViewById(R.id.toggle_house_shoes);
        mFeetHurtingToggleButton = view.findViewById(R.id.toggle_feet_hurting);
        mHardSurfaceToggleButton = view.findViewById(R.id.toggle_hard_surface);
    }

    @Override
    public void onNextButtonPressed() {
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
            updateData(false);
        } catch (JSONException e) {
            crashlytics.log(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Saves to the shared copy before posting, so it matches what is sent. The request uses
     * mixed-case keys, while the shared copy uses lower-case keys. The screen changes only in
     * onSuccess.
     */
    private void updateData(final boolean nextScreen) throws JSONException {
        saveUserData();
        JSONObject jsonObject = Utils.buildDefaultParams(getActivity());
        jsonObject.put("CurrentStep", SCREEN_ID);
        jsonObject.put("Downtime_WearHouseShoes", mHouseShoesToggleButton.isChecked());
        jsonObject.put("Downtime_HurtInTheMorningAndEvening", mFeetHurtingToggleButton.isChecked());
        jsonObject.put("Downtime_HardSurface", mHardSurfaceToggleButton.isChecked());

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
                // The retry button calls updateData again, so the payload is rebuilt from the
                // toggles as they are at that moment.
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
        setUserData();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveUserData();
    }

    /**
     * Always writes all three keys, so after one save each holds true or false. If there is no
     * shared user data, nothing is stored.
     */
    private void saveUserData() {
        GoodFeetApplication applicationContext = (GoodFeetApplication) getActivity().getApplication();
        if (applicationContext.getUserData() != null) {
            JSONObject customerObject;
            try {
                customerObject = applicationContext.getUserData();
                customerObject.put("downtime_wearhouseshoes",
                        mHouseShoesToggleButton.isChecked());
                customerObject.put("downtime_hurtinthemorningandevening",
                        mFeetHurtingToggleButton.isChecked());
                customerObject.put("downtime_hardsurface",
                        mHardSurfaceToggleButton.isChecked());
            } catch (JSONException e) {
                e.printStackTrace();
                crashlytics.log(e.getMessage());
            }
        }
    }

    /**
     * Only keys that are present change a toggle; a missing key leaves the toggle as the layout
     * set it. optBoolean returns false for values that are neither booleans nor "true"/"false"
     * strings.
     */
    private void setUserData() {
        GoodFeetApplication applicationContext = (GoodFeetApplication) getActivity().getApplication();
        if (applicationContext.getUserData() != null) {
            JSONObject customerObject = applicationContext.getUserData();
            if (customerObject.has("downtime_wearhouseshoes")) {
                mHouseShoesToggleButton.setChecked(customerObject.optBoolean("downtime_wearhouseshoes"));
            }
            if (customerObject.has("downtime_hurtinthemorningandevening")) {
                mFeetHurtingToggleButton.setChecked(customerObject.optBoolean("downtime_hurtinthemorningandevening"));
            }

            if (customerObject.has("downtime_hardsurface")) {
                mHardSurfaceToggleButton.setChecked(customerObject.optBoolean("downtime_hardsurface"));
            }
        }
    }
}
