/*
 * Asks whether the client made a purchase with yes and no buttons and posts the answer to the
 * worksheet endpoint. The choice is reported to the registered callback only after the server
 * accepts it. The host must call setCallback beforehand for the result to be delivered; with none
 * set, success does nothing further. Failures show an error dialog whose button resends the same
 * answer.
 */
package com.welbenia.goodfeet.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welbenia.goodfeet.R;
import com.welbenia.goodfeet.network.JsonCallback;
import com.welbenia.goodfeet.network.NetworkRequest;
import com.welbenia.goodfeet.util.PreferenceManager;
import com.welbenia.goodfeet.util.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseQuestionnaireFragment extends BaseFragment implements View.OnClickListener {

    public static final String FRAGMENT_TAG = PurchaseQuestionnaireFragment.class.getSimpleName();
    public static final String PAGE_NUMBER = "EQ-2";
    /**
     * Sent as "CurrentStep" in the worksheet request.
     */
    private static final int SCREEN_ID = 14;

    private static FirebaseCrashlytics crashlytics;
    /**
     * Stays null until setCallback is called, and is checked before each use.
     */
    private PurchaseQuestionnaireFragmentCallback mCallback;

    public static PurchaseQuestionnaireFragment newInstance() {
        return new PurchaseQuestionnaireFragment();
    }

    public interface PurchaseQuestionnaireFragmentCallback {
        void onPurchaseSelected(boolean isPurchased);
    }

    public void setCallback(PurchaseQuestionnaireFragmentCallback callback) {
        mCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        crashlytics = FirebaseCrashlytics.getInstance();
        mPageNumber = PAGE_NUMBER;
        return inflater.inflate(R.layout.fragment_questionnaire_purchase, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.btn_yes).setOnClickListener(this);
        view.findViewById(R.id.btn_no).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Clicks from views other than the two buttons are ignored.
        switch (id) {
            case R.id.btn_yes:
                updateData(true);
                break;
            case R.id.btn_no:
                updateData(false);
        }
    }

    /**
     * Builds the default params plus step, fitter ID and the boolean
     * ExitQuestionnaire_ClientPurchase, and posts them. A progress dialog covers the request from
     * onStart to onFinish.
     */
    private void updateData(final boolean isPurchased) {
        try{
            JSONObject params = Utils.buildDefaultParams(getActivity());

            params.put("CurrentStep", SCREEN_ID);
            params.put("FitterID", PreferenceManager.getInstance(getActivity()).getFitterID());
            params.put("ExitQuestionnaire_ClientPurchase", isPurchased);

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
                    // The callback receives the same answer that was posted, and only after a
                    // successful response.
                    if (mCallback != null) {
                        mCallback.onPurchaseSelected(isPurchased);
                    }
                }

                @Override
                public void onError(int code, String errorMessage) {
                    showErrorWithCloseButtonDialog(errorMessage, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Resends the same answer with freshly built params; each further
                            // failure opens another dialog.
                            updateData(isPurchased);
                        }
                    });
                }
            });
        } catch (JSONException e) {
            // A JSONException while building params is logged and no request is sent.
            e.printStackTrace();
            crashlytics.log(e.getMessage());
        }
    }

    @Override
    public void onBackButtonPressed() {
        // Navigates back without posting an answer.
        backScreen();
    }

}
