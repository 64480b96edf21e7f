/*
 * Static introduction screen: it inflates its layout, sets its page identifier and passes the next
 * and back actions straight to the inherited navigation methods without saving anything.
 */
package com.welbenia.goodfeet.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welbenia.goodfeet.R;

public class FirstIntroductionFragment extends BaseFragment {

    public static final String FRAGMENT_TAG = FirstIntroductionFragment.class.getSimpleName();

    private static final String PAGE_NUMBER = "1-IF";

    public static FirstIntroductionFragment newInstance() {
        return new FirstIntroductionFragment();
    }

    public FirstIntroductionFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // mPageNumber is set before the view is returned, as the other screens do.
        mPageNumber = PAGE_NUMBER;

        return inflater.inflate(R.layout.fragment_first_introduction, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // There are no views to wire up, so only the base setup runs.
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onNextButtonPressed() {
        nextScreen();
    }

    @Override
    public void onBackButtonPressed() {
        backScreen();
    }
}
