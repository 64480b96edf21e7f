/*
 * Base for foot maps. During construction it asks the subclass for a prefix and an array of
 * fractional positions, then adds one checkable circle button per position, tagged with the prefix
 * and a running ID. It listens to every button, marks the last changed one as the current
 * selection and forwards the change to an optional callback. Callers can check buttons by name,
 * trigger the callback by name and clear all checks. Once the view has a size, layoutChildView
 * must be called to position the buttons.
 */
package com.welbenia.goodfeet.views;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.welbenia.goodfeet.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * view with foot map and the circle button
 */
public abstract class EGSMapView extends FrameLayout implements EGSCheckableCircleButton.OnCheckedChangeListener {
    private static final String TAG = EGSMapView.class.getSimpleName();

    private List<EGSCheckableCircleButton> mButtons;
    private EGSMapViewCallback mCallback;
    /**
     * Copied into each button when the button is created, so a later setPrefixID does not change
     * buttons that already exist.
     */
    private String mPrefixID = "";

    /**
     * Called from the base constructor before subclass instance fields are set, so implementations
     * should return constants such as static fields.
     */
    protected abstract PointF[] getCirclePoint();

    protected abstract String getPrefixID();

    public EGSMapView(Context context) {
        super(context);

        initView();
    }

    public EGSMapView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public EGSMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    public void setPrefixID(String prefixID) {
        mPrefixID = prefixID;
    }

    public void setCallback(EGSMapViewCallback mCallback) {
        this.mCallback = mCallback;
    }

    private void initView() {
        mButtons = new ArrayList<>();

        if (getPrefixID() != null) {
            mPrefixID = getPrefixID();
        }

        if (getCirclePoint() != null) {
            setPoint(getCirclePoint());
        }
    }

    /**
     * set the point on the foot map
     * @param position  the array of the point positions
     */
    private void setPoint(PointF[] position) {
        // IDs follow array order, starting at 0.
        int id = 0;
        for (PointF point : position) {
            EGSCheckableCircleButton button = new EGSCheckableCircleButton(getContext());
            button.setPrefixID(mPrefixID);
            button.setButtonID(id);
            id++;
            button.setPosition(point);
            button.setOnCheckedChangeListener(this);

            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            addView(button, layoutParams);
            mButtons.add(button);
        }
    }

    @Override
    public void onCheckedChanged(EGSCheckableCircleButton buttonView, boolean isChecked) {

        // The current mark is cleared on every button before buttonView is marked, so only
        // buttonView stays marked.
        for (EGSCheckableCircleButton button : mButtons) {
            button.setCurrentSelected(false);
        }

        buttonView.setCurrentSelected(true);

        if (mCallback != null) {
            Logger.d(TAG, "onCircleButtonClick: " + buttonView.getButtonID());
            mCallback.onCircleButtonClick(buttonView, isChecked);
        }
    }

    public void setCheckedPoint(List<String> painPointList) {
        Logger.d(TAG, "setCheckedPoint: " + painPointList.toString());

        // Buttons are only checked here, never unchecked, so call clearAll first to replace a
        // previous set; a name that matches no button is ignored.
        for (String pointName : painPointList) {
            for (EGSCheckableCircleButton button : mButtons) {
                if (pointName.equals(button.getButtonName())) {
                    button.setChecked(true);
                }
            }
        }
    }

    /**
     * perform the button click event by the button name
     * @param painPoint     the pain point name
     * @param isProgramPerform  passed on to the callback
     */
    public void performClick(String painPoint, boolean isProgramPerform) {
        Logger.d(TAG, "setCheckedPoint: " + painPoint);
        for (EGSCheckableCircleButton button : mButtons) {
            if (painPoint.equals(button.getButtonName())) {
                // isProgramPerform reaches the callback through its isChecked argument, and each
                // button with a matching name is reported.
                mCallback.onCircleButtonClick(button, isProgramPerform);
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (enabled) {
            setAlpha(1.0F);
        } else {
            setAlpha(0.6F);
            // Disabling dims the view to 60% opacity and drops the current mark; enabling only
            // restores full opacity.
            for (EGSCheckableCircleButton button : mButtons) {
                button.setCurrentSelected(false);
            }
        }
    }

    protected void layoutChildView() {
        Logger.d(TAG, "layoutChildView");
        for (EGSCheckableCircleButton button : mButtons) {
            LayoutParams layoutParams = (LayoutParams) button.getLayoutParams();
            // Each button is centered on its fractional point; for example, x 0.5 in a view 320
            // pixels wide with a 40-pixel button gives a left margin of 160 - 20 = 140.
            layoutParams.leftMargin = (int) (button.getPosition().x * getWidth() - button.getWidth() / 2);
            layoutParams.topMargin = (int) (button.getPosition().y * getHeight() - button.getHeight() / 2);
            button.setLayoutParams(layoutParams);
        }
    }

    public List<EGSCheckableCircleButton> getButtons() {
        return mButtons;
    }

    /**
     * clear all check status
     */
    public void clearAll() {
        for (EGSCheckableCircleButton button : mButtons) {
            button.setChecked(false);
        }
    }

    public interface EGSMapViewCallback {
        void onCircleButtonClick(EGSCheckableCircleButton buttonView, boolean isChecked);
    }
}
