/*
 * A DialogFragment whose dialog has no title bar or window background and whose size is set from
 * two dimension resources each time it resumes. onViewCreated routes both buttons of the inflated
 * layout to onClick, which tells the listener by view id and then dismisses. The listener is given
 * through the setter after newInstance and is the only state the class keeps.
 */
package com.welbenia.goodfeet.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.welbenia.goodfeet.R;

/**
 * Shows the privacy policy with Agree and Disagree buttons. Each button tells the listener and
 * then dismisses; closing the dialog any other way tells the listener nothing.
 */
public class PolicyDialogFragment extends DialogFragment implements View.OnClickListener {
    public static final String FRAGMENT_TAG = "PolicyDialogFragment";

    /**
     * May stay null; onClick checks it before each call, so without a listener both buttons only
     * dismiss.
     */
    private PolicyDialogListener mPolicyDialogListener;

    public static PolicyDialogFragment newInstance() {
        return new PolicyDialogFragment();
    }

    /**
     * The listener is kept in a field, not in the arguments, so a recreated dialog notifies no one.
     */
    public void setPolicyDialogListener(PolicyDialogListener policyDialogListener) {
        this.mPolicyDialogListener = policyDialogListener;
    }

    @Override
    public void onResume() {
        // Sized in onResume, after the dialog's window exists; both values are pixel sizes from
        // dimension resources.
        int width = getResources().getDimensionPixelSize(R.dimen.dialog_web_width);
        int height = getResources().getDimensionPixelSize(R.dimen.dialog_web_height);
        getDialog().getWindow().setLayout(width, height);
        super.onResume();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        // requestFeature must run before the window gets content, so it is called here, before the
        // view from onCreateView is placed in the dialog.
        window.requestFeature(Window.FEATURE_NO_TITLE);

        // Only the inflated layout's own background shows.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the DialogFragment puts the returned view into the dialog
        // itself.
        return inflater.inflate(R.layout.fragment_dialog_policy, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //set onclick listener
        view.findViewById(R.id.btn_policy_agree).setOnClickListener(this);
        view.findViewById(R.id.btn_policy_disagree).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // An id matching neither branch does nothing and leaves the dialog open.
        int id = view.getId();
        if (id == R.id.btn_policy_agree) {
            if (mPolicyDialogListener != null) {
                mPolicyDialogListener.onAgreeButtonClicked();
            }
            // The listener is called first, so it runs while the dialog is still attached.
            dismiss();
        } else if (id == R.id.btn_policy_disagree) {
            if (mPolicyDialogListener != null) {
                mPolicyDialogListener.onDisagreeButtonClicked();
            }
            dismiss();
        }
    }

    public interface PolicyDialogListener {

        void onAgreeButtonClicked();

        void onDisagreeButtonClicked();
    }
}
