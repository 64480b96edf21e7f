/*
 * Supplies the body-specific parts to EGSMapView: the body background image, thirteen fixed button
 * positions and the prefix used in button names. It registers itself as a global layout listener
 * at construction, calls layoutChildView on the first layout pass and then unregisters, so that
 * call happens once per registration.
 */
package com.welbenia.goodfeet.views;

import android.content.Context;
import android.graphics.PointF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import com.welbenia.goodfeet.R;

public class EGSBodyView extends EGSMapView implements EGSCheckableCircleButton.OnCheckedChangeListener, ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Joined with a button's number by EGSCheckableCircleButton.getButtonName, giving names that
     * begin with B.
     */
    private static final String PREFIX_ID = "B";
    
    // Relative (x, y) positions of the circle buttons on the body image
    private static final PointF[] circlePosition = new PointF[] {
            new PointF(0.24848f, 0.2042f),
            new PointF(0.5f, 0.1335f),
            new PointF(0.72727f, 0.2042f),

            new PointF(0.66666f, 0.46858f),
            new PointF(0.66666f, 0.70680f),
            new PointF(0.63030f, 0.87696f),
            new PointF(0.61818f, 0.95026f),
            new PointF(0.37576f, 0.95026f),
            new PointF(0.36363f, 0.87696f),
            new PointF(0.32121f, 0.70680f),
            new PointF(0.31515f, 0.46858f),
            new PointF(0.50000f, 0.39790f),

            new PointF(0.5f, 0.30366f),
    };

    public EGSBodyView(Context context) {
        super(context);
        initView();
    }

    public EGSBodyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public EGSBodyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        setBackgroundResource(R.drawable.img_body);
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    protected PointF[] getCirclePoint() {
        // Returns the shared static array itself, so a caller that changes an element changes it
        // for every instance.
        return circlePosition;
    }

    @Deprecated
    @Override
    public void onGlobalLayout() {
        // Running here, after a layout pass, means the view already has its measured size when the
        // children are placed.
        layoutChildView();
        // removeOnGlobalLayoutListener exists only from API 16, one level above
        // ICE_CREAM_SANDWICH_MR1, so older devices use the earlier name. Removing the listener
        // means later size changes do not trigger layoutChildView again.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            getViewTreeObserver().removeOnGlobalLayoutListener(this);
        else
            getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }

    @Override
    protected String getPrefixID() {
        return PREFIX_ID;
    }
}
