/*
 * Turns OkHttp's background-thread callbacks into JSON results delivered on the Android main
 * thread. onResponse reads the whole body, posts onFinish, then parses it and posts onSuccess for
 * HTTP 200 or onError with the status or a local error code; a body that fails to read, like any
 * network failure, goes through onFailure, which posts onFinish and then onError. All three are
 * posted to one main-looper Handler, so subclasses see onFinish before the outcome.
 */
package com.welbenia.goodfeet.network;

import android.os.Handler;
import android.os.Looper;

import com.welbenia.goodfeet.util.Logger;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonCallback implements Callback {
    private final Handler mUIHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onResponse(Response response) throws IOException {
        String body;
        try {
            body = response.body().string();
        } catch (IOException e) {
            // The connection dropped while the body was read.
            onFailure(response.request(), e);
            return;
        }
        Logger.d("NetworkRequest", "onResponse, code: " + response.code() + ", body: " + body);
        // Posted before parsing, so onFinish runs ahead of onSuccess or onError in the main queue.
        requestFinish();
        JSONObject json;
        try {
            json = new JSONObject(body);
            if (response.code() == HttpURLConnection.HTTP_OK) {
                requestSuccess(json);
            } else {
                // A non-200 body must still be JSON with an errormessage key: 404 with
                // {"errormessage":"Not found"} gives onError(404, "Not found"), while an HTML
                // error page or a missing key lands in the catch below as ERROR_CODE_JSON.
                requestError(response.code(), json.getString("errormessage"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            requestError(NetworkRequest.ERROR_CODE_JSON, e.getMessage());
        }

    }

    @Override
    public void onFailure(Request request, IOException e) {
        requestFinish();
        requestError(NetworkRequest.ERROR_CODE_NETWORK, e.getMessage());
    }

    private void requestSuccess(final JSONObject json) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                onSuccess(json);
            }
        };

        if (mUIHandler != null) {
            mUIHandler.post(r);
        } else {
            r.run();
        }
    }

    private void requestError(final int errorCode, final String errorMessage) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                onError(errorCode, errorMessage);
            }
        };

        if (mUIHandler != null) {
            mUIHandler.post(r);
        } else {
            r.run();
        }
    }


    protected void requestFinish() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                onFinish();
            }
        };

        if (mUIHandler != null) {
            mUIHandler.post(r);
        } else {
            r.run();
        }
    }

    /**
     * Called synchronously by NetworkRequest.postData on the caller's thread before the request is
     * built; does nothing by default.
     */
    public void onStart() {

    }

    public abstract void onSuccess(JSONObject response);

    public abstract void onError(int errorCode, String errorMessage);

    public void onFinish() {
    }
}
