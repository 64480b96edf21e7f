/*
 * A seek bar framed by happy and sad icons and by min and max labels, with a floating icon and
 * text that follow the thumb and show the current value. An optional string array maps each
 * progress value to a label, which is used for the min, max and floating texts. The edge views are
 * placed once after the first layout. Every progress change, whether from the user or from
 * setProgress, repositions the floating views.
 */
package com.welbenia.goodfeet.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welbenia.goodfeet.R;

/**
 * the customize seekbar with the progress hint
 */
public class EGSIndicatorSeekBar extends LinearLayout implements SeekBar.OnSeekBarChangeListener, ViewTreeObserver.OnGlobalLayoutListener {
    private EGSSeekBar mSeekBar;
    private TextView mMinTextView;
    private TextView mMaxTextView;
    private EGSTextView mControlTextView;
    private ImageView mHappyImageView;
    private ImageView mSadImageView;
    private ImageView mControlImageView;

    /**
     * Indexed by progress value, so element 0 labels the minimum and the last element labels the
     * maximum.
     */
    private String[] mValueArray;

    public EGSIndicatorSeekBar(Context context) {
        super(context);

        initView();
    }

    public EGSIndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public EGSIndicatorSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_pain_seekbar, this, true);

        mSeekBar = findViewById(R.id.seekbar);
        mSeekBar.setOnSeekBarChangeListener(this);
        mMinTextView = findViewById(R.id.txt_min);
        mMaxTextView = findViewById(R.id.txt_max);
        mControlTextView = findViewById(R.id.txt_control);
        mHappyImageView = findViewById(R.id.img_happy);
        mSadImageView = findViewById(R.id.img_sad);
        mControlImageView = findViewById(R.id.img_control);

        getViewTreeObserver().addOnGlobalLayoutListener(this);

        // Default min label, which stays when no non-empty value array is given.
        mMinTextView.setText(String.valueOf(0));
    }

    /**
     * Call this before setMax, because setMax reads the array to choose the max label; a null or
     * empty array leaves the min label unchanged.
     */
    public void setValueArray(String[] valueArray) {
        mValueArray = valueArray;

        if (mValueArray != null && mValueArray.length > 0) {
            mMinTextView.setText(mValueArray[0]);
        }
    }

    public void setMax(int max) {
        mSeekBar.setMax(max);
        // With two or more labels the last one is shown; otherwise the numeric max is shown, so
        // setMax(10) with no array shows "10".
        if (mValueArray != null && mValueArray.length > 1) {
            mMaxTextView.setText(mValueArray[mValueArray.length - 1]);
        } else {
            mMaxTextView.setText(String.valueOf(max));
        }
    }

    public void setProgress(int progress) {
        mSeekBar.setProgress(progress);
        // Called directly as well, so the floating views are placed even when no progress callback
        // follows.
        updateIndicatorView();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the inner seek bar is toggled; the labels and icons look the same either way.
        mSeekBar.setEnabled(enabled);
    }

    public int getProgress() {
        return mSeekBar.getProgress();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        updateIndicatorView();
    }

    private void updateIndicatorView() {
        int progress = mSeekBar.getProgress();
        // The floating views are hidden before layout, while the width is 0, and at both ends of
        // the range.
        if (mSeekBar.getWidth() == 0 || progress == 0 || progress == mSeekBar.getMax()) {
            mControlTextView.setVisibility(View.INVISIBLE);
            mControlImageView.setVisibility(View.INVISIBLE);
        } else {
            int distance = (mSeekBar.getWidth() - mSeekBar.getPaddingLeft() - mSeekBar.getPaddingRight());
            // Example: a track 260 wide between the paddings, max 10 and progress 4 give a margin
            // of 104; integer division truncates any remainder.
            int margin = distance * progress / mSeekBar.getMax();

            mControlTextView.setVisibility(View.VISIBLE);
            mControlImageView.setVisibility(View.VISIBLE);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mControlImageView.getLayoutParams();
            // Both floating views are centered on the thumb by subtracting half their own width
            // from its position.
            params.leftMargin = mSeekBar.getPaddingLeft() + margin - mControlImageView.getWidth() / 2;
            mControlImageView.setLayoutParams(params);

            // Falls back to the number when there is no array or when the array is too short for
            // this progress value.
            String progressStr = (mValueArray != null && mValueArray.length > progress ? mValueArray[progress] : String.valueOf(progress));
            mControlTextView.setText(progressStr);
            params = (FrameLayout.LayoutParams) mControlTextView.getLayoutParams();
            params.leftMargin = margin + mSeekBar.getPaddingLeft() - mControlTextView.getTextViewWidth() / 2;
            mControlTextView.setLayoutParams(params);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onGlobalLayout() {
        // Removes itself so the edge placement runs only once; the removal method was renamed at
        // API 16.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
            getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mHappyImageView.getLayoutParams();
        // Each edge view is centered on its end of the track, half its width past the left or
        // right padding edge.
        params.leftMargin = mSeekBar.getPaddingLeft() - mHappyImageView.getWidth() / 2;
        mHappyImageView.setLayoutParams(params);

        params = (FrameLayout.LayoutParams) mSadImageView.getLayoutParams();
        params.rightMargin = mSeekBar.getPaddingRight() - mSadImageView.getWidth() / 2;
        mSadImageView.setLayoutParams(params);

        params = (FrameLayout.LayoutParams) mMinTextView.getLayoutParams();
        params.leftMargin = mSeekBar.getPaddingLeft() - mMinTextView.getWidth() / 2;
        mMinTextView.setLayoutParams(params);

        params = (FrameLayout.LayoutParams) mMaxTextView.getLayoutParams();
        params.rightMargin = mSeekBar.getPaddingRight() - mMaxTextView.getWidth() / 2;
        mMaxTextView.setLayoutParams(params);

        updateIndicatorView();
    }
}
