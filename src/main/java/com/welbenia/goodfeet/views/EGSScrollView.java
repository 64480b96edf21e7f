/*
 * Subclasses ScrollView without adding behaviour; all three constructors pass their arguments
 * straight to ScrollView, so it acts as a plain scroll view.
 */
package com.welbenia.goodfeet.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class EGSScrollView extends ScrollView {
    public EGSScrollView(Context context) {
        super(context);
    }

    public EGSScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EGSScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
