/*
 * STAND-IN, not the real library: stands in for the third-party page indicator
 * com.viewpagerindicator.CirclePageIndicator, whose published form does not work with the
 * androidx ViewPager. It draws one circle per page of the androidx ViewPager given to
 * setViewPager, fills the current one, and redraws on page changes.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private static final float RADIUS_DP = 5f;
    private static final float GAP_DP = 10f;

    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private final float mGap;

    private ViewPager mViewPager;
    private int mCurrentPage;

    /**
     * No attributes are read from attrs, so radius, colours and stroke stay fixed, whereas the
     * library's indicator takes them from its XML attributes.
     */
    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mRadius = RADIUS_DP * density;
        mGap = GAP_DP * density;

        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setColor(Color.DKGRAY);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(density);
        mStrokePaint.setColor(Color.DKGRAY);
    }

    /**
     * Follows the pager's page changes from now on; an earlier pager is let go.
     */
    public void setViewPager(ViewPager viewPager) {
        if (mViewPager == viewPager) {
            return;
        }
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        // There is no adapter check here, so a pager without an adapter just draws no circles,
        // whereas the library's setViewPager throws IllegalStateException.
        mViewPager = viewPager;
        mCurrentPage = viewPager != null ? viewPager.getCurrentItem() : 0;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(this);
        }
        requestLayout();
        invalidate();
    }

    private int getPageCount() {
        if (mViewPager == null) {
            return 0;
        }
        PagerAdapter adapter = mViewPager.getAdapter();
        return adapter != null ? adapter.getCount() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        int wantedWidth = (int) Math.ceil(getPaddingLeft() + getPaddingRight()
                + count * 2 * mRadius + Math.max(0, count - 1) * mGap + 2);
        int wantedHeight = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * mRadius + 2);
        setMeasuredDimension(resolveSize(wantedWidth, widthMeasureSpec),
                resolveSize(wantedHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        // The row of circles is centred in the view.
        float rowWidth = count * 2 * mRadius + (count - 1) * mGap;
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float x = getPaddingLeft() + (contentWidth - rowWidth) / 2f + mRadius;
        float y = getPaddingTop() + contentHeight / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(x, y, mRadius, i == mCurrentPage ? mFillPaint : mStrokePaint);
            x += 2 * mRadius + mGap;
        }
    }

    /**
     * This is empty here, so the filled circle moves only on onPageSelected, whereas the library's
     * indicator slides it while the page scrolls.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
