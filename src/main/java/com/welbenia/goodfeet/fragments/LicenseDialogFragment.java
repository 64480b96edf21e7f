/*
 * Asks for, or only checks, a license key in a small title-less dialog and reports the outcome to
 * an OnLicenseSubmitListener. newInstance packs the key and a verify-only flag into the arguments.
 * onViewCreated hides every control, then either sends the given key straight to VerifySessionKey
 * or shows the title, key field and submit button, pre-filled with the key. VerifySessionKey posts
 * credentials, store ID and key through NetworkRequest: a valid answer saves the key, reports true
 * and dismisses, while a refusal, malformed reply or network error shows an inline message and
 * close button in verify-only mode, or a toast otherwise. The close button reports false and
 * dismisses.
 */
package com.welbenia.goodfeet.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.welbenia.goodfeet.R;
import com.welbenia.goodfeet.network.JsonCallback;
import com.welbenia.goodfeet.network.NetworkRequest;
import com.welbenia.goodfeet.util.PreferenceManager;
import com.welbenia.goodfeet.views.EGSEditText;
import com.welbenia.goodfeet.views.EGSTextView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type License dialog fragment.
 */
public class LicenseDialogFragment extends DialogFragment implements View.OnClickListener
{
    /**
     * The constant FRAGMENT_TAG.
     */
    public static final String FRAGMENT_TAG = "LicenseDialogFragment";

    /**
     * Held only in this field and not in the arguments, so it has to be set again on every new
     * instance; both call sites check it for null.
     */
    private OnLicenseSubmitListener mOnLicenseSubmitListener;
    /**
     * In verify-only mode the key is checked without user input, and failures are shown inline
     * instead of as toasts.
     */
    private boolean mVerifyOnly;

    /**
     * Static and assigned in onCreateView; used only to log exceptions from VerifySessionKey.
     */
    private static FirebaseCrashlytics crashlytics;

    private EGSTextView mTitleTextView;
    private ImageButton mCloseButton;
    private EGSEditText mLicenseKeyEditText;
    private EGSTextView mErrorMessageTextView;
    private ImageButton mSubmitButton;
    /**
     * Key taken from the arguments; after a successful check it is replaced with the value read
     * back from preferences.
     */
    private String mLicenseKey;


    /**
     * The interface On license submit listener.
     */
    public interface OnLicenseSubmitListener
    {
        /**
         * On new license submitted.
         * @param submitted whether a valid license key was submitted.
         */
        void onNewLicenseSubmitted(boolean submitted);
    }

    /**
     * Creates a new license dialog fragment
     *
     * @param licenseKey the license key to show or verify
     * @param verifyOnly whether the key is only verified without user input
     * @return the license dialog fragment
     */
    public static LicenseDialogFragment newInstance(String licenseKey, boolean verifyOnly)
    {
        LicenseDialogFragment fragment = new LicenseDialogFragment();

        Bundle args = new Bundle();
        args.putString("licensekey", licenseKey);
        // Stored as the string "true" or "false" and parsed in onViewCreated by comparing it with
        // "true".
        args.putString("verifyonly", verifyOnly ? "true" : "false");
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // safety check
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            dialog.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

            // Fixed size taken from dimension resources instead of from the screen size.
            dialog.getWindow().setLayout(
                    getResources().getDimensionPixelSize(R.dimen.license_dialog_width),
                    getResources().getDimensionPixelSize(R.dimen.license_dialog_height));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // hide the dialog title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    /**
     * Sets the listener notified when a license is submitted.
     *
     * @param listener the listener
     */
    public void setOnLicenseSubmittedListener(OnLicenseSubmitListener listener)
    {
        // Passing null is allowed; the callbacks are then skipped.
        mOnLicenseSubmitListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        // initialize crashlytics
        crashlytics = FirebaseCrashlytics.getInstance();

        return inflater.inflate(R.layout.fragment_license_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mLicenseKey = getArguments().getString("licensekey", "");
        // Any value other than "true", including a missing one, means interactive mode.
        mVerifyOnly = "true".equals(getArguments().getString("verifyonly", "false"));

        mTitleTextView = (EGSTextView) view.findViewById(R.id.txt_title);
        mCloseButton = (ImageButton) view.findViewById(R.id.btn_close);
        mLicenseKeyEditText = (EGSEditText) view.findViewById(R.id.edit_license_key);
        mErrorMessageTextView = (EGSTextView) view.findViewById(R.id.txt_error_message);
        mSubmitButton = (ImageButton) view.findViewById(R.id.btn_submit_license);

        mSubmitButton.setOnClickListener(this);
        mCloseButton.setOnClickListener(this);

        // Everything starts hidden. In verify-only mode the key field and submit button never
        // appear, and the error text and close button appear only when verification fails.
        mTitleTextView.setVisibility(View.INVISIBLE);
        mCloseButton.setVisibility(View.INVISIBLE);
        mLicenseKeyEditText.setVisibility(View.INVISIBLE);
        mErrorMessageTextView.setVisibility(View.INVISIBLE);
        mSubmitButton.setVisibility(View.INVISIBLE);

        // Verify-only mode sends the request as soon as the view exists.
        if (mVerifyOnly)
            VerifySessionKey(mLicenseKey);
        else
        {
            mTitleTextView.setVisibility(View.VISIBLE);
            mLicenseKeyEditText.setVisibility(View.VISIBLE);
            mSubmitButton.setVisibility(View.VISIBLE);

            mLicenseKeyEditText.setText(mLicenseKey);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_close:
                // Closing counts as no license submitted, and the listener hears this before the
                // dialog goes away.
                if (mOnLicenseSubmitListener != null)
                    mOnLicenseSubmitListener.onNewLicenseSubmitted(false);

                dismiss();

                break;
            case R.id.btn_submit_license:
                if (mLicenseKeyEditText != null && mLicenseKeyEditText.isNotEmptyInput())
                {
                    // Trimmed, so surrounding whitespace is not sent to the server.
                    String sessionKey = mLicenseKeyEditText.getText().toString().trim();
                    VerifySessionKey(sessionKey);
                }
                else
                    Toast.makeText(getActivity(), R.string.msg_license_key_empty, Toast.LENGTH_SHORT).show();

                break;
        }
    }

    private void VerifySessionKey(String sessionKey)
    {
        try
        {
            // Request body: account credentials, the store ID from PreferenceManager, and the key
            // under test.
            JSONObject postData = new JSONObject();
            postData.put("Username", "YOUR_API_USERNAME");
            postData.put("Password", "YOUR_API_PASSWORD");
            postData.put("AppStoreID", PreferenceManager.getInstance(getActivity()).getStoreID());
            postData.put("LicenseKey", sessionKey);

            NetworkRequest.postData("/Example_MobileAppV2/VerifySessionKey", null, postData, new JsonCallback()
            {
                @Override
                public void onSuccess(JSONObject responseObject)
                {
                    try
                    {
                        // getBoolean throws JSONException if "validkey" is missing or not a
                        // boolean; the catch below treats that as an invalid key.
                        if (responseObject.getBoolean("validkey"))
                        {
                            // The submitted key is saved and then read back, so mLicenseKey holds
                            // what preferences actually store.
                            PreferenceManager.getInstance(getActivity()).saveLicenseKey(sessionKey);

                            mLicenseKey = PreferenceManager.getInstance(getActivity()).getLicenseKey();

                            if (mOnLicenseSubmitListener != null)
                                mOnLicenseSubmitListener.onNewLicenseSubmitted(true);

                            // dismissAllowingStateLoss lets the dismissal go through even if the
                            // activity has already saved its state, which a late reply can hit.
                            if (getFragmentManager() != null)
                                dismissAllowingStateLoss();
                        }
                        else
                        {
                            // A rejected key is shown the same way as a malformed reply or a
                            // network error below: an inline message with a close button in
                            // verify-only mode, otherwise a toast.
                            if (mVerifyOnly)
                            {
                                mErrorMessageTextView.setVisibility(View.VISIBLE);
                                mErrorMessageTextView.setText(R.string.msg_license_key_invalid_or_expired);
                                mCloseButton.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                // Only this branch checks for a detached activity before showing
                                // the toast.
                                if (getActivity() != null)
                                    Toast.makeText(getActivity(), R.string.msg_license_key_invalid, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    catch (JSONException ex)
                    {
                        ex.printStackTrace();

                        if (mVerifyOnly)
                        {
                            mErrorMessageTextView.setVisibility(View.VISIBLE);
                            mErrorMessageTextView.setText(R.string.msg_license_key_invalid_or_expired);
                            mCloseButton.setVisibility(View.VISIBLE);
                        }
                        else
                            Toast.makeText(getActivity(), R.string.msg_license_key_invalid, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(int statusCode, String message)
                {
                    // Every request failure is reported as an invalid key, whatever the status
                    // code or message.
                    if (mVerifyOnly)
                    {
                        mErrorMessageTextView.setVisibility(View.VISIBLE);
                        mErrorMessageTextView.setText(R.string.msg_license_key_invalid_or_expired);
                        mCloseButton.setVisibility(View.VISIBLE);
                    }
                    else
                        Toast.makeText(getActivity(), R.string.msg_license_key_invalid, Toast.LENGTH_SHORT).show();
                }
            });
        }
        catch(Exception ex)
        {
            // Exceptions from building the body or starting the request are only logged; no
            // message appears and the listener is not called.
            crashlytics.log(ex.getMessage());
        }
    }
}
