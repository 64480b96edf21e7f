/*
 * Shows a dialog that, once its view is created, fetches all customers from the server with an
 * empty JSON body and reports the outcome in one text view. On success the response is stored in
 * preferences as customer data, together with the current time as the last refresh time. On a
 * network error or a synchronously thrown exception, only the message text changes. onStart sizes
 * the window from dimension resources and clears the focus flags.
 */
package com.welbenia.goodfeet.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import com.welbenia.goodfeet.R;
import com.welbenia.goodfeet.network.JsonCallback;
import com.welbenia.goodfeet.network.NetworkRequest;
import com.welbenia.goodfeet.util.PreferenceManager;
import com.welbenia.goodfeet.views.EGSTextView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;

public class RefreshDataFragment extends DialogFragment {
    public static final String FRAGMENT_TAG = "RefreshDataFragment";

    private static FirebaseCrashlytics crashlytics;
    private EGSTextView mTextView;


    public static RefreshDataFragment newInstance() {
        RefreshDataFragment fragment = new RefreshDataFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog returns null when the fragment is not shown as a dialog, so the window changes
        // are skipped in that case.
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Clearing both flags lets the dialog window take focus and work with the input
            // method.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialog.getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.license_dialog_width), getResources().getDimensionPixelSize(R.dimen.license_dialog_height));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title is removed here because window features must be requested before the dialog's
        // content is set, which happens after this method returns.
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        // hide the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        crashlytics = FirebaseCrashlytics.getInstance();
        return inflater.inflate(R.layout.fragment_dialog_refresh_customers, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The fetch starts as soon as the view exists, so every recreation of the view repeats the
        // request.
        RefreshCustomerData();
    }

    private void RefreshCustomerData() {
        // getView is non-null at this point because this method is called only from onViewCreated.
        mTextView = getView().findViewById(R.id.progress_message);

        try {
            // No page number is passed, unlike the worksheet saves made by the questionnaire
            // screens.
            NetworkRequest.postData("/Austad_MobileAppV2/GetAllCustomers", null, new JSONObject(), new JsonCallback() {

                @Override
                public void onSuccess(JSONObject json) {
                    mTextView.setText("Refresh complete.");
                    PreferenceManager.getInstance(getActivity()).setCustomerData(json);
                    // The refresh time is recorded only on success, so failed attempts leave the
                    // previous timestamp in place.
                    PreferenceManager.getInstance(getActivity()).saveLastRefreshTime(System.currentTimeMillis());
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    mTextView.setText("Could not pull latest data. This error has been noted.  Please try again later.");
                }
            });
        } catch (Exception ex) {
            // Only exceptions thrown while issuing the request reach this block, and only these
            // are logged to Crashlytics.
            mTextView.setText("Could not pull latest data. This error has been noted.  Please try again later.");
            crashlytics.log(ex.getMessage());
        }
    }
}
