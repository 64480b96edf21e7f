/*
 * Shows the signed-in user's survey sessions. On view creation it posts the stored user's ID to
 * RetrieveSessions and, from the reply, shows either a single-profile view with only the original
 * session or a double-profile view that also gets the existing sessions. Tapping an image in
 * either view opens it enlarged through ImageDialogFragment. If the request fails, or its reply
 * cannot be read, an error dialog appears whose close button sends the request again. Next and
 * Back only change screens.
 */
package com.welbenia.goodfeet.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.welbenia.goodfeet.R;
import com.welbenia.goodfeet.models.User;
import com.welbenia.goodfeet.network.JsonCallback;
import com.welbenia.goodfeet.network.NetworkRequest;
import com.welbenia.goodfeet.util.PreferenceManager;
import com.welbenia.goodfeet.util.Utils;
import com.welbenia.goodfeet.views.EGSDoubleProfileView;
import com.welbenia.goodfeet.views.EGSSingleProfileView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileFragment extends BaseFragment implements EGSSingleProfileView.OnImageClickListener, EGSDoubleProfileView.OnImageClickListener {

    public static final String FRAGMENT_TAG = UserProfileFragment.class.getSimpleName();

    /**
     * Copied into mPageNumber and passed with the RetrieveSessions request.
     */
    private final static String PAGE_NUMBER = "UPF";

    private EGSSingleProfileView mSingleProfileView;
    private EGSDoubleProfileView mDoubleProfileView;

    public static UserProfileFragment newInstance() {
        return new UserProfileFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPageNumber = PAGE_NUMBER;
        return inflater.inflate(R.layout.fragment_user_profile, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSingleProfileView = (EGSSingleProfileView) view.findViewById(R.id.view_single_profile);
        mSingleProfileView.setOnImageClickListener(this);

        mDoubleProfileView = (EGSDoubleProfileView) view.findViewById(R.id.view_double_profile);
        mDoubleProfileView.setOnImageClickListener(this);

        retrieveUserSession();
    }

    /**
     * With no user stored, nothing is requested and both views stay as the layout defines them.
     */
    private void retrieveUserSession() {
        User user = PreferenceManager.getInstance(getActivity()).getUser();

        if (user != null) {
            try {
                JSONObject data = Utils.buildDefaultParams(getActivity());

                data.put("CustomerID", user.getId());

                NetworkRequest.postData("/Austad_MobileAppV2/RetrieveSessions", mPageNumber, data, new JsonCallback() {
                    @Override
                    public void onStart() {
                        showProgressDialog();
                    }

                    @Override
                    public void onFinish() {
                        hideProgressDialog();
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            // Both keys are required; if either is missing or has the wrong type,
                            // a JSONException leads to the retry dialog below.
                            JSONObject originalSessionJsonObject = response.getJSONObject("originalsession");
                            JSONArray existingSessionJsonArray = response.getJSONArray("existingsessions");

                            // An empty existingsessions array picks the single view.
                            if (existingSessionJsonArray.length() != 0) {
                                showDoubleProfileView(originalSessionJsonObject, existingSessionJsonArray);
                            } else {
                                showSingleProfileView(originalSessionJsonObject);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();

                            showErrorWithCloseButtonDialog(e.getMessage(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    retrieveUserSession();
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(int code, String message) {
                        showErrorWithCloseButtonDialog(message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                retrieveUserSession();
                            }
                        });
                    }
                });
            } catch (JSONException e) {
                // A failure while building the request is only printed: no request is sent and no
                // dialog appears.
                e.printStackTrace();
            }
        }
    }

    private void showSingleProfileView(JSONObject originalSessionJsonObject) throws JSONException {
        // Exactly one of the two views is left visible, whichever reply came last.
        mSingleProfileView.setVisibility(View.VISIBLE);
        mDoubleProfileView.setVisibility(View.GONE);

        mSingleProfileView.setProfileObject(originalSessionJsonObject);
    }

    private void showDoubleProfileView(JSONObject originalSessionJsonObject, JSONArray previousSessionJsonArray) throws JSONException {
        mDoubleProfileView.setVisibility(View.VISIBLE);
        mSingleProfileView.setVisibility(View.GONE);

        mDoubleProfileView.setProfileObject(originalSessionJsonObject, previousSessionJsonArray);
    }

    @Override
    public void onNextButtonPressed() {
        nextScreen();
    }

    @Override
    public void onBackButtonPressed() {
        backScreen();
    }

    @Override
    public void onImageClicked(String base64Image) {
        // Any dialog under the same tag is removed in the same transaction, so tapping again
        // replaces the open image instead of stacking a second one.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag(ImageDialogFragment.FRAGMENT_TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        DialogFragment dialog = ImageDialogFragment.newInstance(base64Image);
        dialog.show(ft, ImageDialogFragment.FRAGMENT_TAG);
    }
}
