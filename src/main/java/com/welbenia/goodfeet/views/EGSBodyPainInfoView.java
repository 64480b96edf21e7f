/*
 * Shows a body diagram whose point buttons, when tapped, fill three text lines with the stored
 * pain details for that point. setPainData(List) rebuilds a map keyed by point name and hands
 * those names to the body view. The click listeners attached in initView look up that same map
 * through the private setPainData(String). A tap finds details only if the list has been loaded
 * first and one of its point names equals the tapped button's name.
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

public class EGSBodyPainInfoView extends ScrollView {
    private static final String TAG = EGSBodyPainInfoView.class.getSimpleName();
    private TextView mConcernTextView, mPainLevelTextView, mHowLongTextView;
    /**
     * Filled only by setPainData(List), keyed by Pain.getPointName(), and read by each button tap.
     */
    private HashMap<String, Pain> mPainHashMap;
    private EGSBodyView mBodyView;

    public EGSBodyPainInfoView(Context context) {
        super(context);
        initView();
    }

    public EGSBodyPainInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public EGSBodyPainInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public void setPainData(List<Pain> data) {
        // Both the body view and the map are cleared first, so points from an earlier list do not
        // carry over into the new one.
        mBodyView.clearAll();
        mPainHashMap.clear();
        for(Pain pain : data) {
            // If two Pain entries share a point name, the later one in the list replaces the
            // earlier, so the body view receives each name once.
            mPainHashMap.put(pain.getPointName(), pain);
        }

        mBodyView.setCheckedPoint(new ArrayList<String>(mPainHashMap.keySet()));
    }

    private void initView() {
        LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.layout_body_pain_info, this, true);

        mBodyView = findViewById(R.id.view_body);
        mConcernTextView = findViewById(R.id.txt_possible_concern);
        mPainLevelTextView = findViewById(R.id.txt_pain_level);
        mHowLongTextView = findViewById(R.id.txt_how_long);

        mPainHashMap = new HashMap<>();

        // The null check lets construction finish when the body view reports no buttons, in which
        // case no tap shows details.
        List<EGSCheckableCircleButton> list = mBodyView.getButtons();
        if (list != null) {
            for (final EGSCheckableCircleButton button : list) {
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The looked-up name is the button's prefix followed by its number, so a
                        // point name in the data must use the same form to be found.
                        setPainData(button.getButtonName());
                    }
                });
            }
        }
    }

    private void setPainData(String name) {
        Logger.d(TAG, "setPainData: " + name);
        Pain pain = mPainHashMap.get(name);
        // When the tapped point has no entry, the text views keep whatever they showed before,
        // including text from a previously tapped point.
        if (pain != null) {
            mConcernTextView.setVisibility(VISIBLE);
            mPainLevelTextView.setVisibility(VISIBLE);
            mHowLongTextView.setVisibility(VISIBLE);

            mConcernTextView.setText(String.format(getResources().getString(R.string.possible_concerns), pain.getPossibleConcern()));
            mPainLevelTextView.setText(String.format(getResources().getString(R.string.indicate_pain), pain.getPainLevel()));
            // The stored duration value is turned into display text by Utils before it is put into
            // the format string.
            mHowLongTextView.setText(String.format(getResources().getString(R.string.how_long), Utils.convertHowLongToString(getContext(), pain.getHowLong())));
        }
    }
}
