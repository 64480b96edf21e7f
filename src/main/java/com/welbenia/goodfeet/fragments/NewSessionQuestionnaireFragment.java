/*
 * Shows a closing questionnaire screen whose single button starts a new session by returning to
 * HomeActivity, while the back action steps to the previous screen.
 */
package com.welbenia.goodfeet.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welbenia.goodfeet.R;
import com.welbenia.goodfeet.activities.HomeActivity;

public class NewSessionQuestionnaireFragment extends BaseFragment implements View.OnClickListener {

    public static final String FRAGMENT_TAG = NewSessionQuestionnaireFragment.class.getSimpleName();
    /**
     * Copied into mPageNumber in onCreateView.
     */
    public static final String PAGE_NUMBER = "EQ-5";


    public static NewSessionQuestionnaireFragment newInstance() {
        return new NewSessionQuestionnaireFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPageNumber = PAGE_NUMBER;
        return inflater.inflate(R.layout.fragment_questionnaire_new_session, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btn_new_session).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_new_session) {
            Intent intent = new Intent(getActivity(), HomeActivity.class);
            // Passes request_api as false to HomeActivity for that activity to read.
            intent.putExtra("request_api", false);
            // Activities above an existing HomeActivity in the task are cleared, so the
            // questionnaire screens do not stay on the back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    public void onBackButtonPressed() {
        // Navigates back without sending anything.
        backScreen();
    }
}
