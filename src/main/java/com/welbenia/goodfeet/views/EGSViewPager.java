package com.welbenia.goodfeet.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping can be turned off, so pages then change only through setCurrentItem.
 */
public class EGSViewPager extends ViewPager {
    private boolean mPagingEnabled = true;

    public EGSViewPager(Context context) {
        super(context);
    }

    public EGSViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * When false, touches are neither intercepted nor handled here, so children still get them.
     */
    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mPagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return mPagingEnabled && super.onInterceptTouchEvent(event);
    }
}
