/*
 * Text view that can take a pixel font size and a named font from XML attributes and, when
 * autoResize is set, can scale that size to the app's font-size setting. initView reads the
 * attributes once, and requestResizeText re-applies the scaling later, for example after the
 * setting has changed. getTextViewWidth measures the current text plus horizontal padding.
 */
package com.welbenia.goodfeet.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.welbenia.goodfeet.R;
import com.welbenia.goodfeet.util.FontUtil;
import com.welbenia.goodfeet.util.PreferenceManager;
import com.welbenia.goodfeet.util.Utils;

/**
 * EGSTextView is a TextView with optional auto resizing by the font setting
 * and an optional custom font family.
 */

public class EGSTextView extends AppCompatTextView {
    private static final int INCREASE_VALUE = 2;
    /**
     * The base size in pixels from the fontSize attribute; with autoResize it already includes the
     * extra INCREASE_VALUE added in initView.
     */
    private float mFontSize;
    private boolean mAutoResize;

    public EGSTextView(Context context) {
        super(context);
        initView(null);
    }

    public EGSTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public EGSTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(attrs);
    }

    private void initView(AttributeSet attrs) {
        // In the layout editor preview the custom attributes and preferences are skipped, and the
        // text keeps its default size and font.
        if (isInEditMode()) {
            return;
        }

        if (attrs != null) {
            TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.EGSView, 0, 0);
            try {
                mAutoResize = typedArray.getBoolean(R.styleable.EGSView_autoResize, false);
                mFontSize = typedArray.getDimension(R.styleable.EGSView_fontSize, 0);
                if (mAutoResize && mFontSize != 0) {
                    // The raw 2 is added in pixels, before any scaling for the font setting; for
                    // example, 30 px becomes 32 px.
                    mFontSize += INCREASE_VALUE;
                    setTextSize();
                } else if (mFontSize != 0) {
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSize);
                }

                // Override font family
                String fontName = typedArray.getString(R.styleable.EGSView_fontName);
                if (Utils.isNotNullOrEmptyString(fontName)) {
                    Typeface typeface = FontUtil.getFont(getContext(), fontName);

                    if (typeface != null) {
                        setTypeface(typeface);
                    }
                }
            } finally {
                // Recycled in finally so the TypedArray is released even if reading the font
                // throws.
                typedArray.recycle();
            }

        }
    }

    private void setTextSize() {
        if (mFontSize != 0) {
            // The step for one level is Utils.convertDpToPixel(INCREASE_VALUE); if it returns 4, a
            // 32 px base gives 36 px at medium, 40 px at large, and 32 px otherwise.
            float value = Utils.convertDpToPixel(INCREASE_VALUE, getContext());
            if (PreferenceManager.getInstance(getContext()).getFontSettingValue() == EGSFontSettingView.EGSFont.SIZE_MEDIUM) {
                // Increase 1 Level
                setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSize + value);

            } else if (PreferenceManager.getInstance(getContext()).getFontSettingValue() == EGSFontSettingView.EGSFont.SIZE_LARGE) {
                // Increase 2 Level
                setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSize + (value * 2));

            } else {
                // The same with org value
                setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSize);
            }
        }
    }

    public void requestResizeText() {
        // Does nothing for views without autoResize, so sizes that were set directly are never
        // changed.
        if (mAutoResize) {
            setTextSize();
        }
    }

    public int getTextViewWidth() {
        Rect bounds = new Rect();
        // Measures the tight bounds of the glyphs with the current paint, not the view's laid-out
        // width.
        getPaint().getTextBounds(getText().toString(), 0, getText().length(), bounds);
        return bounds.width() + getPaddingLeft() + getPaddingRight();
    }
}
