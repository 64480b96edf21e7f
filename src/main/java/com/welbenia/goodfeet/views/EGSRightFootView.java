/*
 * Shows the right-foot image as the view background and supplies the base map view with nine
 * circle positions and the prefix "R". The constructors all go through initView, which sets the
 * background and registers a one-shot layout listener. After the first layout pass, onGlobalLayout
 * calls layoutChildView and then unregisters itself, so the children are laid out only once, when
 * the view's size is known.
 */
package com.welbenia.goodfeet.views;

import android.content.Context;
import android.graphics.PointF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import com.welbenia.goodfeet.R;

public class EGSRightFootView extends EGSMapView implements EGSCheckableCircleButton.OnCheckedChangeListener, ViewTreeObserver.OnGlobalLayoutListener {
    private static final String PREFIX_ID = "R";
    /**
     * Nine points, each coordinate between 0 and 1; the base class reads them through
     * getCirclePoint.
     */
    private static final PointF[] circlePosition = new PointF[] {
        new PointF(0.175f, 0.08657f),
        new PointF(0.6875f, 0.18657f),
        new PointF(0.53125f, 0.30149f),
        new PointF(0.125f, 0.31642f),
        new PointF(0.875f, 0.46567f),
        new PointF(0.5f, 0.53134f),
        new PointF(0.78125f, 0.71642f),
        new PointF(0.4375f, 0.72239f),
        new PointF(0.28125f, 0.94925f),
    };

    public EGSRightFootView(Context context) {
        super(context);
        initView();
    }

    public EGSRightFootView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public EGSRightFootView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        setBackgroundResource(R.drawable.img_foot_right);
        // Registered here because the view has no size during construction; onGlobalLayout removes
        // it again after the first pass.
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    protected PointF[] getCirclePoint() {
        return circlePosition;
    }

    @Override @Deprecated
    public void onGlobalLayout() {
        layoutChildView();
        // ICE_CREAM_SANDWICH_MR1 is API 15, so API 16 and above take the newer removal method and
        // older devices use the older-named one.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
            getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }

    @Override
    protected String getPrefixID() {
        return PREFIX_ID;
    }
}
