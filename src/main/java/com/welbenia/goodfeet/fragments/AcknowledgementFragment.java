/*
 * Runs an acknowledgement step where the user must accept a privacy policy and sign before moving
 * forward, then saves the signature and step number to a remote worksheet. onViewCreated finds the
 * views and styles two text views. Tapping the "Privacy Policy" text opens PolicyDialogFragment,
 * whose agree or disagree buttons set the confirm toggle. Next and back both go through
 * updateData, which copies the signature into the application-wide user data, posts it, and moves
 * forward or back on success. onResume restores the signature from that shared user data and
 * onPause writes it back.
 */
package com.welbenia.goodfeet.fragments;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.welbenia.goodfeet.R;
import com.welbenia.goodfeet.activities.GoodFeetApplication;
import com.welbenia.goodfeet.network.JsonCallback;
import com.welbenia.goodfeet.network.NetworkRequest;
import com.welbenia.goodfeet.util.FontUtil;
import com.welbenia.goodfeet.util.PreferenceManager;
import com.welbenia.goodfeet.util.Utils;
import com.welbenia.goodfeet.views.EGSDrawableView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AcknowledgementFragment extends BaseFragment {

    public static final String FRAGMENT_TAG = "AcknowledgementFragment";
    /**
     * Sent to the server as CurrentStep and stored locally as currentstep, so both records name
     * this screen as the user's position.
     */
    public static final int SCREEN_ID = 16;
    /**
     * Copied into mPageNumber in onCreateView and then passed to NetworkRequest.postData with
     * every save.
     */
    private static final String PAGE_NUMBER = "AF";
    /**
     * Static and reassigned in onCreateView, so it is shared by all instances. Every error path
     * logs through it, which relies on onCreateView having run first.
     */
    private static FirebaseCrashlytics crashlytics;
    private TextView mDescriptionTextView;
    private TextView mConfirmTextView;
    private ToggleButton mConfirmToggleButton;
    private EGSDrawableView mSignatureView;

    public static AcknowledgementFragment newInstance() {
        return new AcknowledgementFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        crashlytics = FirebaseCrashlytics.getInstance();
        mPageNumber = PAGE_NUMBER;
        return inflater.inflate(R.layout.fragment_acknowledgement, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mDescriptionTextView = (TextView) view.findViewById(R.id.txt_description);
        mConfirmTextView = (TextView) view.findViewById(R.id.txt_confirm);
        mConfirmToggleButton = (ToggleButton) view.findViewById(R.id.toggle_confirm);
        // The toggle starts unchecked each time the view is built, and setUserData restores only
        // the signature, so the policy must be accepted again after the view is recreated.
        mConfirmToggleButton.setChecked(false);
        mConfirmTextView.setTypeface(FontUtil.getFont(getActivity(),
            getString(R.string.font_roboto_light)), Typeface.ITALIC);
        mSignatureView = (EGSDrawableView) view.findViewById(R.id.view_sign);
        // These two calls must come after the findViewById calls, because they read and replace
        // text that the layout has already set.
        updateConfirmTextView();
        updateDescriptionTextView();
        view.findViewById(R.id.txt_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSignatureView.clearSignature();
            }
        });
    }

    private void updateConfirmTextView() {
        // The span is built on a plain copy of the layout text. If "Privacy Policy" does not
        // occur, the text is set back unchanged and nothing becomes clickable.
        Spannable wordtoSpan = new SpannableString(mConfirmTextView.getText().toString());
        String pattern = "Privacy Policy";
        Pattern pat = Pattern.compile(pattern);
        Matcher matcher = pat.matcher(mConfirmTextView.getText().toString());
        // Each occurrence gets its own clickable span and colour span over the same start and end,
        // with the end exclusive.
        while (matcher.find()) {
            // The anonymous subclass replaces the empty onClick of EGSClickableSpan. The listener
            // is attached right after show, and its agree and disagree callbacks are the only code
            // here that checks the toggle from the dialog.
            wordtoSpan.setSpan(new EGSClickableSpan() {
                @Override
                public void onClick(View widget) {
                    PolicyDialogFragment policyDialogFragment = PolicyDialogFragment.newInstance();
                    policyDialogFragment.show(getFragmentManager(), PolicyDialogFragment.FRAGMENT_TAG);
                    policyDialogFragment.setPolicyDialogListener(new PolicyDialogFragment.PolicyDialogListener() {
                        @Override
                        public void onAgreeButtonClicked() {
                            mConfirmToggleButton.setChecked(true);
                        }

                        @Override
                        public void onDisagreeButtonClicked() {
                            mConfirmToggleButton.setChecked(false);
                        }
                    });
                }
            }, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#A4DBD9")),
                matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        mConfirmTextView.setText(wordtoSpan);
        // Without LinkMovementMethod the TextView does not pass taps to ClickableSpan, so the
        // policy link would not respond.
        mConfirmTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void updateDescriptionTextView() {
        Spannable wordtoSpan = new SpannableString(mDescriptionTextView.getText().toString());
        String pattern = "Good Feet Disclaimer:";
        Pattern pat = Pattern.compile(pattern);
        Matcher matcher = pat.matcher(mDescriptionTextView.getText().toString());
        while (matcher.find()) {
            // Italics run from the end of the label to the end of the text, so the label itself
            // stays upright. For example, a label ending at index 21 in a 100-character text makes
            // characters 21 to 99 italic.
            wordtoSpan.setSpan(new StyleSpan(Typeface.ITALIC), matcher.end(),
                mDescriptionTextView.getText().toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        mDescriptionTextView.setText(wordtoSpan);
        mDescriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onNextButtonPressed() {
        // Checks run in order, policy first and then signature. Each failed check shows a toast
        // and returns before anything is saved or sent.
        if (!mConfirmToggleButton.isChecked()) {
            Toast.makeText(getActivity(), R.string.msg_confirm_policy, Toast.LENGTH_LONG).show();
            return;
        }

        if (!mSignatureView.isSigned()) {
            Toast.makeText(getActivity(), R.string.msg_confirm_signed, Toast.LENGTH_LONG).show();
            return;
        }
        // A JSONException while building the request is only logged, and the screen stays where it
        // is.
        try {
            updateData(true);
        } catch (JSONException e) {
            crashlytics.log(e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onBackButtonPressed() {
        // Going back skips both checks, so partial data such as an unsigned view is still saved
        // and posted.
        try {
            updateData(false);
        } catch (JSONException e) {
            crashlytics.log(e.getMessage());
            e.printStackTrace();
        }
    }

    private void updateData(final boolean nextScreen) throws JSONException {
        // The shared user data is updated before the request, so the local copy holds the
        // signature even if the post fails.
        saveUserData();

        String resource = "/Austad_MobileAppV2/SaveWorksheet";
        JSONObject params = Utils.buildDefaultParams(getActivity());

        params.put("CurrentStep", SCREEN_ID);
        params.put("FitterID", PreferenceManager.getInstance(getActivity()).getFitterID());
        params.put("ConfirmPrivacyPolicyRead", mConfirmToggleButton.isChecked());

        String signature = mSignatureView.convertViewToBase64();
        // A null signature is sent as an empty string rather than being left out of the request.
        params.put("Acknowledgement", signature == null ? "" : signature);

        NetworkRequest.postData(resource, mPageNumber, params, new JsonCallback() {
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
                // The flag captured from the caller decides whether a successful save moves
                // forward or back.
                if (nextScreen) {
                    nextScreen();
                } else {
                    backScreen();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // The dialog's button calls updateData again with the same direction. That
                // re-saves the user data and reads the signature again, so each retry sends
                // whatever is drawn at that moment.
                showErrorWithCloseButtonDialog(errorMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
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
        // The signature is restored on every resume, after the view exists, so it comes back after
        // returning from another screen.
        setUserData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause keeps the shared user data current even when the user leaves without
        // pressing next or back.
        saveUserData();
    }

    /**
     * Save current data to user data object in GoodFeetApplication
     */
    private void saveUserData() {
        GoodFeetApplication goodFeetApplication = (GoodFeetApplication) getActivity().getApplication();
        // When the application holds no user data, both this method and setUserData do nothing.
        if (goodFeetApplication.getUserData() != null) {
            try {
                JSONObject userData = goodFeetApplication.getUserData();
                // Mutates the application's JSONObject in place, so the change is visible to every
                // other screen that reads getUserData.
                userData.put("currentstep", SCREEN_ID);
                String signature = mSignatureView.convertViewToBase64();
                userData.put("acknowledgement", signature == null ? "" : signature);
            } catch (JSONException e) {
                crashlytics.log(e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Populate views with user data stored in GoodFeetApplication
     */
    private void setUserData() {
        GoodFeetApplication goodFeetApplication = (GoodFeetApplication) getActivity().getApplication();
        if (goodFeetApplication.getUserData() != null) {
            try {
                JSONObject userData = goodFeetApplication.getUserData();
                // When the stored value passes Utils.hasString, the view is marked signed before
                // the image is loaded. Otherwise it is marked unsigned, which makes
                // onNextButtonPressed reject the step until the user signs.
                if (Utils.hasString(userData, "acknowledgement")) {
                    mSignatureView.setIsSigned(true);
                    mSignatureView.setImageForViewFromBase64(userData.getString("acknowledgement"));
                } else {
                    mSignatureView.setIsSigned(false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                crashlytics.log(e.getMessage());
            }
        }
    }

    /**
     * Styling for the policy link, which draws without an underline on a white background. Its
     * onClick does nothing, so the behaviour comes from the instance created in
     * updateConfirmTextView.
     */
    private class EGSClickableSpan extends ClickableSpan {
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false); // No underline
            ds.bgColor = Color.WHITE;
        }

        @Override
        public void onClick(View widget) {
        }
    }
}
