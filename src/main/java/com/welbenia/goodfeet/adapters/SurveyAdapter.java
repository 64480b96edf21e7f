/*
 * Shows survey answers as a plain list, one row per QA with its question and answer, reusing
 * recycled rows. The adapter keeps the caller's list itself rather than a copy, so getCount and
 * getView read whatever that list holds at the time.
 */
package com.welbenia.goodfeet.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welbenia.goodfeet.R;
import com.welbenia.goodfeet.models.QA;

import java.util.List;

public class SurveyAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;

	/**
	 * @varname : mSurveys
	 * @desc : List of survey questions and answers to display
	 */
	private List<QA> mSurveys;

	public SurveyAdapter(Context context, List<QA> qas) {
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSurveys = qas;
	}

	@Override
	public int getCount() {
		return mSurveys.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A recycled row already has both text views, so only their text is reset and nothing else
	 * needs clearing.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.layout_item_survey, parent, false);
		}

		TextView txtQuestion = (TextView)convertView.findViewById(R.id.txt_question);
		TextView txtAnswer = (TextView)convertView.findViewById(R.id.txt_answer);

		txtQuestion.setText(mSurveys.get(position).getQuestion());
		txtAnswer.setText(mSurveys.get(position).getAnswer());

		return convertView;
	}
}
