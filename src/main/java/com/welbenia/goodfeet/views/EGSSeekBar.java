/*
 * Draws a seek bar with a start icon and an end icon at the two ends of its track, and a custom
 * thumb. initView decodes the icons and installs the thumb. onLayout records the view size that
 * onDraw uses to place the icons. setEnabled only stores a flag, and onTouch reads it to swallow
 * touches while the bar is marked disabled.
 */
package com.welbenia.goodfeet.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.welbenia.goodfeet.R;

public class EGSSeekBar extends AppCompatSeekBar implements View.OnTouchListener {
    private Bitmap mStartBitmap;
    private Bitmap mEndBitmap;

    private Paint mPaint;
    private Paint mFillPaint;
    private Rect mFillRect;
    /**
     * Read by onTouch; it starts true, so touches pass through until setEnabled(false) is called.
     */
    private boolean mEnable = true;

    private int mWidth;
    private int mHeight;

    private static final int DISABLE_COLOR = 0x99FFFFFF;

    public EGSSeekBar(Context context) {
        super(context);
        initView();
    }

    public EGSSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public EGSSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        mStartBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_seekbar_start);
        mEndBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_seekbar_end);
        setThumb(ContextCompat.getDrawable(getContext(), R.drawable.ic_seekbar_thumb));

        mPaint = new Paint();
        mFillRect = new Rect();

        mFillPaint = new Paint();
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setColor(DISABLE_COLOR);
        setOnTouchListener(this);
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.mEnable = enabled;
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Cached for onDraw, which needs the height for vertical centring and the width to place
        // the end icon.
        mWidth = right - left;
        mHeight = bottom - top;
        mFillRect.right = mWidth;
        mFillRect.bottom = mHeight;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Each icon is centred on a padding edge, half its width to either side; the vertical
        // offset uses the bitmap width, e.g. height 60 and width 20 give round(40 / 2.0) = 20.
        canvas.drawBitmap(mStartBitmap, getPaddingLeft() - mStartBitmap.getWidth() / 2,  (float)Math.round((mHeight - mStartBitmap.getWidth()) / 2.0f), mPaint);
        canvas.drawBitmap(mEndBitmap, mWidth - getPaddingRight() - mEndBitmap.getWidth() / 2,  (float)Math.round((mHeight - mEndBitmap.getWidth()) / 2.0f), mPaint);

        // Called after the icons are drawn so the track and thumb are painted over them.
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes the event, so the seek bar never sees the touch and its progress
        // cannot change while mEnable is false.
        return !mEnable;
    }
}
