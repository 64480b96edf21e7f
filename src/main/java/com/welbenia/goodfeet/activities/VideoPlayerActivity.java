/*
 * Web view screen that loads the URL passed in the video_url intent extra and offers a back button
 * that finishes the activity. An inner WebViewClient shows a spinner progress dialog when a page
 * starts loading and dismisses it when the page finishes. A load error instead dismisses it, shows
 * a network-problem toast and closes the activity. The lifecycle overrides pass pause and resume
 * on to the web view, stop loading on stop and destroy the view on destroy.
 */
package com.welbenia.goodfeet.activities;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.welbenia.goodfeet.R;
import com.welbenia.goodfeet.util.Logger;
import com.welbenia.goodfeet.views.EGSButton;
import com.welbenia.goodfeet.views.EGSWebView;

public class VideoPlayerActivity extends BaseActivity {

    private static final String TAG = EGSWebView.class.getSimpleName();
    private EGSWebView mWebView;
    private EGSButton mGoBackButton;

    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_layout);

        mWebView = (EGSWebView) findViewById(R.id.youtube_webview);
        mGoBackButton = (EGSButton) findViewById(R.id.btn_youtube_goback);

        mGoBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mWebView.setWebViewClient(new EGSWebViewClient());
        Bundle extras = getIntent().getExtras();
        // With no extras nothing is loaded, so no page callback ever shows the progress dialog.
        if (extras != null) {
            mWebView.loadUrl(extras.getString("video_url"));
        }

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(R.string.loading));
    }

    @Override
    protected void onPause() {
        // The web view is paused before the activity's own onPause and resumed before its
        // onResume.
        mWebView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mWebView.onResume();
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops any load still in progress once the activity is no longer visible.
        mWebView.stopLoading();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // destroy releases the web view, which must not be used after this.
        mWebView.destroy();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returning false reports menu clicks as not handled.
        return false;
    }

    private class EGSWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Logger.d(TAG, "onPageStarted: " + url);

            // The isShowing check keeps a later page start, such as a followed link, from calling
            // show again while the dialog is already up.
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.d(TAG, "shouldOverrideUrlLoading: " + url);
            // Only logs the URL; the default result lets the web view load it itself.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any reported load error ends the activity after the toast, so the user never sees a
            // partly loaded page.
            super.onReceivedError(view, errorCode, description, failingUrl);
            Logger.d(TAG, "onReceivedError: " + failingUrl + ", description: " + description);

            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            Toast.makeText(VideoPlayerActivity.this, R.string.msg_network_problem, Toast.LENGTH_SHORT).show();
            finish();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Logger.d(TAG, "onPageFinished: " + url);

            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }
}
