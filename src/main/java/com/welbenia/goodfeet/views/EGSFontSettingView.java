/*
 * A three-step font-size picker: a seek bar from 0 to 100 whose every change is snapped to 0, 50
 * or 100 and reported to an OnFontChangeListener as small, medium or large. A floating indicator
 * follows the thumb, but only at the middle stop. The min and max labels are centered over the
 * ends of the track once, after the first layout pass, when view widths are known.
 * setCurrentSetting moves the bar to a given size code.
 */
package com.welbenia.goodfeet.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welbenia.goodfeet.R;

/**
 * the settings view include SeekBar and text view to let the user to change the app base font size
 */
public class EGSFontSettingView extends LinearLayout implements SeekBar.OnSeekBarChangeListener, ViewTreeObserver.OnGlobalLayoutListener {
    private EGSSeekBar mSeekBar;
    private TextView mMinTextView;
    private TextView mMaxTextView;
    private TextView mControlTextView;
    private OnFontChangeListener mOnFontChangeListener;

    public EGSFontSettingView(Context context) {
        super(context);

        initView();
    }

    public EGSFontSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public EGSFontSettingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_font_setting_seekbar, this, true);

        mSeekBar = findViewById(R.id.seekbar);
        // The snap thresholds in onProgressChanged and the 50 and 100 stops depend on this
        // maximum.
        mSeekBar.setMax(100);
        mSeekBar.setOnSeekBarChangeListener(this);
        mMinTextView = findViewById(R.id.txt_min);
        mMaxTextView = findViewById(R.id.txt_max);
        mControlTextView = findViewById(R.id.txt_control);

        mMinTextView.setIncludeFontPadding(false);
        mMaxTextView.setIncludeFontPadding(false);
        mControlTextView.setIncludeFontPadding(false);

        // Widths are zero before layout, so label placement waits for onGlobalLayout.
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void setOnFontChangeListener(OnFontChangeListener onFontChangeListener) {
        mOnFontChangeListener = onFontChangeListener;
    }

    /**
     * Any value other than small or medium, including an unknown one, selects the large stop; a
     * changed progress also reaches onProgressChanged, so the listener hears of it.
     */
    public void setCurrentSetting(int type) {
        if (type == EGSFont.SIZE_SMALL) {
            mSeekBar.setProgress(0);
        } else if (type == EGSFont.SIZE_MEDIUM) {
            mSeekBar.setProgress(50);
        } else {
            mSeekBar.setProgress(100);
        }
        updateIndicatorView();
    }

    private void updateIndicatorView() {
        int progress = mSeekBar.getProgress();
        // The indicator is hidden before layout, while the width is 0, and at both ends of the
        // range.
        if (mSeekBar.getWidth() == 0 || progress == 0 || progress == mSeekBar.getMax()) {
            mControlTextView.setVisibility(View.INVISIBLE);
        } else {
            mControlTextView.setVisibility(View.VISIBLE);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mControlTextView.getLayoutParams();
            // This is the thumb offset along the track between the paddings; with width 300,
            // paddings of 20 and progress 50 it is 50*260/100 = 130. The view's left edge is then
            // 150 minus half its width, which centers it on the thumb.
            int p = progress * (mSeekBar.getWidth() - mSeekBar.getPaddingLeft() - mSeekBar.getPaddingRight()) / mSeekBar.getMax();
            params.leftMargin = p + mSeekBar.getPaddingLeft() - mControlTextView.getWidth() / 2;
            mControlTextView.setLayoutParams(params);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int type;
        // Below 25 snaps to 0, 25 to 74 snaps to 50, and 75 or more snaps to 100; for example, 30
        // snaps to 50 and reports medium.
        if (progress < 25) {
            progress = 0;
            type = EGSFont.SIZE_SMALL;
        } else if (progress >= 25 && progress < 75) {
            progress = 50;
            type = EGSFont.SIZE_MEDIUM;
        } else {
            progress = 100;
            type = EGSFont.SIZE_LARGE;
        }
        // When the snapped value differs, this re-enters the method with that value, which maps to
        // the same type, so the listener can receive the same type twice for one move.
        mSeekBar.setProgress(progress);

        if (mOnFontChangeListener != null) {
            mOnFontChangeListener.onChange(type);
        }
        updateIndicatorView();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onGlobalLayout() {
        // The listener removes itself so the label placement runs only once;
        // removeOnGlobalLayoutListener exists from API 16, and the older method covers earlier
        // versions.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
            getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mMinTextView.getLayoutParams();
        // Each label is centered over its end of the track by offsetting it half its width from
        // the padding edge.
        params.leftMargin = mSeekBar.getPaddingLeft() - mMinTextView.getWidth() / 2;
        mMinTextView.setLayoutParams(params);

        params = (FrameLayout.LayoutParams) mMaxTextView.getLayoutParams();
        params.rightMargin = mSeekBar.getPaddingRight() - mMaxTextView.getWidth() / 2;
        mMaxTextView.setLayoutParams(params);

        updateIndicatorView();
    }

    public interface OnFontChangeListener {
        void onChange(int type);
    }

    /**
     * Size codes shared by setCurrentSetting and onChange.
     */
    public interface EGSFont {
        int SIZE_SMALL = 0;
        int SIZE_MEDIUM = 1;
        int SIZE_LARGE = 2;
    }
}
