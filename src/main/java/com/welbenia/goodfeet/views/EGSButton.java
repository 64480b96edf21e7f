/*
 * Button that applies a font named by the fontName attribute of the EGSView styleable. Only the
 * constructors that receive XML attributes can set a font; a button built from code alone keeps
 * the theme's typeface.
 */
package com.welbenia.goodfeet.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.welbenia.goodfeet.R;
import com.welbenia.goodfeet.util.FontUtil;
import com.welbenia.goodfeet.util.Utils;

public class EGSButton extends AppCompatButton {
    public EGSButton(Context context) {
        super(context);
        initView(null);
    }

    public EGSButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public EGSButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    private void initView(AttributeSet attrs) {
        if (attrs != null) {
            // The TypedArray is recycled in the finally block so it is released even if font
            // loading throws.
            TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.EGSView, 0, 0);

            try {
                String fontName = a.getString(R.styleable.EGSView_fontName);
                if (Utils.isNotNullOrEmptyString(fontName)) {
                    Typeface font = FontUtil.getFont(getContext(), fontName);
                    // A null from FontUtil, such as for a name it cannot resolve, leaves the
                    // current typeface unchanged.
                    if (font != null)
                        setTypeface(font);
                }
            } finally {
                a.recycle();
            }
        }
    }
}
