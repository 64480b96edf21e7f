/*
 * Toggle button that flips its checked state on each tap, swaps its background between the on and
 * off grid drawables, and then notifies up to two listeners. The list-view listener also receives
 * the button's text, which lets a grid report which choice changed. setChecked alone only changes
 * state and background, so checking from code notifies no one.
 */
package com.welbenia.goodfeet.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.welbenia.goodfeet.R;
import com.welbenia.goodfeet.util.FontUtil;
import com.welbenia.goodfeet.util.Utils;

public class EGSCheckableButton extends AppCompatButton implements View.OnClickListener {
    private static final int PADDING = 5;

    /**
     * Receives the state together with the button's text; EGSChoiceGridView sets it from its
     * custom listener.
     */
    private OnCheckedChangeListViewListener mOnCheckedChangedListViewListener;
    private boolean isChecked = false;
    private boolean hasListView = false;
    /**
     * Receives only the new state; EGSChoiceGridView uses this slot for its single-choice
     * behaviour, so setting it elsewhere replaces that.
     */
    private OnCheckedChangeListener mOnCheckedChangeListener;

    public interface OnCheckedChangeListener {
        void onCheckedChanged(boolean isChecked);
    }

    public interface OnCheckedChangeListViewListener {
        void onCheckedChanged(boolean isChecked, String text);
    }

    public EGSCheckableButton(Context context) {
        super(context);
        initView();
    }

    public EGSCheckableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public EGSCheckableButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public EGSCheckableButton(Context context, AttributeSet attrs, boolean hasListView) {
        super(context, attrs);
        this.hasListView = hasListView;
        initView();
    }

    private void initView() {
        setOnClickListener(this);
        setTextColor(getResources().getColor(R.color.text_white));
        setBackgroundResource(R.drawable.bg_checkable_grid_off);
        // Medium Roboto font looked up by the name held in a string resource.
        setTypeface(FontUtil.getFont(getContext(), getResources().getString(R.string.font_roboto_medium)));

        int padding = (int) Utils.convertDpToPixel(PADDING, getContext());
        // Padding of 5 dp is converted to pixels and applied to left, right and bottom, with no
        // top padding.
        setPadding(padding, 0, padding, padding);

        setGravity(Gravity.CENTER);
        setAllCaps(false);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.mOnCheckedChangeListener = listener;
    }
    public void setOnCheckedChangedListViewListener(OnCheckedChangeListViewListener mOnCheckedChangedListViewListener) {
        this.mOnCheckedChangedListViewListener = mOnCheckedChangedListViewListener;
    }

    @Override
    public void onClick(View view) {
        // The state flips before either listener runs, so both see the new value; the list-view
        // listener is called before the plain one.
        setChecked(!isChecked);
        if (mOnCheckedChangedListViewListener != null) {
            mOnCheckedChangedListViewListener.onCheckedChanged(isChecked, getText().toString());
        }

        if (mOnCheckedChangeListener != null) {
            mOnCheckedChangeListener.onCheckedChanged(isChecked);
        }
    }

    public boolean isChecked() {
        return isChecked;
    }

    /**
     * No listener is called here, which lets grids restore or clear selections without triggering
     * callbacks.
     */
    public void setChecked(boolean checked) {
        isChecked = checked;
        if (isChecked) {
            setBackgroundResource(R.drawable.bg_checkable_grid_on);
        } else {
            setBackgroundResource(R.drawable.bg_checkable_grid_off);
        }
    }
}
