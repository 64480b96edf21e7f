/*
 * Web view set up to run JavaScript with zooming turned off, with a helper for loading an HTML
 * string. initView applies the settings in every constructor. loadData renders the given markup as
 * UTF-8 HTML with no base URL. onKeyDown only delegates to the default handling.
 */
package com.welbenia.goodfeet.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class EGSWebView extends WebView {
    private final static String TAG = "EGSWebView";

    public EGSWebView(Context context) {
        super(context);
        initView();
    }

    public EGSWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public EGSWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
    }

    public void loadData(String data) {
        // With a null base URL, relative links and resources in the HTML have nothing to resolve
        // against.
        loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
