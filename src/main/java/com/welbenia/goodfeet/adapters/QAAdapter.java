/*
 * Builds a read-only summary list from one JSON object: a first row with email and phone number,
 * then rows of up to two questions and answers each, then a last row with left and right foot
 * images decoded from Base64 text. Both constructors read the same optional JSON keys, leaving
 * missing ones as empty strings, and split the list from Utils.buildQAList into pages. Row
 * positions map straight onto mQAList, whose index 0 is an empty placeholder for the user-info
 * row, and getCount adds one for the image row. Taps on a foot image pass its Base64 text to an
 * optional OnImageClickListener.
 */
package com.welbenia.goodfeet.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbenia.goodfeet.R;
import com.welbenia.goodfeet.models.QA;
import com.welbenia.goodfeet.util.Utils;
import com.welbenia.goodfeet.views.EGSEditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QAAdapter extends BaseAdapter implements View.OnClickListener {
	/**
	 * Questions per row; getView fills at most two question and answer slots, so this must not
	 * exceed 2 or extra entries on a page go unshown.
	 */
	private static final int ITEM_PER_PAGE = 2;

	private Context mContext;
	private LayoutInflater mInflater;

	private String mEmail = "";
	private String mPhoneNumber = "";
	private String mLeftFootImageBase64 = "";
	private String mRightFootImageBase64 = "";

	private OnImageClickListener mOnImageClickListener;

	/**
	 * @varname : mQAList
	 * @desc : List of data to display
	 */
	private ArrayList<ArrayList<QA>> mQAList;

	/**
	 * Same steps as the two-argument constructor, but also keeps a listener for foot-image taps.
	 */
	public QAAdapter(Context context, JSONObject jsonObject, OnImageClickListener onImageClickListener) throws JSONException {
		mContext = context;
		mOnImageClickListener = onImageClickListener;

		if (jsonObject.has("email")) {
			mEmail = jsonObject.getString("email");
		}
		if (jsonObject.has("phonenumber")) {
			mPhoneNumber = jsonObject.getString("phonenumber");
		}
		if (jsonObject.has("leftfootimage")) {
			mLeftFootImageBase64 = jsonObject.getString("leftfootimage");
		}
		if (jsonObject.has("rightfootimage")) {
			mRightFootImageBase64 = jsonObject.getString("rightfootimage");
		}

		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mQAList = new ArrayList<ArrayList<QA>>();

		// Add item for email and phone
		mQAList.add(new ArrayList<QA>());
		
		List<QA> qaList = Utils.buildQAList(mContext, jsonObject, true);

		// Rounds up: 5 questions give 5 / 2 = 2 with remainder 1, so 3 pages holding 2, 2 and 1;
		// an empty list gives no pages.
		int totalPages = qaList.size() / ITEM_PER_PAGE;
		if (qaList.size() % ITEM_PER_PAGE != 0) {
			totalPages += 1;
		}

		for (int i = 0; i < totalPages; i++) {
			ArrayList<QA> qas = new ArrayList<QA>();
			for (int j = 0; j < ITEM_PER_PAGE; j++) {
				// Index into the flat list for slot j of page i; the bound check lets the last
				// page be short.
				int index = i * ITEM_PER_PAGE + j;
				if (index < qaList.size()) {
					qas.add(qaList.get(index));
				}
			}
			// Page i lands at mQAList index i + 1 because index 0 already holds the placeholder.
			mQAList.add(qas);
		}
	}

	/**
	 * Leaves mOnImageClickListener null, which onClick checks before reporting a tap.
	 */
	public QAAdapter(Context context, JSONObject jsonObject) throws JSONException {
		mContext = context;

		if (jsonObject.has("email")) {
			mEmail = jsonObject.getString("email");
		}
		if (jsonObject.has("phonenumber")) {
			mPhoneNumber = jsonObject.getString("phonenumber");
		}
		if (jsonObject.has("leftfootimage")) {
			mLeftFootImageBase64 = jsonObject.getString("leftfootimage");
		}
		if (jsonObject.has("rightfootimage")) {
			mRightFootImageBase64 = jsonObject.getString("rightfootimage");
		}

		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mQAList = new ArrayList<ArrayList<QA>>();

		// Add item for email and phone
		mQAList.add(new ArrayList<QA>());
		
		List<QA> qaList = Utils.buildQAList(mContext, jsonObject, true);

		int totalPages = qaList.size() / ITEM_PER_PAGE;
		if (qaList.size() % ITEM_PER_PAGE != 0) {
			totalPages += 1;
		}

		for (int i = 0; i < totalPages; i++) {
			ArrayList<QA> qas = new ArrayList<QA>();
			for (int j = 0; j < ITEM_PER_PAGE; j++) {
				int index = i * ITEM_PER_PAGE + j;
				if (index < qaList.size()) {
					qas.add(qaList.get(index));
				}
			}
			mQAList.add(qas);
		}
	}

	/**
	 * With 5 questions mQAList has 4 entries, so there are 5 rows: 0 is user info, 1 to 3 are
	 * questions, 4 is images.
	 */
	@Override
	public int getCount() {
		// One more row after the question pages: the foot images
		return mQAList.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every branch inflates a new view and ignores convertView, since the three row kinds use
		// different layouts.
		if (position == 0) {
			View linUserInfo = mInflater.inflate(R.layout.layout_item_user_info, parent, false);
			EGSEditText editEmail = (EGSEditText) linUserInfo.findViewById(R.id.edit_email);
			EGSEditText editPhone =(EGSEditText) linUserInfo.findViewById(R.id.edit_phone);

			// Disable
			editEmail.setEnabled(false);
			// Both fields are disabled so the row only displays the stored values.
			editPhone.setEnabled(false);

			editEmail.setText(mEmail);
			editPhone.setText(mPhoneNumber);

			return linUserInfo;
		}
		else if (position == getCount() - 1) {
			View linFoot = mInflater.inflate(R.layout.layout_item_left_right_foot_images, parent, false);
			
			ImageView imgLeftFoot =(ImageView)linFoot.findViewById(R.id.img_left_foot_captured);
			ImageView imgRightFoot =(ImageView)linFoot.findViewById(R.id.img_right_foot_captured);

			imgLeftFoot.setOnClickListener(this);
			imgRightFoot.setOnClickListener(this);

			TextView txtLeftFootMissing = (TextView) linFoot.findViewById(R.id.txt_left_foot_image_missing);
			TextView txtRightFootMissing = (TextView) linFoot.findViewById(R.id.txt_right_foot_image_missing);

			// An empty string means the JSON had no image for that side; the image view is then
			// hidden and the missing-image text shown in its place.
			Bitmap footBitmap = null;
			if (!"".equals(mLeftFootImageBase64)) {
				// Decode the Base64 image
				byte[] image = Base64.decode(mLeftFootImageBase64, Base64.DEFAULT); 

				// getDimension returns pixels as a float; the cast drops the fraction before the
				// target size is passed along with the decoded bytes.
				int reqWidth = (int)parent.getResources().getDimension(R.dimen.summary_image_width);
				int reqHeight = (int)parent.getResources().getDimension(R.dimen.summary_image_height);

				footBitmap = Utils.decodeSampledBitmapFromByteArray(image, reqWidth, reqHeight);				
				imgLeftFoot.setVisibility(View.VISIBLE);
				txtLeftFootMissing.setVisibility(View.GONE);
				imgLeftFoot.setImageBitmap(footBitmap);
			}
			else{
				imgLeftFoot.setVisibility(View.GONE);
				txtLeftFootMissing.setVisibility(View.VISIBLE);
			}

			if (!"".equals(mRightFootImageBase64)) {
				// Decode the Base64 image
				byte[] image = Base64.decode(mRightFootImageBase64, Base64.DEFAULT); 

				int reqWidth = (int)parent.getResources().getDimension(R.dimen.summary_image_width);
				int reqHeight = (int)parent.getResources().getDimension(R.dimen.summary_image_height);

				footBitmap = Utils.decodeSampledBitmapFromByteArray(image, reqWidth, reqHeight);
				imgRightFoot.setVisibility(View.VISIBLE);
				txtRightFootMissing.setVisibility(View.GONE);
				imgRightFoot.setImageBitmap(footBitmap);
			}
			else{
				imgRightFoot.setVisibility(View.GONE);
				txtRightFootMissing.setVisibility(View.VISIBLE);
			}

			return linFoot;
		}
		else {
			View view = mInflater.inflate(R.layout.layout_item_qa, parent, false);

			// Position indexes mQAList directly, so positions 1 to getCount() - 2 reach the
			// question pages; a page with one entry hides the second question and answer.
			List<QA> qas = mQAList.get(position);
			if (qas.size() != 0) {
				TextView question1 = (TextView)view.findViewById(R.id.txt_question1);
				TextView answer1 = (TextView)view.findViewById(R.id.txt_answer1);
				question1.setText(qas.get(0).getQuestion());
				answer1.setText(qas.get(0).getAnswer());
				question1.setVisibility(View.VISIBLE);
				answer1.setVisibility(View.VISIBLE);

				TextView question2 = (TextView)view.findViewById(R.id.txt_question2);
				TextView answer2 = (TextView)view.findViewById(R.id.txt_answer2);
				if (qas.size() > 1) {
					question2.setText(qas.get(1).getQuestion());
					answer2.setText(qas.get(1).getAnswer());
					question2.setVisibility(View.VISIBLE);
					answer2.setVisibility(View.VISIBLE);
				}
				else {
					question2.setVisibility(View.GONE);
					answer2.setVisibility(View.GONE);
				}
			}
			return view;
		}
	}

	/**
	 * Both image views share this adapter as listener and are told apart by view id; an image
	 * hidden with GONE takes no taps, so only a side that has an image reaches the listener.
	 */
	@Override
	public void onClick(View v) {
		// The two-argument constructor sets no listener
		if (mOnImageClickListener == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.img_left_foot_captured:
		{
			mOnImageClickListener.onImageClicked(mLeftFootImageBase64);
		}
		break;
		case R.id.img_right_foot_captured:
		{
			mOnImageClickListener.onImageClicked(mRightFootImageBase64);
		}
		break;
		}
	}

	/**
	 * Receives the Base64 text of the tapped foot image, not a decoded bitmap.
	 */
	public interface OnImageClickListener {
		public void onImageClicked(String imageBase64);
	}
}
