/*
 * Records what the customer is excited about, through a choice grid mirrored into a drag-and-drop
 * list and a free-text comment. The values live in the application-wide user-data JSON object.
 * They are written on pause and before each request, and read back into the views on resume. Next
 * and Back post the page to SaveWorksheet without validation and move screen only after the
 * request succeeds. On failure, a dialog offers a retry of the same step.
 */
package com.welbenia.goodfeet.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welbenia.goodfeet.R;
import com.welbenia.goodfeet.activities.GoodFeetApplication;
import com.welbenia.goodfeet.adapters.DragAndDropListAdapter;
import com.welbenia.goodfeet.models.User;
import com.welbenia.goodfeet.network.JsonCallback;
import com.welbenia.goodfeet.network.NetworkRequest;
import com.welbenia.goodfeet.util.PreferenceManager;
import com.welbenia.goodfeet.util.Utils;
import com.welbenia.goodfeet.views.EGSCheckableButton;
import com.welbenia.goodfeet.views.EGSChoiceGridView;
import com.welbenia.goodfeet.views.EGSEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ExcitedAboutFragment extends BaseFragment {

    public static final String FRAGMENT_TAG = ExcitedAboutFragment.class.getSimpleName();
    private static final String PAGE_NUMBER = "EAF";
    /**
     * Static and assigned in onCreateView. It is used to log JSON errors from the callbacks and
     * from the save and restore methods.
     */
    private static FirebaseCrashlytics crashlytics;

    /**
     * The value 15 is sent as CurrentStep and stored as currentstep, the same number
     * EditProfileFragment2 uses.
     */
    public static final int SCREEN_ID = 15;

    private EGSEditText mOtherEditText;

    private EGSChoiceGridView mExcitedChoice;
    private boolean mOptOut = false;

    ArrayList<String> excitedListItems=new ArrayList<String>();

    ArrayAdapter<String> adapter;
    private ListView mExcitedListView;
    private DragAndDropListAdapter mListAdapter;

    public static ExcitedAboutFragment newInstance() {
        return new ExcitedAboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        crashlytics = FirebaseCrashlytics.getInstance();
        // mPageNumber comes from BaseFragment and goes with each postData call.
        mPageNumber = PAGE_NUMBER;
        return inflater.inflate(R.layout.fragment_excited_about, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mOtherEditText = (EGSEditText) view.findViewById(R.id.other_comment);
        mExcitedChoice = (EGSChoiceGridView) view.findViewById(R.id.choice_excited_about);
        mExcitedChoice.setData(R.array.excited_array);
        mExcitedListView=(ListView)view.findViewById(R.id.excitedAboutListView);
        // Must follow the assignment of mExcitedChoice, because the listener is installed on that
        // grid.
        setListViewAdapter();


    }
    private void setListViewAdapter(){

        // Created even when the list view is absent, so setUserData can always call ClearList and
        // addItem on it.
        mListAdapter = new DragAndDropListAdapter(getActivity(), new ArrayList<String>());
        if (mExcitedListView != null) {
            mExcitedListView.setAdapter(mListAdapter);

            // Checking a grid button appends its label to the list and unchecking removes it, then
            // the list is redrawn.
            mExcitedChoice.setCustomListener(new EGSCheckableButton.OnCheckedChangeListViewListener() {
                @Override
                public void onCheckedChanged(boolean isChecked, String text) {
                    if (!isChecked) {
                        mListAdapter.removeItem(text);
                    }else{
                        mListAdapter.addItem(text);
                    }
                    mListAdapter.notifyDataSetChanged();
                }
            });
        }


    }

    @Override
    public void onNextButtonPressed() {

        try {
            // true sends the user forward after a successful save; the back handler passes false.
            updateData(true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackButtonPressed() {
        try {
            updateData(false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the profile step, nothing is validated: every call saves locally and posts.
     */
    private void updateData(final boolean nextScreen) throws JSONException {

        // The local save comes first, so the choices are kept in the shared object even when the
        // request fails.
        saveUserData();

        final JSONObject params = Utils.buildDefaultParams(getActivity());
        params.put("CurrentStep", SCREEN_ID);
        params.put("FitterID", PreferenceManager.getInstance(getActivity()).getFitterID());

        // Only these two fields, the default parameters, the step and the fitter id are posted.
        // The CSV is whatever getCheckedData returns for the grid.
        params.put("ExcitedAbout_Doing_CSV", mExcitedChoice.getCheckedData());
        params.put("ExcitedAbout_Comment", mOtherEditText.getInputText());

        NetworkRequest.postData("/Austad_MobileAppV2/SaveWorksheet", mPageNumber, params, new JsonCallback() {
            @Override
            public void onStart() {
                showProgressDialog();
            }

            @Override
            public void onFinish() {
                hideProgressDialog();
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                // The stored User is written back as read, with no fields changed, before the
                // screen moves.
                User user = PreferenceManager.getInstance(getActivity()).getUser();
                if (user != null) {
                    try {
                        PreferenceManager.getInstance(getActivity()).saveUser(user);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        crashlytics.log(e.getMessage());
                    }
                }
                if (nextScreen) {
                    nextScreen();
                } else {
                    backScreen();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // The dialog button repeats updateData in the same direction, re-saving and
                // re-posting the current view values.
                showErrorWithCloseButtonDialog(errorMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            updateData(nextScreen);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            crashlytics.log(e.getMessage());
                        }
                    }
                });
            }

        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the views from the shared object each time the fragment resumes.
        setUserData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause keeps the choices when the screen is left without Next or Back.
        saveUserData();
    }

    /**
     * Skipped when the application has no user-data object. It also overwrites currentstep with
     * SCREEN_ID.
     */
    private void saveUserData() {
        GoodFeetApplication application = (GoodFeetApplication) getActivity().getApplication();
        if (application.getUserData() != null) {
            try {
                JSONObject object = application.getUserData();
                object.put("excitedabout_doing_csv", mExcitedChoice.getCheckedData());
                object.put("excitedabout_comment", mOtherEditText.getInputText());
                object.put("currentstep", SCREEN_ID);
            } catch (JSONException e) {
                e.printStackTrace();
                crashlytics.log(e.getMessage());
            }
        }
    }


    /**
     * Reads only the two keys this screen writes. A key that Utils.hasString rejects leaves its
     * view as it is.
     */
    private void setUserData() {
        Log.e("TAG", "dev: setUserData");
        GoodFeetApplication application = (GoodFeetApplication) getActivity().getApplication();
        if (application.getUserData() != null) {
            try {
                JSONObject object = application.getUserData();
                if(Utils.hasString(object, "excitedabout_doing_csv")) {
                    String str = object.getString("excitedabout_doing_csv");
                    // The list is cleared first so a repeated resume does not append the same
                    // items twice.
                    mListAdapter.ClearList();
                    // Splits the stored CSV in order. For example, "Travel,Golf" becomes the rows
                    // Travel then Golf, and the grid is then checked from the same string.
                    for (String item : str.split(",")) {
                        mListAdapter.addItem(item);
                    }
                    mListAdapter.notifyDataSetChanged();

                    mExcitedChoice.setCheckedData(str);

                }
                if(Utils.hasString(object, "excitedabout_comment")) {
                    mOtherEditText.setText(object.getString("excitedabout_comment"));

                }
            } catch (JSONException e) {
                e.printStackTrace();
                crashlytics.log(e.getMessage());
            }
        }
    }
}
