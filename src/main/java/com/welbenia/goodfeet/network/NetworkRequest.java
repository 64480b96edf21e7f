/*
 * Sends one JSON POST per call to the configured server and relays the reply to a JsonCallback.
 * postData calls the caller's onStart at once, builds the URL and body, then enqueues the call on
 * a fresh OkHttpClient. An inner JsonCallback logs each outcome and forwards onFinish, onSuccess
 * and onError to the caller on the main thread.
 */
package com.welbenia.goodfeet.network;

import com.welbenia.goodfeet.util.Config;
import com.welbenia.goodfeet.util.Logger;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkRequest {


    private static final String TAG = NetworkRequest.class.getSimpleName();
    /**
     * Negative, so they cannot collide with the HTTP status codes JsonCallback passes to onError.
     */
    public static final int ERROR_CODE_JSON = -1;
    public static final int ERROR_CODE_NETWORK = -2;
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public static void postData(final String api, String currentPageNumber, final JSONObject params, final JsonCallback callback) {
        callback.onStart();
        final String url = URLBuilder(api);

        // params must be non-null here and in ParamsBuilder; the page number and default
        // credentials are written into the caller's own object, so reusing it keeps them on later
        // calls.
        if (currentPageNumber != null) {
            try {
                params.put("CurrentPageNumber", currentPageNumber);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String postData = ParamsBuilder(params).toString();
        Logger.d(TAG, "postData, API: " + url + ", data: " + postData);

        OkHttpClient client = new OkHttpClient();
        // Only the read timeout is raised; each call builds its own client, so settings are not
        // shared between requests.
        client.setReadTimeout(30, TimeUnit.SECONDS);
        RequestBody body = RequestBody.create(JSON, postData);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        client.newCall(request).enqueue(new JsonCallback() {
            @Override
            public void onFinish() {
                callback.onFinish();
            }

            @Override
            public void onSuccess(JSONObject response) {
                Logger.d(TAG, "onSuccess, API: " + url + ", response: " + response.toString());
                callback.onSuccess(response);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Logger.e(TAG, "onError, API: " + url + ", errorCode: " + errorCode + ", errorMessage: " + errorMessage);
                callback.onError(errorCode, errorMessage);
            }
        });
    }

    private static String URLBuilder(String api) {
        String server = Config.DEBUG_MODE ? Config.SERVER_TEST : Config.SERVER_LIVE;
        // Example: "Partner_MobileAppV2/VerifyPIN" and "/Partner_MobileAppV2/VerifyPIN" both
        // become server + "/Partner_MobileAppV2/VerifyPIN", so a single leading slash is not
        // doubled.
        String apiParam = api.startsWith("/") ? api : "/" + api;
        return server + apiParam;
    }

    // Adds the default API credentials unless the caller already supplied them
    private static JSONObject ParamsBuilder(JSONObject params) {

        try {
            if (!params.has("Username")) {
                params.put("Username", Config.AUTH_USERNAME);
            }
            if (!params.has("Password")) {
                params.put("Password", Config.AUTH_PASSWORD);
            }
        } catch (JSONException e) {
            Logger.e(TAG, "JSONException: " + params.toString());
        }

        return params;
    }


}
