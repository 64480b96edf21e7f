/*
 * Grid of EGSCheckableButton items built from a string array, whose selection is saved and
 * restored as one comma-joined string. setCheckedData stores the wanted values, and a one-time
 * global layout listener checks the matching children after the first layout. getCheckedData and
 * getListCheckedData read the checked state back from the child views present at that moment. In
 * single-choice mode each button's listener unchecks every other child after a tap.
 */
package com.welbenia.goodfeet.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.welbenia.goodfeet.R;

import java.util.ArrayList;
import java.util.List;

public class EGSChoiceGridView extends GridView {
    private static final String TAG = EGSChoiceGridView.class.getSimpleName();
    /**
     * Tokens from setCheckedData, compared with trimmed button text in the layout listener.
     */
    private String[] mCheckedData;
    private EGSCheckableButton.OnCheckedChangeListViewListener customListener;
    /**
     * Read by getView when each button is created, so it must be set before the buttons are built
     * to take effect.
     */
    private boolean multipleChoice = true;
    private int mRowHeight = 0;
    /**
     * Text size in pixels; 0 leaves the button's default size.
     */
    private int mTextSize = 0;

    public EGSChoiceGridView(Context context) {
        super(context);
        initView(null);
    }

    public EGSChoiceGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public EGSChoiceGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    private void initView(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.EGSChoiceGridView, 0, 0);

            try {
                // A value of 0 means unset, and getView then uses WRAP_CONTENT height and the default
                // text size.
                mRowHeight = (int)a.getDimension(R.styleable.EGSChoiceGridView_rowHeight, 0);
                mTextSize = (int)a.getDimension(R.styleable.EGSChoiceGridView_rowTextSize, 0);
            } finally {
                a.recycle();
            }
        }

        // The listener removes itself on its first call, so setCheckedData must come before that
        // first layout for restoration to happen.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (mCheckedData != null) {
                    for (int i = 0; i < getChildCount(); i++) {
                        View view = getChildAt(i);
                        if (view instanceof EGSCheckableButton) {
                            EGSCheckableButton childView = (EGSCheckableButton) view;
                            for (String data : mCheckedData) {
                                // Button text is trimmed but the token is not, so "Left, Right"
                                // splits into "Left" and " Right" and only "Left" is checked.
                                if (childView.getText().toString().trim().equals(data)) {
                                    childView.setChecked(true);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    public void setData(String[] data) {
        // Replacing the adapter produces fresh buttons, which start unchecked.
        setAdapter(new GridAdapter(data));
    }

    public void setData(int resourceID) {
        setAdapter(new GridAdapter(getResources().getStringArray(resourceID)));
    }

    /**
     * Handle check on each grid item
     *
     * @param listener if null, reset listener for each grid item
     */
    public void setCheckedListener(EGSCheckableButton.OnCheckedChangeListener listener) {
        // Listeners are applied only after setCheckedData has been called; otherwise this returns
        // without change. A listener set here replaces the single-choice listener on each button.
        if (mCheckedData != null) {
            for (int i = 0; i < getChildCount(); i++) {
                View view = getChildAt(i);
                if (view instanceof EGSCheckableButton) {
                    EGSCheckableButton childView = (EGSCheckableButton) view;
                    childView.setOnCheckedChangeListener(listener);
                }
            }
        }
    }

    public List<String> getListCheckedData() {
        List<String> data = new ArrayList<>();
        // Only child views that exist now are counted, which for a GridView means items currently
        // laid out.
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof EGSCheckableButton) {
                EGSCheckableButton childView = (EGSCheckableButton) view;
                if (childView.isChecked())
                    data.add(childView.getText().toString().trim());
            }
        }

        return data;
    }

    public void setCheckedData(String data) {
        // Data must not be null; an empty string gives one empty token, which matches no non-empty
        // button text.
        this.mCheckedData = data.split(",");
    }

    public String getCheckedData() {
        StringBuilder result = new StringBuilder();
        List<String> data = getListCheckedData();
        // Joins checked texts with commas and no spaces, for example "Left" and "Right" become
        // "Left,Right"; nothing checked gives "".
        for (int i = 0; i < data.size(); i++) {
            result.append(data.get(i));
            if (i != data.size() - 1)
                result.append(",");
        }

        return result.toString();
    }

    public boolean isChecked() {
        return getListCheckedData().size() != 0;
    }

    public void setMultipleChoice(boolean multipleChoice) {
        this.multipleChoice = multipleChoice;
    }

    public void setCustomListener(EGSCheckableButton.OnCheckedChangeListViewListener customListener) {
        this.customListener = customListener;
    }

    private class GridAdapter extends BaseAdapter {
        private String[] mData;

        public GridAdapter(String[] data) {
            this.mData = data;
        }

        @Override
        public int getCount() {
            return mData.length;
        }

        @Override
        public Object getItem(int position) {
            return mData[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new button is built on every call and convertView is not reused, so an item whose
            // view is rebuilt starts unchecked.
            EGSCheckableButton checkableButton = new EGSCheckableButton(getContext());
            checkableButton.setText(mData[position]);
            // The position stored as the tag is what the single-choice listener compares to find
            // the other buttons.
            checkableButton.setTag(position);

            // A set row height gives every item that fixed height; otherwise items wrap their
            // content.
            if (mRowHeight != 0)
                checkableButton.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, mRowHeight));
            else
                checkableButton.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            if (mTextSize != 0)
                checkableButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);

            if (customListener != null)
                checkableButton.setOnCheckedChangedListViewListener(customListener);

            // Only the other buttons are unchecked; the tapped one has already toggled itself, so
            // tapping the checked choice leaves nothing checked.
            if (!multipleChoice) {
                // Single choice: uncheck every other button
                checkableButton.setOnCheckedChangeListener(new EGSCheckableButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(boolean isChecked) {
                        for (int i = 0; i < getChildCount(); i++) {
                            View view = getChildAt(i);
                            if (view instanceof EGSCheckableButton) {
                                EGSCheckableButton childView = (EGSCheckableButton) view;
                                // The tag is always an Integer set in getView, so the cast unboxes
                                // it for comparison with this button's position.
                                if ((int) childView.getTag() != position) {
                                    childView.setChecked(false);
                                }
                            }
                        }
                    }
                });
            }

            return checkableButton;
        }
    }
}
