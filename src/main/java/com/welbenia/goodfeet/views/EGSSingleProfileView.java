/*
 * Shows one person's worksheet: their first and last name in a text view, and their questions and
 * answers in a list backed by QAAdapter. The layout is inflated in initView, and setProfileObject
 * fills both views from a JSON object. When an image in the list is clicked, QAAdapter reports it
 * to this view, which passes the Base64 image string on to the listener set through
 * setOnImageClickListener.
 */
package com.welbenia.goodfeet.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welbenia.goodfeet.R;
import com.welbenia.goodfeet.adapters.QAAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class EGSSingleProfileView extends LinearLayout implements QAAdapter.OnImageClickListener {
    private TextView mNameTextView;
    private ListView mQAListView;
    private OnImageClickListener mOnImageClickListener;

    public interface OnImageClickListener {
        void onImageClicked(String imageBase64);
    }

    public EGSSingleProfileView(Context context) {
        super(context);
        initView();
    }

    public EGSSingleProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public EGSSingleProfileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_single_profile, this, true);
        mNameTextView = (EGSTextView) findViewById(R.id.txt_name);
        mQAListView = (ListView) findViewById(R.id.list_view);
    }

    public void setOnImageClickListener(OnImageClickListener listener) {
        this.mOnImageClickListener = listener;
    }

    public void setProfileObject(JSONObject object) throws JSONException {
        // Only the first element of "worksheetdata" is used; a missing key or an empty array
        // throws JSONException to the caller.
        JSONObject worksheetData = object.getJSONArray("worksheetdata").getJSONObject(0);

        String firstName = "";
        String lastName = "";

        // Name
        if (worksheetData.has("firstname")) {
            firstName = worksheetData.getString("firstname");
        }

        if (worksheetData.has("lastname")) {
            lastName = worksheetData.getString("lastname");
        }

        // If both names are absent, the text is just a single space.
        mNameTextView.setText(firstName + " " + lastName);
        mQAListView.setAdapter(new QAAdapter(getContext(), worksheetData, this));
    }

    @Override
    public void onImageClicked(String imageBase64) {
        // There is no null check here, so setOnImageClickListener must be called before any image
        // in the list can be clicked.
        mOnImageClickListener.onImageClicked(imageBase64);
    }
}
