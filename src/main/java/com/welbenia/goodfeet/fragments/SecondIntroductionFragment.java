/*
 * Shows the second introduction screen and sizes its foot image to match the height of the
 * description text, so the image grows with the user's font setting. In onViewCreated, the h4 text
 * size is raised by one 2 dp step for the medium font setting and by two steps for the large one.
 * The description is then measured off-screen at that size within the content width. The measured
 * height becomes the image height, and the width is set to 0.66 of it. The next and back buttons
 * only move between screens.
 */
package com.welbenia.goodfeet.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbenia.goodfeet.R;
import com.welbenia.goodfeet.util.PreferenceManager;
import com.welbenia.goodfeet.util.Utils;
import com.welbenia.goodfeet.views.EGSFontSettingView;

public class SecondIntroductionFragment extends BaseFragment {

    public static final String FRAGMENT_TAG = SecondIntroductionFragment.class.getSimpleName();
    /**
     * Step added to the text size for each font level above the default, in dp; it is converted to
     * pixels before use.
     */
    private static final int INCREASE_VALUE = 2;
    private static final String PAGE_NUMBER = "2-IF";

    public static SecondIntroductionFragment newInstance() {
        return new SecondIntroductionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPageNumber = PAGE_NUMBER;
        return inflater.inflate(R.layout.fragment_second_introduction, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView idealFootImageView = (ImageView) view.findViewById(R.id.img_ideal_foot);

        // getDimension returns pixels, so both values are in pixels and can be added. For example,
        // a base of 18 px with a 2 dp step at 3x density (6 px) gives 30 px for SIZE_LARGE.
        double textSize = getResources().getDimension(R.dimen.text_size_h4);
        float increasePixel = Utils.convertDpToPixel(INCREASE_VALUE, getActivity());
        // Font setting 1 adds one step, font setting 2 adds two steps
        if (PreferenceManager.getInstance(getActivity()).getFontSettingValue() == EGSFontSettingView.EGSFont.SIZE_MEDIUM) {
            textSize += increasePixel;
        } else if (PreferenceManager.getInstance(getActivity()).getFontSettingValue() == EGSFontSettingView.EGSFont.SIZE_LARGE) {
            textSize += increasePixel * 2.0F;
        }

        // The text size and content width are cast to int here, so fractional pixels are dropped
        // before measuring.
        int height = SecondIntroductionFragment.getHeight(getActivity(),
                getResources().getString(R.string.second_introduction_description), (int) textSize, (int) getResources().getDimension(R.dimen.second_introduction_content_width));
        idealFootImageView.getLayoutParams().height = height;
        // Keeps the image at a width-to-height ratio of 0.66. For example, a measured height of
        // 300 px gives a width of 198 px.
        idealFootImageView.getLayoutParams().width = (int) (height * 0.66);
        // The layout params were changed in place, so a new layout pass is requested for the new
        // size to take effect.
        idealFootImageView.requestLayout();
    }

    @Override
    public void onNextButtonPressed() {
        nextScreen();
    }

    @Override
    public void onBackButtonPressed() {
        backScreen();
    }

    /**
     * Measures a detached TextView with the width capped at width and the height unbounded, so the
     * result is the pixel height of the wrapped text. textSize must be in pixels because it is
     * applied with COMPLEX_UNIT_PX.
     */
    public static int getHeight(Context context, String txtContent, int textSize, int width) {
        TextView textView = new TextView(context);
        textView.setText(txtContent);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        return textView.getMeasuredHeight();
    }
}
