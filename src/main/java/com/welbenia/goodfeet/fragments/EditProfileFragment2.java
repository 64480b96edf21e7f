/*
 * Collects birthday day and month, street address, zip code, celebration choices with a comment,
 * and an opt-out flag for one step of the profile worksheet. Choices checked in the grid are
 * mirrored into a drag-and-drop list by a listener that setListViewAdapter installs. The values
 * live in the application-wide user-data JSON object. saveUserData writes them there on pause and
 * before every request, and setUserData reads them back on resume, so onViewCreated must have
 * bound the views first. Next and Back both validate the zip code and post the page to
 * SaveWorksheet. Only on success do they update the stored User and change screen.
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
import android.widget.Toast;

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
import com.welbenia.goodfeet.views.EGSSpinner;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileFragment2 extends BaseFragment {

    public static final String FRAGMENT_TAG = EditProfileFragment2.class.getSimpleName();
    private static final String PAGE_NUMBER = "EPF-2";
    /**
     * Static and assigned in onCreateView. The catch blocks in the network callbacks and in the
     * save and restore methods log JSON errors through it.
     */
    private static FirebaseCrashlytics crashlytics;

    /**
     * Sent as CurrentStep in the request and stored as currentstep in the shared user data.
     */
    public static final int SCREEN_ID = 15;

    private EGSSpinner mDaySpinner;
    private EGSSpinner mMonthSpinner;
    private EGSEditText mAddressEditText;
    private EGSEditText mZipCodeEditText;
    private EGSChoiceGridView mCelebrateChoice;
    private EGSEditText mCelebrateComment;
    /**
     * No view in this class changes it. setUserData loads it from "optout", and both save paths
     * write it back as it is.
     */
    private boolean mOptOut = false;

    ArrayList<String> celebrateListItems=new ArrayList<String>();

    ArrayAdapter<String> adapter;
    private ListView mCelebrateListView;
    private DragAndDropListAdapter mListAdapter;

    public static EditProfileFragment2 newInstance() {
        return new EditProfileFragment2();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        crashlytics = FirebaseCrashlytics.getInstance();
        // mPageNumber comes from BaseFragment and is passed to postData along with each request.
        mPageNumber = PAGE_NUMBER;
        return inflater.inflate(R.layout.fragment_edit_profile2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mDaySpinner = (EGSSpinner) view.findViewById(R.id.spinner_day);
        mMonthSpinner = (EGSSpinner) view.findViewById(R.id.spinner_month);
        mAddressEditText = (EGSEditText) view.findViewById(R.id.edit_address);
        mZipCodeEditText = (EGSEditText) view.findViewById(R.id.edit_zip_code);
        mCelebrateChoice = (EGSChoiceGridView) view.findViewById(R.id.choice_celebrate);
        mCelebrateComment = (EGSEditText) view.findViewById(R.id.other_comment);
        mCelebrateChoice.setData(R.array.celebrate_array);
        mCelebrateListView=(ListView)view.findViewById(R.id.celebrateListView);
        // Must run after mCelebrateChoice is assigned, because it installs a listener on that
        // grid.
        setListViewAdapter();
        // Update DATA
        mDaySpinner.setData(Utils.getDayOfMonthArray());
        mMonthSpinner.setData(Utils.getMonthOfYearArray());

        // Prefills from the stored User. onResume runs after this, so setUserData overwrites these
        // fields whenever the shared data holds string values for address or zipcode.
        User user = PreferenceManager.getInstance(getActivity()).getUser();
        if (user != null) {
            mAddressEditText.setText(user.getAddress());
            mZipCodeEditText.setText(user.getZipCode());
        }

    }
    private void setListViewAdapter(){

        // The adapter is created even when the list view is missing, so mListAdapter is never null
        // by the time setUserData calls ClearList on it.
        mListAdapter = new DragAndDropListAdapter(getActivity(), new ArrayList<String>());
        if (mCelebrateListView != null) {
            mCelebrateListView.setAdapter(mListAdapter);

                // Keeps the list in step with the grid: unchecking a button removes its label and
                // checking it appends the label. The list is refreshed after every change.
                mCelebrateChoice.setCustomListener(new EGSCheckableButton.OnCheckedChangeListViewListener() {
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
            // true makes the success callback move forward; the back handler passes false to move
            // back.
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
     * The zip code is optional, so empty input passes. Otherwise Pattern.matches requires the
     * whole text to be exactly five digits: "12345" passes, while "1234" and "12345-6789" show the
     * toast and fail.
     */
    private boolean validatePage() {

        if (mZipCodeEditText.isNotEmptyInput()) {
            if (!Pattern.matches("[0-9]{5}", mZipCodeEditText.getText().toString())) {
                Toast.makeText(getActivity(), getString(R.string.msg_zip_code_invalid), Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        return true;
    }

    private void updateData(final boolean nextScreen) throws JSONException {
        // An invalid zip code stops here, before anything is written locally or posted.
        if (!validatePage()) return;

        // The shared object is updated before the request, so the entered values survive even if
        // the post fails.
        saveUserData();

        final JSONObject params = Utils.buildDefaultParams(getActivity());
        params.put("CurrentStep", SCREEN_ID);
        params.put("FitterID", PreferenceManager.getInstance(getActivity()).getFitterID());

        // When no day is selected, an empty string is sent rather than omitting the key.
        String day = "";
        if (mDaySpinner.getSelectedItem() != null) {
            day = mDaySpinner.getSelectedItem().toString();
        }
        params.put("Birthdate_Day", day);
        String month = "";
        if (mMonthSpinner.getSelectedItem() != null) {
            month = mMonthSpinner.getSelectedItem().toString();
        }
        params.put("Birthdate_Month", month);
        params.put("Address", mAddressEditText.getInputText());
        params.put("Zipcode", mZipCodeEditText.getInputText());
        // These key spellings are exactly what the request carries. Renaming one changes the field
        // the server receives.
        params.put("Celeberate_CSV", mCelebrateChoice.getCheckedData());
        params.put("Celebrate_Comment", mCelebrateComment.getInputText());
        params.put("OptOut", mOptOut);

        // The callback's onStart shows the progress dialog and onFinish hides it around the
        // request.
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
                // On success, the address and zip code are copied into the stored User, so later
                // readers of PreferenceManager see the new values. The screen then moves in the
                // direction chosen by nextScreen.
                User user = PreferenceManager.getInstance(getActivity()).getUser();
                if (user != null) {
                    try {
                        user.setAddress(mAddressEditText.getInputText());
                        user.setZipCode(mZipCodeEditText.getInputText());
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
                // The dialog's button re-runs the whole of updateData in the same direction. That
                // re-validates and re-posts whatever the views hold at that moment.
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
        // Restores from the shared object each time the fragment becomes visible again.
        setUserData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause keeps edits made before leaving the screen some other way than Next or
        // Back.
        saveUserData();
    }

    /**
     * Does nothing when the application holds no user-data object. Otherwise it changes that
     * object in place, under lower-case keys that setUserData reads back.
     */
    private void saveUserData() {
        GoodFeetApplication application = (GoodFeetApplication) getActivity().getApplication();
        if (application.getUserData() != null) {
            try {
                JSONObject object = application.getUserData();
                object.put("currentstep", SCREEN_ID);
                object.put("birthdate_day", mDaySpinner.getSelectedText());
                object.put("birthdate_month", mMonthSpinner.getSelectedText());
                object.put("address", mAddressEditText.getInputText());
                object.put("zipcode", mZipCodeEditText.getInputText());
                object.put("celeberate_csv", mCelebrateChoice.getCheckedData());
                object.put("celebrate_comment", mCelebrateComment.getInputText());
                object.put("optout", mOptOut);
            } catch (JSONException e) {
                e.printStackTrace();
                crashlytics.log(e.getMessage());
            }
        }
    }


    /**
     * Only keys that Utils.hasString accepts overwrite a view; views for other keys keep their
     * current content.
     */
    private void setUserData() {
        Log.e("TAG", "dev: setUserData");
        GoodFeetApplication application = (GoodFeetApplication) getActivity().getApplication();
        if (application.getUserData() != null) {
            try {
                JSONObject object = application.getUserData();
                if(Utils.hasString(object, "birthdate_day")) {
                    mDaySpinner.setSelection(object.getString("birthdate_day"));
                }
                if(Utils.hasString(object, "birthdate_month")) {
                    mMonthSpinner.setSelection(object.getString("birthdate_month"));
                }
                if(Utils.hasString(object, "address")) {
                    mAddressEditText.setText(object.getString("address"));
                }
                if(Utils.hasString(object, "zipcode")) {
                    mZipCodeEditText.setText(object.getString("zipcode"));
                }
                if(Utils.hasString(object, "celeberate_csv")) {
                    String str = object.getString("celeberate_csv");
                    // Rebuilds the list from the stored CSV in its stored order. For example,
                    // "Birthday,Anniversary" gives two rows, Birthday then Anniversary, before the
                    // grid is checked to match.
                    mListAdapter.ClearList();
                    for (String item : str.split(",")) {
                        mListAdapter.addItem(item);
                    }
                    mListAdapter.notifyDataSetChanged();
                    mCelebrateChoice.setCheckedData(str);
                }
                if(Utils.hasString(object, "celebrate_comment")) {
                    mCelebrateComment.setText(object.getString("celebrate_comment"));

                }
                // optBoolean yields false when "optout" is missing or not a boolean, so the flag
                // resets in that case.
                mOptOut = object.optBoolean("optout");
            } catch (JSONException e) {
                e.printStackTrace();
                crashlytics.log(e.getMessage());
            }
        }
    }
}
