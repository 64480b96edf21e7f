/*
 * An edit text that centers its text vertically, evens out its top and bottom padding, paints a
 * light grey background and can take a custom font and an auto-dismiss flag from XML attributes.
 * When it loses focus with auto-dismiss on, it hides the soft keyboard. setPhoneInput switches it
 * to phone entry, where a nested watcher rewrites every edit into a fixed mask, and getInputText
 * and isNotEmptyInput read the trimmed text.
 */
package com.welbenia.goodfeet.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

import com.welbenia.goodfeet.R;
import com.welbenia.goodfeet.util.FontUtil;
import com.welbenia.goodfeet.util.Utils;

public class EGSEditText extends AppCompatEditText {
    private boolean mAutoDismiss = true;
    private PhoneTextWatcher mPhoneTextWatcher;

    public EGSEditText(Context context) {
        super(context);

        initView(null);
    }

    public EGSEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(attrs);
    }

    public EGSEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(attrs);
    }

    private void initView(AttributeSet attrs) {
        setGravity(Gravity.CENTER_VERTICAL);
        // Top and bottom are replaced by their average so the text sits at mid-height; for
        // example, top 10 and bottom 20 become 15 and 15.
        int padding = (getPaddingTop() + getPaddingBottom()) / 2;
        setPadding(getPaddingLeft(), padding, getPaddingRight(), padding);
        setBackgroundColor(Color.parseColor("#E8E9EA"));

        if (attrs != null) {
            // Attributes come from the EGSView styleable set, and the array has to be recycled
            // after reading, hence the finally block.
            TypedArray arr = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.EGSView, 0, 0);
            try {
                // If the font name is missing, empty or not found, the default typeface stays.
                String fontName = arr.getString(R.styleable.EGSView_fontName);
                if (Utils.isNotNullOrEmptyString(fontName)) {
                    Typeface typeface = FontUtil.getFont(getContext(), fontName);
                    if (typeface != null) {
                        setTypeface(typeface);
                    }
                }

                // Auto dismiss defaults to true.
                mAutoDismiss = arr.getBoolean(R.styleable.EGSView_autoDismiss, true);
            } finally {
                arr.recycle();
            }
        }

        // automatic hide keyboard when focus out from the input view
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only the losing-focus edge acts, and the window token picks the window whose
                // keyboard is hidden.
                if (!hasFocus && mAutoDismiss) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindowToken(), 0);
                }
            }
        });
    }

    public void setPhoneInput(boolean isPhone) {
        if (isPhone) {
            setHint(R.string.phone_hint);
            // Only digits, spaces, brackets and hyphens can be typed, which are the same
            // characters the watcher strips and re-inserts.
            setKeyListener(DigitsKeyListener.getInstance(" ()-0123456789"));
            // The null check stops repeated calls from stacking a second watcher on the same text;
            // passing false leaves the input mode as it is.
            if (mPhoneTextWatcher == null) {
                mPhoneTextWatcher = new PhoneTextWatcher();
                addTextChangedListener(mPhoneTextWatcher);
            }
        }
    }

    public String getInputText() {
        // Leading and trailing whitespace is dropped, so input made only of spaces reads as empty
        // here and in isNotEmptyInput.
        return getText().toString().trim();
    }

    public boolean isNotEmptyInput() {
        return Utils.isNotNullOrEmptyString(getInputText());
    }

    // custom phone number text watcher
    private class PhoneTextWatcher implements TextWatcher {
        /**
         * Replacing the editable fires afterTextChanged again, so this flag makes that nested call
         * return without reformatting.
         */
        boolean isEditing;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (isEditing) {
                return;
            }
            isEditing = true;

            StringBuilder sb = new StringBuilder();
            // Every mask character is stripped first, so the mask is rebuilt from bare digits on
            // each change.
            sb.append(s.toString().replace("-", "")
                    .replace("(", "")
                    .replace(")", "")
                    .replace(" ", ""));
            if (sb.length() > 0) {
                // Trace: "5551234567" becomes "(5551234567", then ") " at index 4 gives "(555)
                // 1234567", then "-" at index 9 gives "(555) 123-4567", which is exactly 14
                // characters; anything past 14 is cut off.
                sb.insert(0, "(");
            }
            if (sb.length() > 4) {
                sb.insert(4, ") ");
            }
            if (sb.length() > 9) {
                sb.insert(9, "-");
            }
            if (sb.length() > 14) {
                sb.delete(14, sb.length());
            }
            s.replace(0, s.length(), sb.toString());
            isEditing = false;
        }
    }
}
