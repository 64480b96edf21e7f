/*
 * Vertical bar of four tabs inflated from a layout: one content area that can be clicked per tab,
 * plus a title shown only on the selected tab. Clicks are matched to a tab by view id and routed
 * to setSelectedTab, which marks that tab selected, shows its title and notifies the listener. Tab
 * 0 starts selected, and setTabTitle must supply exactly four titles.
 */
package com.welbenia.goodfeet.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.welbenia.goodfeet.R;

import java.util.ArrayList;
import java.util.List;

public class EGSVerticalTabView extends LinearLayout implements View.OnClickListener {
    /**
     * Must match the four content layouts and four title views that initView looks up.
     */
    public static final int TAB_NUMBERS = 4;

    public interface OnTabClickListener {
        void onTabClick(int tabIndex);
    }

    private int mCurrentTab = 0;

    private OnTabClickListener mListener;
    private List<LinearLayout> mControlLayouts;
    private List<EGSTextView> mTitleTextViews;

    public void setOnTabClickListener(OnTabClickListener listener) {
        mListener = listener;
    }

    public EGSVerticalTabView(Context context) {
        super(context);
        initView();
    }

    public EGSVerticalTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public EGSVerticalTabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_vertical_tab, this, true);

        mControlLayouts = new ArrayList<>();
        mControlLayouts.add((LinearLayout) findViewById(R.id.layout_content_1));
        mControlLayouts.add((LinearLayout) findViewById(R.id.layout_content_2));
        mControlLayouts.add((LinearLayout) findViewById(R.id.layout_content_3));
        mControlLayouts.add((LinearLayout) findViewById(R.id.layout_content_4));

        mTitleTextViews = new ArrayList<>();
        mTitleTextViews.add((EGSTextView) findViewById(R.id.txt_title_1));
        mTitleTextViews.add((EGSTextView) findViewById(R.id.txt_title_2));
        mTitleTextViews.add((EGSTextView) findViewById(R.id.txt_title_3));
        mTitleTextViews.add((EGSTextView) findViewById(R.id.txt_title_4));

        // The first tab is selected when the view is built, without calling the listener.
        mControlLayouts.get(0).setSelected(true);
        mTitleTextViews.get(0).setVisibility(VISIBLE);

        for (LinearLayout view : mControlLayouts) {
            view.setOnClickListener(this);
        }
    }

    public void setTabTitle(List<String> titles) {
        if (titles == null || titles.size() != TAB_NUMBERS) {
            // The title count must match the number of tabs; otherwise the method throws.
            throw new RuntimeException("Error, titles size and button size doesn't match");
        }

        for (int i = 0; i < titles.size(); i++) {
            // Each "<br/>" in a title becomes a line break.
            mTitleTextViews.get(i).setText(titles.get(i).replace("<br/>", "\n"));
        }
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < mControlLayouts.size(); i++) {
            LinearLayout layout = mControlLayouts.get(i);
            // Matching is done by view id, so each content layout needs a distinct id.
            if (v.getId() == layout.getId()) {
                setSelectedTab(i);
            }
        }
    }

    public void setSelectedTab(int index) {
        // An index outside 0–3 is ignored, leaving the current tab and the listener untouched.
        if (index >= 0 && index < TAB_NUMBERS) {
            mCurrentTab = index;
            for (EGSTextView textView : mTitleTextViews) {
                // All titles are hidden and all tabs deselected first, so exactly one tab is shown
                // as active afterwards.
                textView.setVisibility(INVISIBLE);
            }

            for (LinearLayout layout : mControlLayouts) {
                layout.setSelected(false);
            }

            mControlLayouts.get(index).setSelected(true);
            mTitleTextViews.get(index).setVisibility(VISIBLE);

            if (mListener != null) {
                // Called for programmatic selection as well as for clicks, and also when the tab
                // was already selected.
                mListener.onTabClick(index);
            }
        }
    }

    public int getCurrentTab() {
        return mCurrentTab;
    }
}
