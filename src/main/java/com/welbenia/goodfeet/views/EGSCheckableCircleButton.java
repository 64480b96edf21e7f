/*
 * Circular toggle button for a map view, identified by a prefix plus a number and carrying a
 * position that the map supplies. A tap on an unchecked button always checks it; a tap on a
 * checked button unchecks it only while it is marked as the current selection. The listener is
 * notified on every tap, even when the state did not change, and setChecked from code notifies no
 * one.
 */
package com.welbenia.goodfeet.views;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.welbenia.goodfeet.R;

public class EGSCheckableCircleButton extends AppCompatButton implements View.OnClickListener {

    /**
     * Stored and returned as the same object, so changes made through getPosition show up in the
     * button.
     */
    private PointF mPosition;
    private int mButtonID;
    private String mPrefixID;
    private OnCheckedChangeListener mOnCheckedChangeListener;
    private boolean isChecked = false;
    /**
     * Set from outside; it decides whether a tap may uncheck a checked button.
     */
    private boolean isCurrentSelected = false;

    public interface OnCheckedChangeListener {
        void onCheckedChanged(EGSCheckableCircleButton view, boolean isChecked);
    }

    public EGSCheckableCircleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public EGSCheckableCircleButton(Context context) {
        this(context, null);
    }

    public EGSCheckableCircleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initView() {
        setOnClickListener(this);
        setBackgroundResource(R.drawable.ic_circle_normal);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.mOnCheckedChangeListener = listener;
    }

    @Override
    public void onClick(View view) {
        // Cases: unchecked becomes checked; checked and current selected becomes unchecked;
        // checked but not current stays checked.
        if(isCurrentSelected || !isChecked)
            setChecked(!isChecked);
        if (mOnCheckedChangeListener != null) {
            // Called with the button itself so one listener can serve many buttons and tell them
            // apart.
            mOnCheckedChangeListener.onCheckedChanged(this, isChecked);
        }
    }

    public void setCurrentSelected(boolean isCurrentSelected) {
        this.isCurrentSelected = isCurrentSelected;
    }

    public boolean isCurrentSelected() {
        return isCurrentSelected;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
        if (isChecked) {
            setBackgroundResource(R.drawable.ic_circle_selected);
        } else {
            setBackgroundResource(R.drawable.ic_circle_normal);
        }
    }

    public void setPrefixID(String prefixID) {
        this.mPrefixID = prefixID;
    }

    public PointF getPosition() {
        return mPosition;
    }

    public void setPosition(PointF position) {
        this.mPosition = position;
    }

    public String getButtonName() {
        // String concatenation turns an unset prefix into the text "null", so prefix B with number
        // 3 gives "B3" but no prefix gives "null3".
        return mPrefixID + mButtonID;
    }

    public int getButtonID() {
        return mButtonID;
    }

    public void setButtonID(int buttonID) {
        this.mButtonID = buttonID;
    }
}
