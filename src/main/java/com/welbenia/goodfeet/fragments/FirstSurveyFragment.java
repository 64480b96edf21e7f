/*
 * Runs the first survey screen, which asks the customer what brings them in today and shows one of
 * two choice grids depending on whether the stored preferences mark a new-customer flow. On Next,
 * a new customer's answers are posted to a save-worksheet endpoint. A returning customer either
 * creates a new worksheet, whose returned ID is stored, or picks the second option to retrieve the
 * stored worksheet and save its user data. Each path moves to the next screen on success, and a
 * failed request shows an error dialog whose button repeats the same request. Answers are copied
 * into the application's shared user-data JSON on pause and put back into the views on resume,
 * under separate keys for each flow.
 */
package com.welbenia.goodfeet.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.welbenia.goodfeet.R;
import com.welbenia.goodfeet.activities.GoodFeetApplication;
import com.welbenia.goodfeet.models.User;
import com.welbenia.goodfeet.network.JsonCallback;
import com.welbenia.goodfeet.network.NetworkRequest;
import com.welbenia.goodfeet.util.Logger;
import com.welbenia.goodfeet.util.PreferenceManager;
import com.welbenia.goodfeet.util.Utils;
import com.welbenia.goodfeet.views.EGSChoiceGridView;
import com.welbenia.goodfeet.views.EGSEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FirstSurveyFragment extends BaseFragment {
	public static final String FRAGMENT_TAG = "FirstSurveyFragment";
	/**
	 * Sent as CurrentStep in the new-customer save request.
	 */
	public static final int SCREEN_ID = 2;
	private static final String TAG = "FirstSurveyFragment";
	private EGSChoiceGridView mReturnCustomerChoice;
	private EGSChoiceGridView mNewCustomerChoice;
	private EGSEditText mCommentEditText;
	/**
	 * Page label used in the new-customer flow; the returning flow uses a literal label set in
	 * onCreateView.
	 */
	private static String PAGE_NUMBER = "1-SFA";
	/**
	 * Static, so every instance shares it; it is assigned in onCreateView before any request or
	 * pause handler that logs through it can run.
	 */
	private static FirebaseCrashlytics crashlytics;

	public static FirstSurveyFragment newInstance() {
		return new FirstSurveyFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		crashlytics = FirebaseCrashlytics.getInstance();
		// The label is chosen before the view exists, so every later postData call from this
		// fragment carries the label for the current flow.
		if (PreferenceManager.getInstance(getActivity()).isNewCustomerFlow()) {
			this.mPageNumber = PAGE_NUMBER;
		} else {
			this.mPageNumber = "1-SFB";
		}
		return inflater.inflate(R.layout.fragment_first_survey, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		final TextView title = view.findViewById(R.id.txt_title);
		User user = PreferenceManager.getInstance(getActivity()).getUser();
		// With no stored user, the title keeps the text from the layout.
		if (user != null) {
			String formatStr = getString(R.string.first_survey_title);
			String titleStr = String.format(Locale.getDefault(), formatStr,
					user.getFirstName());
			title.setText(titleStr);
		}

		this.mReturnCustomerChoice = view
				.findViewById(R.id.choice_return_customer);
		this.mReturnCustomerChoice
				.setData(R.array.first_survey_return_customer_array);
		// Single choice, so getCheckedData returns one option that can be compared against one
		// array entry in onNextButtonPressed; the new-customer grid keeps its default mode.
		this.mReturnCustomerChoice.setMultipleChoice(false);

		this.mNewCustomerChoice = view.findViewById(R.id.choice_new_customer);
		this.mNewCustomerChoice
				.setData(R.array.first_survey_new_customer_array);

		this.mCommentEditText = view.findViewById(R.id.edit_comment);

		// Both grids are always created and only their visibility changes, so saveUserData and
		// setUserData can read and fill either one.
		if (PreferenceManager.getInstance(getActivity()).isNewCustomerFlow()) {
			this.mReturnCustomerChoice.setVisibility(View.GONE);
			this.mNewCustomerChoice.setVisibility(View.VISIBLE);
		} else {
			this.mReturnCustomerChoice.setVisibility(View.VISIBLE);
			this.mNewCustomerChoice.setVisibility(View.GONE);
		}
	}

	@Override
	public void onNextButtonPressed() {
		super.onNextButtonPressed();
		try {
			if (PreferenceManager.getInstance(getActivity())
					.isNewCustomerFlow()) {
				saveNewCustomerData();
			} else {
				// With nothing checked, no request is sent and only a toast is shown.
				if (mReturnCustomerChoice.isChecked()) {
					String choice = mReturnCustomerChoice.getCheckedData();
					PreferenceManager.getInstance(getActivity())
							.saveReturningCustomerChoice(choice);

					// Picking the second entry of the returning-customer array retrieves the
					// stored worksheet and sets the latest-fitting preference to false. Any other
					// entry creates a new worksheet and sets it to true.
					if (choice.equals(getResources().getStringArray(
							R.array.first_survey_return_customer_array)[1])) {
						// Retrieve session
						PreferenceManager
								.getInstance(getActivity())
								.setPreferenceGetLatestFitting(false);
						((GoodFeetApplication) getActivity().getApplication())
								.setReturnPreviousSession(true);
						retrieveSession();
					} else {
						// Save Worksheet
						PreferenceManager
								.getInstance(getActivity())
								.setPreferenceGetLatestFitting(true);
						createWorkSheet();
					}
				} else {
					Toast.makeText(getActivity(),
							"You must select at least one option",
							Toast.LENGTH_SHORT).show();
				}
			}
		} catch (JSONException je) {
			// A JSONException while building a payload is logged and swallowed, so the screen
			// stays where it is.
			crashlytics.log(je.getMessage());
			je.printStackTrace();
		}

	}

	@Override
	public void onBackButtonPressed() {
		super.onBackButtonPressed();

		backScreen();
	}

	private void saveNewCustomerData() throws JSONException {
		Logger.d(TAG, "saveNewCustomerData");
		// Copies the current inputs into the shared user data before posting, so that data matches
		// what is sent.
		saveUserData();

		User user = PreferenceManager.getInstance(getActivity()).getUser();
		// Without a stored user, the method returns without sending anything or showing feedback.
		if (user == null) {
			return;
		}

		JSONObject jsonData = Utils.buildDefaultParams(getActivity());
		jsonData.put("CurrentStep", SCREEN_ID);

		jsonData.put("WhatBringYouToday_CSV", mNewCustomerChoice.getCheckedData());
		jsonData.put("WhatBringYouToday_OtherReason", mCommentEditText.getInputText());
		jsonData.put("FitterID", PreferenceManager.getInstance(getActivity())
				.getFitterID());

		// The progress dialog brackets the request. On failure, the dialog button calls this
		// method again, which rebuilds the payload from the current view state.
		NetworkRequest.postData("/Austad_MobileAppV2/SaveWorksheet",
				mPageNumber, jsonData, new JsonCallback() {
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
						nextScreen();
					}

					@Override
					public void onError(int httpCode, String message) {
						showErrorWithCloseButtonDialog(message,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										try {
											saveNewCustomerData();
										} catch ( JSONException je ) {
											je.printStackTrace();
											crashlytics.log(je.getMessage());
										}
									}
								});
					}
				});
	}

	/**
	 * Sends the user's contact fields, the store and fitter IDs, and the chosen returning option
	 * as Type, with OptOut fixed to false.
	 */
	private void createWorkSheet() throws JSONException {
		Logger.d(TAG, "createWorkSheet");
		saveUserData();

		User user = PreferenceManager.getInstance(getActivity()).getUser();
		if (user == null) {
			return;
		}

		JSONObject jsonData = Utils.buildDefaultParams(getActivity());
		jsonData.put("FirstName", user.getFirstName());
		jsonData.put("LastName", user.getLastName());
		jsonData.put("Phone", user.getPhone());
		jsonData.put("Email", user.getEmail());
		jsonData.put("Zipcode", user.getZipCode());
		jsonData.put("AppStoreID", PreferenceManager.getInstance(getActivity())
				.getStoreID());
		jsonData.put("FitterID", PreferenceManager.getInstance(getActivity())
				.getFitterID());
		jsonData.put("Type", mReturnCustomerChoice.getCheckedData());
		jsonData.put("OptOut", false);

		NetworkRequest.postData("/Austad_MobileAppV2/CreateWorksheet",
				mPageNumber, jsonData, new JsonCallback() {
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
							// The response must contain an integer "worksheetid". If it is
							// missing, the exception is only printed and the screen does not
							// advance.
							int wsID = response.getInt("worksheetid");
							Logger.d(TAG, "Save work sheet ID: " + wsID);

							// The stored ID is what retrieveSession later sends as WorksheetID.
							PreferenceManager
									.getInstance(getActivity())
									.saveWorkSheetID(wsID);
							nextScreen();
						} catch (JSONException je) {
							je.printStackTrace();
						}

					}

					@Override
					public void onError(int httpCode, String message) {
						showErrorWithCloseButtonDialog(message,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										try {
											createWorkSheet();
										} catch ( JSONException je ) {
											crashlytics.log(je.getMessage());
											je.printStackTrace();
										}
									}
								});
					}
				});

	}

	/**
	 * Unlike the other two requests, this one does not call saveUserData first and sends only the
	 * stored worksheet ID, without the default params.
	 */
	private void retrieveSession() throws JSONException {

		JSONObject jsonData = new JSONObject();
		jsonData.put("WorksheetID", PreferenceManager
				.getInstance(getActivity()).getWorkSheetID());

		NetworkRequest.postData("/Austad_MobileAppV2/RetrieveWorksheet",
				mPageNumber, jsonData, new JsonCallback() {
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
							// The response is stored as user data before moving on, so later
							// screens can read the retrieved session.
							Utils.saveUserData(getActivity(), response);
							nextScreen();
						} catch (JSONException je) {
							je.printStackTrace();
						}
					}

					@Override
					public void onError(int httpCode, String message) {
						showErrorWithCloseButtonDialog(message,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										try {
											retrieveSession();
										} catch ( JSONException je ) {
											crashlytics.log(je.getMessage());
											je.printStackTrace();
										}
									}
								});
					}
				});

	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume runs after onViewCreated, so the grids and the comment field are already
		// assigned when they are filled here.
		setUserData();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving on pause keeps the answers if the user leaves this screen and comes back.
		saveUserData();
	}

	/**
	 * Writes into the JSON object returned by the application's getUserData. A key is written only
	 * when its input is non-empty or its grid has a checked option, so clearing an answer leaves
	 * the earlier value in place.
	 */
	private void saveUserData() {
		GoodFeetApplication app = (GoodFeetApplication) getActivity().getApplication();
		if(app.getUserData() != null) {
			try {
				JSONObject jsonData = app.getUserData();
				// The comment field is shared by both flows, so its text goes to a key that
				// depends on the current flow.
				if (mCommentEditText.isNotEmptyInput()) {
					if (PreferenceManager.getInstance(getActivity())
							.isNewCustomerFlow()) {
						jsonData.put("whatbringyoutoday_otherreason",
								mCommentEditText.getInputText());
					} else {
						jsonData.put("whatbringyoutoday_returning_otherreason",
								mCommentEditText.getInputText());
					}
				}
				if (mNewCustomerChoice.isChecked()) {
					jsonData.put("whatbringyoutoday_csv",
							mNewCustomerChoice.getCheckedData());
				}
				if (mReturnCustomerChoice.isChecked()) {
					jsonData.put("whatbringyoutoday_returning_csv",
							mReturnCustomerChoice.getCheckedData());
				}
			} catch (JSONException je) {
				crashlytics.log(je.getMessage());
				je.printStackTrace();
			}
		}
	}

	private void setUserData() {
		GoodFeetApplication app = (GoodFeetApplication) getActivity().getApplication();
		if(app.getUserData() != null) {
			try {
				JSONObject jsonData = app.getUserData();
				// Both grids are restored whatever the flow, but the comment is filled only from
				// the key of the current flow.
				if (Utils.hasString(jsonData,
						"whatbringyoutoday_returning_csv")) {
					mReturnCustomerChoice.setCheckedData(jsonData
							.getString("whatbringyoutoday_returning_csv"));
				}
				if (Utils.hasString(jsonData, "whatbringyoutoday_csv")) {
					mNewCustomerChoice.setCheckedData(jsonData
							.getString("whatbringyoutoday_csv"));
				}
				if (PreferenceManager.getInstance(getActivity())
						.isNewCustomerFlow()) {
					if (Utils.hasString(jsonData,
							"whatbringyoutoday_otherreason")) {
						mCommentEditText.setText(jsonData
								.getString("whatbringyoutoday_otherreason"));
					}
				} else {
					if (Utils.hasString(jsonData,
							"whatbringyoutoday_returning_otherreason")) {
						mCommentEditText
								.setText(jsonData
										.getString("whatbringyoutoday_returning_otherreason"));
					}
				}
			} catch (JSONException je) {
				crashlytics.log(je.getMessage());
				je.printStackTrace();
			}
		}
	}

}
