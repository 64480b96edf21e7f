/*
 * Shows recorded pain points on a left and a right foot map and, when a point is tapped, the
 * details of the matching pain record. setPainData(List) indexes the records by point name and
 * checks the matching buttons on both maps. Each button's click listener then looks its name up in
 * that index and fills in the concern, pain-level and duration texts. The index is the only state
 * shared between these two steps.
 */
package com.welbenia.goodfeet.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welbenia.goodfeet.R;
import com.welbenia.goodfeet.models.Pain;
import com.welbenia.goodfeet.util.Logger;
import com.welbenia.goodfeet.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * the foot view with the possible concerns
 */
public class EGSFootPainInfoView extends ScrollView {
    private static final String TAG = EGSFootPainInfoView.class.getSimpleName();

    private EGSLeftFootView mLeftFootView;
    private EGSRightFootView mRightFootView;
    /**
     * Keyed by pain point name; when names repeat, the last record in the list wins.
     */
    private HashMap<String, Pain> mPainHashMap;

    private TextView mConcernTextView;
    private TextView mPainLevelTextView;
    private TextView mHowLongTextView;

    public EGSFootPainInfoView(Context context) {
        super(context);

        initView();
    }

    public EGSFootPainInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public EGSFootPainInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    public void setPainData(List<Pain> painList) {
        // Clearing first is required because setCheckedPoint only checks buttons and never
        // unchecks them.
        mLeftFootView.clearAll();
        mRightFootView.clearAll();

        mPainHashMap.clear();
        // The list must not be null; an empty list leaves both maps cleared and the index empty.
        for (Pain pain : painList) {
            mPainHashMap.put(pain.getPointName(), pain);
        }

        // Both maps get the full key set, and each checks only those of its own buttons whose
        // names match.
        mLeftFootView.setCheckedPoint(new ArrayList<>(mPainHashMap.keySet()));
        mRightFootView.setCheckedPoint(new ArrayList<>(mPainHashMap.keySet()));
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_foot_pain_info, this, true);

        mLeftFootView = findViewById(R.id.view_left_foot);
        mRightFootView = findViewById(R.id.view_right_foot);
        mConcernTextView = findViewById(R.id.txt_possible_concern);
        mPainLevelTextView = findViewById(R.id.txt_pain_level);
        mHowLongTextView = findViewById(R.id.txt_how_long);

        mPainHashMap = new HashMap<>();

        // The buttons already exist once the foot views are constructed, because the base map view
        // creates them in its constructor. Setting a click listener here replaces any earlier one.
        List<EGSCheckableCircleButton> buttons = mLeftFootView.getButtons();
        if (buttons != null) {
            for (final EGSCheckableCircleButton button : buttons) {
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setPainData(button.getButtonName());
                    }
                });
            }
        }

        buttons = mRightFootView.getButtons();
        if (buttons != null) {
            for (final EGSCheckableCircleButton button : buttons) {
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setPainData(button.getButtonName());
                    }
                });
            }
        }

    }

    private void setPainData(String name) {
        Logger.d(TAG, "setPainData: " + name);
        // A name with no record leaves the texts and their visibility as they were.
        final Pain pain = mPainHashMap.get(name);
        if (pain != null) {
            mConcernTextView.setVisibility(VISIBLE);
            mPainLevelTextView.setVisibility(VISIBLE);
            mHowLongTextView.setVisibility(VISIBLE);

            // Each string resource is a format pattern filled with one value, and the duration
            // code is turned into text by Utils.convertHowLongToString.
            mConcernTextView.setText(String.format(getResources().getString(R.string.possible_concerns), pain.getPossibleConcern()));
            mPainLevelTextView.setText(String.format(getResources().getString(R.string.indicate_pain), pain.getPainLevel()));
            mHowLongTextView.setText(String.format(getResources().getString(R.string.how_long), Utils.convertHowLongToString(getContext(), pain.getHowLong())));
        }
    }
}
