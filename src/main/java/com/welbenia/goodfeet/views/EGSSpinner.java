/*
 * Adds four things to a spinner: loading items from a string array, selecting an item by its text,
 * a background and listener callbacks that follow the drop-down opening and closing, and showing
 * the prompt text until the user picks an item. setAdapter wraps the adapter in a dynamic proxy
 * and uses reflection to set the selected position to -1. While the position is -1, the proxy
 * answers getView with a view that holds the prompt, and it forwards every other call to the real
 * adapter. performClick marks the spinner as open, and onWindowFocusChanged treats the window
 * regaining focus as the drop-down closing.
 */
package com.welbenia.goodfeet.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.welbenia.goodfeet.R;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class EGSSpinner extends AppCompatSpinner {
    /**
     * Set when the drop-down opens, cleared on the next regain of window focus; this keeps the
     * close callback from firing on focus changes that did not follow an open.
     */
    private boolean mOpenInitiated = false;
    private ArrayAdapter<String> mArrayAdapter;
    private OnSpinnerEventsListener mOnSpinnerEventsListener;

    public interface OnSpinnerEventsListener {
        void onSpinnerOpened(Spinner spinner);
        void onSpinnerClosed(Spinner spinner);
    }

    public EGSSpinner(Context context) {
        super(context);
        initView();
    }

    public EGSSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public EGSSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        setBackgroundResource(R.drawable.bg_spinner_normal);
    }

    public void setOnSpinnerEventsListener(OnSpinnerEventsListener onSpinnerEventsListener) {
        mOnSpinnerEventsListener = onSpinnerEventsListener;
    }

    public void setData(int resourceId) {
        setData(getResources().getStringArray(resourceId));
    }

    public void setData(String data[]) {
        mArrayAdapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item, data);
        mArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        // Goes through the overridden setAdapter, so the list is wrapped in the proxy and starts
        // with no selection, showing the prompt.
        setAdapter(mArrayAdapter);
    }

    public void setSelection(String value) {
        if (value == null || mArrayAdapter == null)
            return;

        // ArrayAdapter.getPosition returns -1 for text not in the list, and that -1 is passed on
        // unchanged.
        int position = mArrayAdapter.getPosition(value);
        setSelection(position);
    }

    public String getSelectedText() {
        // Returns an empty string rather than null while nothing is selected.
        return getSelectedItem() != null ? getSelectedItem().toString() : "";
    }

    @Override
    public boolean performClick() {
        // register that the Spinner was opened so we have a status indicator for the activity(which may lose focus for some other reasons)
        setBackgroundResource(R.drawable.bg_spinner_selected);
        mOpenInitiated = true;
        if(mOnSpinnerEventsListener != null) {
            mOnSpinnerEventsListener.onSpinnerOpened(this);
        }
        // The background and listener are updated before the parent opens the drop-down.
        return super.performClick();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // The drop-down takes window focus while it is shown, so focus coming back after an open
        // is read as the drop-down closing.
        if (mOpenInitiated && hasWindowFocus) {
            mOpenInitiated = false;
            setBackgroundResource(R.drawable.bg_spinner_normal);
            if(mOnSpinnerEventsListener != null) {
                mOnSpinnerEventsListener.onSpinnerClosed(this);
            }
        }
    }

    @Override
    public void setAdapter(SpinnerAdapter orig) {
        final SpinnerAdapter adapter = newProxy(orig);

        super.setAdapter(adapter);

        try {
            // Both positions are set to -1 through reflection so no item starts selected; if
            // either method lookup or call fails, the RuntimeException aborts setAdapter after
            // super.setAdapter has already run.
            final Method m = AdapterView.class.getDeclaredMethod("setNextSelectedPositionInt", int.class);
            m.setAccessible(true);
            m.invoke(this, -1);

            final Method n = AdapterView.class.getDeclaredMethod("setSelectedPositionInt", int.class);
            n.setAccessible(true);
            n.invoke(this, -1);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected SpinnerAdapter newProxy(SpinnerAdapter adapterObject) {
        // The proxy implements only SpinnerAdapter, so callers see only that interface and never
        // the concrete adapter's own type.
        return (SpinnerAdapter) Proxy.newProxyInstance(adapterObject.getClass().getClassLoader(), new Class[]{SpinnerAdapter.class}, new SpinnerAdapterProxy(adapterObject));
    }

    protected class SpinnerAdapterProxy implements InvocationHandler {
        protected SpinnerAdapter obj;
        protected Method getView;

        protected SpinnerAdapterProxy(SpinnerAdapter obj) {
            this.obj = obj;
            try {
                // Looked up once, so invoke can spot getView calls by comparing Method objects.
                this.getView = SpinnerAdapter.class.getMethod("getView", int.class, View.class, ViewGroup.class);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            try {
                // Only getView with a negative position is answered here; every other call,
                // including getView with a valid position, goes to the wrapped adapter.
                return m.equals(getView) && (Integer)(args[0]) < 0
                        ? getView((Integer)(args[0]), (View)args[1], (ViewGroup)args[2])
                        : m.invoke(obj, args);

            } catch (InvocationTargetException e) {
                // The exception thrown inside the wrapped adapter is rethrown itself, so callers
                // see the adapter's own exception rather than the reflection wrapper.
                throw e.getTargetException();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        protected View getView(int position, View convertView, ViewGroup parent) throws IllegalAccessException {
            if (position < 0) {
                // A new view is inflated on each call, and convertView is ignored for the prompt
                // row.
                final TextView v = (TextView) ((LayoutInflater) EGSSpinner.this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.simple_spinner_item, parent, false);
                v.setText(EGSSpinner.this.getPrompt());
                return v;
            }

            return obj.getView(position, convertView, parent);

        }
    }
}
