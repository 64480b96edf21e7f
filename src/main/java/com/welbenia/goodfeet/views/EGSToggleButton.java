/*
 * Toggle button that shows only its selector background: initView sets the background and clears
 * the on and off labels so that no text is drawn.
 */
package com.welbenia.goodfeet.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.welbenia.goodfeet.R;

public class EGSToggleButton extends ToggleButton {

    public EGSToggleButton(Context context) {
        super(context);
        initView();
    }

    public EGSToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public EGSToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        setBackgroundResource(R.drawable.toggle_selector);
        setTextOff("");
        setTextOn("");
    }
}
