/*
 * Lists users with name, contact details, last session date and fitter, with a checkbox marking at
 * most one selected user. The constructor sorts the caller's list in place, newest last session
 * first, and then clears the selection in mBooleanArray, which is keyed by row position.
 * setSelectedUser toggles one position and clears the others, getView mirrors that state in each
 * row's checkbox, and getSelectedUser returns the user at the first checked position.
 */
package com.welbenia.goodfeet.adapters;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welbenia.goodfeet.R;
import com.welbenia.goodfeet.models.User;
import com.welbenia.goodfeet.util.Utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UserSessionAdapter extends BaseAdapter {

	private Context mContext;
	private List<User> mUsers;
	private SparseBooleanArray mBooleanArray;

	public UserSessionAdapter(Context context, List<User> users) {
		this.mContext = context;
		this.mUsers = users;

		// Sort by last session date (descending)
		Collections.sort(mUsers, new Comparator<User>() {
			/**
			 * @param user1
			 * @param user2
			 * @return Order by last session date (descending)
			 */
			@Override
			public int compare(User user1, User user2) {
				// Two users are ordered only when both have a date; if either date is null the
				// pair compares as equal.
				boolean isLastDateExist = (user1.getLastSessionDate() != null) && (user2.getLastSessionDate() != null);
				// The arguments are swapped, user2 against user1, to get descending order, so the
				// most recent session comes first.
				return isLastDateExist ? user2.getLastSessionDate().compareTo(user1.getLastSessionDate()) : 0;
			}
		});

		// Initial check nothing
		mBooleanArray = new SparseBooleanArray(users.size());
		for (int i=0; i<mUsers.size(); i++) {
			mBooleanArray.put(i, false);
		}
	}

	@Override
	public int getCount() {
		return mUsers.size();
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
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_item_user_session, parent, false);
		}

		TextView txtFirstName = (TextView)convertView.findViewById(R.id.txt_first_name);
		TextView txtLastName =(TextView)convertView.findViewById(R.id.txt_last_name);
		TextView txtEmail =(TextView)convertView.findViewById(R.id.txt_email_name);
		TextView txtPhone =(TextView)convertView.findViewById(R.id.txt_phone_name);
		TextView txtLastSessionDate =(TextView)convertView.findViewById(R.id.txt_last_session);
		TextView txtFitter =(TextView)convertView.findViewById(R.id.txt_fitter_name);
		CheckBox checkbox = (CheckBox)convertView.findViewById(R.id.checkbox);

		// Set position
		checkbox.setTag(position);

		// Set the state
		checkbox.setChecked(mBooleanArray.get(position));

		User user = mUsers.get(position);			
		txtFirstName.setText(user.getFirstName());
		txtLastName.setText(user.getLastName());
		txtEmail.setText(user.getEmail());
		txtPhone.setText(user.getPhone());
		txtLastSessionDate.setText(Utils.reformatTime(user.getLastSessionDate()));
		txtFitter.setText(user.getFitter());

		// The checkbox cannot be toggled by touch, so its state changes only when setSelectedUser
		// updates mBooleanArray and the row is drawn again.
		checkbox.setClickable(false);

		return convertView;
	}

	/**
	 * @return Current selected user
	 */
	public User getSelectedUser() {
		// Keys 0 to size-1 match list positions because the constructor put one entry per user.
		for(int i=0; i<mBooleanArray.size(); i++) {
			boolean checked = mBooleanArray.get(i);
			if (checked) {
				return mUsers.get(i);
			}
		}
		return null;
	}

	/**
	 * Set current selected user
	 * @param position
	 */
	public void setSelectedUser(int position) {
		if (position < 0 || position > mBooleanArray.size()) {
			return;
		}

		// If position 3 is checked, calling with 3 clears everything; calling with 0 clears 3 and
		// checks 0. Nothing here refreshes the list, so rows show the change only once redrawn.
		boolean checked = mBooleanArray.get(position);
		for(int i=0; i<mBooleanArray.size(); i++) {
			mBooleanArray.put(i, false);
		}
		mBooleanArray.put(position, !checked);
	}
}
