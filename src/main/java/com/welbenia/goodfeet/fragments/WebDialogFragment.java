/*
 * Shows a web page in a borderless dialog, with the URL passed in the arguments. newInstance
 * stores the URL, and onCreateDialog removes the title and makes the window background
 * transparent. onResume sizes the window from dimension resources. onViewCreated attaches an inner
 * WebViewClient that shows the progress bar while a page loads and hides it when loading finishes
 * or fails. The close button and touches outside the dialog both dismiss it.
 */
package com.welbenia.goodfeet.fragments;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.welbenia.goodfeet.R;
import com.welbenia.goodfeet.util.Logger;

public class WebDialogFragment extends DialogFragment {
    public static final String FRAGMENT_TAG = "WebDialogFragment";
    private static final String TAG = "WebDialogFragment";

    /**
     * Shared with the inner client, which toggles its visibility. It is assigned in onViewCreated
     * before any page load starts.
     */
    private ProgressBar mProgressBar;

    public static WebDialogFragment newInstance(String url) {
        Bundle args = new Bundle();
        args.putString("url", url);

        WebDialogFragment fragment = new WebDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        int width = getResources().getDimensionPixelSize(R.dimen.dialog_web_width);
        int height = getResources().getDimensionPixelSize(R.dimen.dialog_web_height);
        // Applied on every resume so the fixed size replaces the default dialog layout.
        getDialog().getWindow().setLayout(width, height);
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // Clearing these flags lets the window gain focus, so the page can receive keyboard
            // input.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);

        dialog.setCanceledOnTouchOutside(true);
        // The transparent window background shows the layout's own background instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_web, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // When there is no URL, nothing is loaded and the WebView stays blank.
        String url = getArguments().getString("url", null);

        mProgressBar = view.findViewById(R.id.progress_bar);
        WebView webView = view.findViewById(R.id.web_view);

        // Set before loadUrl so that the first page's callbacks reach this client.
        webView.setWebViewClient(new EGSWebViewClient());

        view.findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        if (url != null) {
            Logger.d(TAG, "loadURL: " + url);
            webView.loadUrl(url);
        }
    }

    private class EGSWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            Logger.d(TAG, "onPageStarted: " + url);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.d(TAG, "shouldOverrideUrlLoading: " + url);

            // The default returns false, so links keep loading inside this WebView instead of
            // opening another app.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Hides the progress bar so it does not keep spinning after a failed load, and tells
            // the user about a network problem with a toast.
            super.onReceivedError(view, errorCode, description, failingUrl);

            Logger.d(TAG, "onReceivedError: " + failingUrl + ", description: " + description);
            mProgressBar.setVisibility(View.GONE);

            Toast.makeText(getActivity(), R.string.msg_network_problem, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            Logger.d(TAG, "onPageFinished: " + url);
            // Hides the bar once the page has loaded.
            mProgressBar.setVisibility(View.GONE);
        }
    }
}
