/*
 * A left-foot map that paints its foot image and gives the base map view nine button positions and
 * the "L" prefix. It lays the buttons out once, on its first global layout pass.
 */
package com.welbenia.goodfeet.views;

import android.content.Context;
import android.graphics.PointF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import com.welbenia.goodfeet.R;

/**
 * the left foot view
 */
public class EGSLeftFootView extends EGSMapView implements EGSCheckableCircleButton.OnCheckedChangeListener, ViewTreeObserver.OnGlobalLayoutListener {
    private static final String PREFIX_ID = "L";
    /**
     * Each point is a fraction of the view's width (x) and height (y) at which a button is
     * centered, and array order sets button IDs 0 to 8. The array is static, so it can be used
     * while the base constructor runs, before this class's instance initialization.
     */
    private static final PointF[] circlePosition = {
            new PointF(0.825F, 0.08657F),
            new PointF(0.3125F, 0.18657F),
            new PointF(0.46875F, 0.30149F),
            new PointF(0.875F, 0.31642F),
            new PointF(0.125F, 0.46567F),
            new PointF(0.5F, 0.53134F),
            new PointF(0.21875F, 0.71642F),
            new PointF(0.5625F, 0.72239F),
            new PointF(0.71875F, 0.94925F)
    };

    public EGSLeftFootView(Context context) {
        super(context);

        initView();
    }

    public EGSLeftFootView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public EGSLeftFootView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    private void initView() {
        setBackgroundResource(R.drawable.img_foot_left);
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    protected PointF[] getCirclePoint() {
        return circlePosition;
    }

    @Override
    @Deprecated
    public void onGlobalLayout() {
        // Runs after the first layout, when the width and height are known, and then unregisters;
        // the margins it sets stay in the buttons' layout params.
        layoutChildView();

        //remove listener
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
