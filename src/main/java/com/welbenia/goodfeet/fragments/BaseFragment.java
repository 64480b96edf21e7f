/*
 * Shared base for screens hosted by an activity that implements BaseFragmentListener. When the
 * view is created, it takes the host as the navigation listener unless one was already set. It
 * then pushes a page number into a BaseActivity host, fills the session-type label and builds a
 * non-cancelable loading spinner. Subclasses call nextScreen and backScreen, which ignore rapid
 * repeat taps, adjust the host's logout button and hand navigation to the listener. The dialog
 * helpers build titled alert dialogs only while the fragment is attached to an activity.
 */
package com.welbenia.goodfeet.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.welbenia.goodfeet.R;
import com.welbenia.goodfeet.activities.BaseActivity;
import com.welbenia.goodfeet.activities.ExitQuestionnaireActivity;
import com.welbenia.goodfeet.util.PreferenceManager;
import com.welbenia.goodfeet.util.Utils;
import com.welbenia.goodfeet.views.EGSTextView;

public abstract class BaseFragment extends Fragment {
    public static String PAGE_NUMBER;
    protected BaseFragmentListener mFragmentListener;
    /**
     * Subclasses assign this before onViewCreated, and EditProfileFragment does so in
     * onCreateView. setPageNumber falls back to the fragment tag when it is null or empty, and
     * nextScreen and backScreen read it to decide whether the logout button is shown or hidden.
     */
    public String mPageNumber;

    private ProgressDialog mProgressDialog;
    private TextView mCustomerNameTextView;
    private TextView mSessionTypeTextView;

    /**
     * Holds the elapsedRealtime of the last accepted navigation. nextScreen and backScreen share
     * it, so one 1000 ms window covers both directions.
     */
    private long mLastClickTime = 0;
    private int currExitPage = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Subclasses override this to inflate their own layout.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A listener already given through setFragmentListener is kept; otherwise the host
        // activity must implement BaseFragmentListener or the cast throws ClassCastException.
        if (mFragmentListener == null) {
            setFragmentListener((BaseFragmentListener) getActivity());
        }

        // This needs mPageNumber to be assigned already, which is why subclasses set it in
        // onCreateView, since that runs before onViewCreated.
        setPageNumber();
        setSessionTypeLabel();

        // The spinner exists only after this point, and showProgressDialog and hideProgressDialog
        // call isShowing on it, so they must not run before onViewCreated.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(R.string.loading));
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
    }

    public void setFragmentListener(BaseFragmentListener fragmentListener) {
        mFragmentListener = fragmentListener;
    }

    protected void nextScreen() {
        // Prevent double click
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        if (mFragmentListener != null) {
            // The logout button is looked up in the activity's layout, not in the fragment's view,
            // and is revealed only when the stored fitter ID is zero or more.
            if  (mPageNumber == "RF-1" && PreferenceManager.getInstance(getActivity()).getFitterID() >= 0) {
                Button btnLogout = (Button) getActivity().findViewById(R.id.btn_logout);
                btnLogout.setVisibility(View.VISIBLE);
            }

            mFragmentListener.onNextScreen();
        }

        // The name label is refreshed after navigation, and this still runs when no listener is
        // set.
        if (mPageNumber == "RF-1" || mPageNumber == "RF-2") {
            setCustomerNameLabel();
        }
    }

    protected void backScreen() {
        // Prevent double click
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        if (mFragmentListener != null) {
            if  (mPageNumber == "RF-1" && PreferenceManager.getInstance(getActivity()).getFitterID() >= 0) {
                Button btnLogout = (Button) getActivity().findViewById(R.id.btn_logout);
                btnLogout.setVisibility(View.VISIBLE);
            }
            else if (mPageNumber == "1-SFA" || mPageNumber == "1-SFB") {
                Button btnLogout = (Button) getActivity().findViewById(R.id.btn_logout);
                btnLogout.setVisibility(View.INVISIBLE);
            }

            mFragmentListener.onBackScreen();
        }
    }

    public void setCustomerNameLabel() {
        // Uses the activity's layout, so a label outside the fragment is found; if it is absent
        // the update is silently skipped.
        mCustomerNameTextView = (TextView) getActivity().findViewById(R.id.customerNameTextVIew);
        if (mCustomerNameTextView != null) {
            mCustomerNameTextView.setText(Utils.getUserFullNameString(getActivity()));
        }
    }


    public void clearCustomerNameLabel() {
        mCustomerNameTextView = (TextView) getActivity().findViewById(R.id.customerNameTextVIew);
        if (mCustomerNameTextView != null) {
            mCustomerNameTextView.setText("");
        }
    }

    protected void requestChangeTextSize() {
        // Starts from the window's decor view, so every EGSTextView in the window is resized,
        // including those belonging to the host activity.
        changeTextViewSize((ViewGroup) getActivity().getWindow().getDecorView());
    }

    protected void showProgressDialog() {
        // The isShowing checks make repeated show or hide calls harmless.
        if (!mProgressDialog.isShowing() && getActivity() != null) {
            mProgressDialog.show();
        }
    }

    protected void hideProgressDialog() {
        if (mProgressDialog.isShowing() && getActivity() != null) {
            mProgressDialog.dismiss();
        }
    }

    public void setSessionTypeLabel() {
        mSessionTypeTextView = (TextView) getActivity().findViewById(R.id.txt_session_type);
        if (mSessionTypeTextView != null) {
            // Shows the practice label only when the preference flag is set; otherwise it clears
            // the text.
            String _sessionType = PreferenceManager.getInstance(getActivity()).getIsPracticeSession() ? "PRACTICE SESSION" : "";
            mSessionTypeTextView.setText(_sessionType);
        }
    }

    /**
     * No-op hooks that subclasses override; EditProfileFragment uses them to validate and save.
     */
    public void onBackButtonPressed() {

    }

    public void onNextButtonPressed() {

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Retry runs the given listener, while Close has no callback and just dismisses the dialog,
     * which stays cancelable with the back key.
     */
    protected void showErrorWithCloseButtonDialog(String message, DialogInterface.OnClickListener retryClickListener) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setTitle(R.string.app_name);
            alertDialogBuilder.setPositiveButton(R.string.button_retry, retryClickListener);
            alertDialogBuilder.setNegativeButton(R.string.button_close, null);
            alertDialogBuilder.create().show();
        }
    }

    /**
     * Non-cancelable and with only a Retry button, so the user can leave it only through that
     * button.
     */
    protected void showErrorDialog(String message, DialogInterface.OnClickListener retryClickListener) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setTitle(R.string.app_name);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton(R.string.button_retry, retryClickListener);
            alertDialogBuilder.create().show();
        }
    }

    protected void showUpdateDialog(String message, DialogInterface.OnClickListener retryClickListener, DialogInterface.OnClickListener cancelClickListener) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setTitle(R.string.app_name);
            alertDialogBuilder.setCancelable(false);
            // The positive button carries the update label but still runs retryClickListener, and
            // Close runs cancelClickListener.
            alertDialogBuilder.setPositiveButton(R.string.button_update, retryClickListener);
            alertDialogBuilder.setNegativeButton(R.string.button_close, cancelClickListener);
            alertDialogBuilder.create().show();
        }
    }


    /**
     * Depth-first walk: a child that is a ViewGroup is only descended into, and only leaf
     * EGSTextViews are asked to resize.
     */
    private void changeTextViewSize(ViewGroup viewGroup) {
        for (int i = 0, count = viewGroup.getChildCount(); i < count; ++i) {
            View childView = viewGroup.getChildAt(i);
            if (childView instanceof ViewGroup) {
                changeTextViewSize((ViewGroup) childView);
            } else if (childView instanceof EGSTextView) {
                ((EGSTextView) childView).requestResizeText();
            }
        }
    }

    private void setPageNumber() {

        // The host must be a BaseActivity, or this cast throws.
        BaseActivity activity = (BaseActivity) getActivity();

        // Exact class comparison: a host of exactly ExitQuestionnaireActivity keeps its own page
        // number, but subclasses of it are not excluded.
        if (activity != null && ExitQuestionnaireActivity.class != activity.getClass()) {
            if (mPageNumber != null && mPageNumber.length() > 0) {
                activity.setPageNumber(mPageNumber);
            } else {
                activity.setPageNumber(getTag());
            }
        }
    }


    public interface BaseFragmentListener {
        void onNextScreen();

        void onBackScreen();
    }
}
