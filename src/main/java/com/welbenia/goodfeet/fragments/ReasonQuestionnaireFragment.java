/*
 * Presents a single-choice reason grid and a free-text comment as one questionnaire step, loading
 * one of two option lists depending on whether the application reports a new customer. Going
 * forward requires a selected reason and a non-empty comment, while going back does not. Either
 * direction first copies both answers into the application's shared user-data JSON, then posts
 * them with the step number and fitter ID to the worksheet endpoint, and navigates only after the
 * post succeeds. The same shared JSON is written on pause and read back on resume, so answers
 * survive leaving and returning to this screen.
 */
package com.welbenia.goodfeet.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.welbenia.goodfeet.R;
import com.welbenia.goodfeet.activities.GoodFeetApplication;
import com.welbenia.goodfeet.network.JsonCallback;
import com.welbenia.goodfeet.network.NetworkRequest;
import com.welbenia.goodfeet.util.PreferenceManager;
import com.welbenia.goodfeet.util.Utils;
import com.welbenia.goodfeet.views.EGSChoiceGridView;
import com.welbenia.goodfeet.views.EGSEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;

public class ReasonQuestionnaireFragment extends BaseFragment {
    public static final String FRAGMENT_TAG = "ReasonQuestionnaireFragment";
    public static final String PAGE_NUMBER = "EQ-4";
    /**
     * Sent as "CurrentStep" in every save request this screen makes.
     */
    private static final int SCREEN_ID = 15;
    /**
     * Static and reassigned in every onCreateView; the catch blocks below depend on it having been
     * set before any handler runs.
     */
    private static FirebaseCrashlytics crashlytics;
    private EGSChoiceGridView mReasonChoiceView;
    private EGSEditText mCommentEditText;

    public static ReasonQuestionnaireFragment newInstance() {
        return new ReasonQuestionnaireFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        crashlytics = FirebaseCrashlytics.getInstance();

        // Stored in the base class field and later passed to postData as the page identifier for
        // the request.
        mPageNumber = PAGE_NUMBER;
        return inflater.inflate(R.layout.fragment_questionnaire_reason, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mReasonChoiceView = view.findViewById(R.id.choice_gridview);
        // Restricted to one selection, since only a single reason is recorded.
        mReasonChoiceView.setMultipleChoice(false);
        mCommentEditText = view.findViewById(R.id.edit_comment);
        // The new-customer flag held by the application decides which string array fills the grid.
        boolean isNewCustomer = ((GoodFeetApplication) getActivity().getApplication()).isNewCustomer();
        if (isNewCustomer) {
            mReasonChoiceView.setData(R.array.questionnaire_reason);
        } else {
            mReasonChoiceView.setData(R.array.questionnaire_reason_returning);
        }
    }

    @Override
    public void onNextButtonPressed() {
        // The reason is checked first, so the comment is tested only once a reason is chosen, and
        // the user sees one message at a time.
        if (!mReasonChoiceView.isChecked()) {
            Toast.makeText(getActivity(), R.string.msg_exit_questionnaire_reason_invalid, Toast.LENGTH_LONG).show();
            return;
        } else if (mCommentEditText.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), "No Buy Reason Comment", Toast.LENGTH_LONG).show();
            mCommentEditText.requestFocus();
            return;
        }

        // A JSON error is logged and the screen stays where it is, because navigation happens only
        // in the request's success callback.
        try {
            updateData(true);
        } catch (JSONException e) {
            e.printStackTrace();
            crashlytics.log(e.getMessage());
        }
    }

    @Override
    public void onBackButtonPressed() {
        // Back navigation skips validation, so partially filled answers are still saved and
        // posted.
        try {
            updateData(false);
        } catch (JSONException e) {
            e.printStackTrace();
            crashlytics.log(e.getMessage());
        }
    }

    private void updateData(final boolean nextScreen) throws JSONException {
        // Updating the shared user data before posting keeps it in line with the inputs even when
        // the request later fails.
        saveUserData();

        JSONObject jsonObject = Utils.buildDefaultParams(getActivity());
        jsonObject.put("CurrentStep", SCREEN_ID);
        jsonObject.put("FitterID", PreferenceManager.getInstance(getActivity()).getFitterID());
        // These request keys differ in case from the lowercase keys that saveUserData writes into
        // the shared user data.
        jsonObject.put("ExitQuestionnaire_ClientPurchase_No_Reason_CSV", mReasonChoiceView.getCheckedData());
        jsonObject.put("ExitQuestionnaire_ClientPurchase_No_AdditionalComments", mCommentEditText.getInputText());

        // onStart and onFinish show and hide the progress dialog around the request.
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
            public void onSuccess(JSONObject json) {
                // The direction captured in nextScreen decides the target, and retries reuse the
                // same direction.
                if (nextScreen) {
                    nextScreen();
                } else {
                    backScreen();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // Closing the error dialog reruns updateData with the same direction and re-reads
                // the current inputs, so each failure shows another dialog until a post succeeds.
                showErrorWithCloseButtonDialog(errorMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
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

        // Saving on pause pairs with setUserData in onResume, which restores the answers when the
        // screen returns.
        saveUserData();
    }

    private void saveUserData() {
        GoodFeetApplication application = (GoodFeetApplication) getActivity().getApplication();
        // With no shared user data, nothing is stored and no error is raised.
        if (application.getUserData() != null) {
            try {
                JSONObject userData = application.getUserData();
                userData.put("exitquestionnaire_clientpurchase_no_reason_csv", mReasonChoiceView.getCheckedData());
                userData.put("exitquestionnaire_clientpurchase_no_additionalcomments", mCommentEditText.getInputText());
            } catch (JSONException e) {
                e.printStackTrace();
                crashlytics.log(e.getMessage());
            }
        }
    }

    private void setUserData() {
        GoodFeetApplication application = (GoodFeetApplication) getActivity().getApplication();
        if (application.getUserData() != null) {
            try {
                JSONObject userData = application.getUserData();

                // Each field is restored only when hasString reports that its key is present;
                // otherwise the widget keeps its current state.
                if (Utils.hasString(userData, "exitquestionnaire_clientpurchase_no_reason_csv"))
                    mReasonChoiceView.setCheckedData(userData.getString("exitquestionnaire_clientpurchase_no_reason_csv"));
                if (Utils.hasString(userData, "exitquestionnaire_clientpurchase_no_additionalcomments"))
                    mCommentEditText.setText(userData.getString("exitquestionnaire_clientpurchase_no_additionalcomments"));
            } catch (JSONException e) {
                e.printStackTrace();
                crashlytics.log(e.getMessage());
            }
        }
    }
}
