/*
 * Shows two EGSDataOverview panels side by side. The left panel holds the current profile record,
 * marked as a first session. The right panel pages through an array of previous sessions, using
 * back and next buttons that wrap around. Tab selection is mirrored between the panels through
 * their tab listeners, and foot-image taps from either panel are passed on to this view's own
 * OnImageClickListener. setProfileObject must run before the buttons are used, because paging
 * reads the stored array.
 */
package com.welbenia.goodfeet.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.welbenia.goodfeet.R;
import com.welbenia.goodfeet.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Double View to show profile of User
 */
public class EGSDoubleProfileView extends LinearLayout implements View.OnClickListener, EGSDataOverview.OnImageClickListener {

    private static final String TAG = "EGSDoubleProfileView";
    private EGSDataOverview mLeftDataView;
    private EGSDataOverview mRightDataView;
    private ImageButton mBackButton;
    private ImageButton mNextButton;
    /**
     * Index into mData of the session shown on the right. setRightData wraps it into range.
     */
    private int mCurrentPage;
    private JSONArray mData;
    private OnImageClickListener mOnImageClickListener;

    public EGSDoubleProfileView(Context context) {
        super(context);
        initView();
    }

    public EGSDoubleProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public EGSDoubleProfileView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * init views on UI
     */
    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_double_profile, this, true);
        mLeftDataView = (EGSDataOverview) findViewById(R.id.view_data_left);
        mRightDataView = (EGSDataOverview) findViewById(R.id.view_data_right);
        mLeftDataView.setOnImageClickListener(this);
        mRightDataView.setOnImageClickListener(this);
        mBackButton = (ImageButton) findViewById(R.id.btn_back);
        mNextButton = (ImageButton) findViewById(R.id.btn_next);
        // Only the left panel gets the first-session date format.
        mLeftDataView.setIsFirstSession(true);
        mBackButton.setOnClickListener(this);
        mNextButton.setOnClickListener(this);
    }

    public void setOnImageClickListener(OnImageClickListener l) {
        mOnImageClickListener = l;
    }

    /**
     * Set JSON array data to UI
     *
     * @throws JSONException
     */
    public void setProfileObject(JSONObject jsonObject, JSONArray previousSessions) throws JSONException {
        mData = previousSessions;
        // Each new profile starts the right panel at the first previous session.
        mCurrentPage = 0;
        mLeftDataView.setData(jsonObject);
        setRightData();
        // With exactly one previous session there is nothing to page through, so both buttons are
        // hidden.
        if(previousSessions.length() == 1) {
            mNextButton.setVisibility(GONE);
            mBackButton.setVisibility(GONE);
        } else {
            mNextButton.setVisibility(VISIBLE);
            mBackButton.setVisibility(VISIBLE);
        }

        // Each panel forwards user tab taps to the other. setTabSelected does not call the
        // listener back, so the mirroring stops after one hop.
        mLeftDataView.setOnTabSelectListener(new EGSDataOverview.OnTabSelectListener() {
            @Override
            public void onTabSelected(int index) {
                mRightDataView.setTabSelected(index);
            }
        });

        mRightDataView.setOnTabSelectListener(new EGSDataOverview.OnTabSelectListener() {
            @Override
            public void onTabSelected(int index) {
               mLeftDataView.setTabSelected(index);
            }
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_back) {
            // The page may leave the valid range here; setRightData wraps it back.
            mCurrentPage--;
        } else if (id == R.id.btn_next) {
            mCurrentPage++;
        }
        setRightData();
    }

    /**
     * Set JSON data for right view
     */
    private void setRightData() {
        Logger.d(TAG, "setRightData, mCurrentPage: " + mCurrentPage);
        // Wrap-around example with three sessions: back from page 0 gives -1, which becomes 2;
        // next from page 2 gives 3, which becomes 0.
        if (mCurrentPage < 0) {
            mCurrentPage = mData.length() - 1;
        } else if (mCurrentPage >= mData.length()) {
            mCurrentPage = 0;
        }
        // With an empty array the page resets to 0 and getJSONObject throws. The exception is
        // caught and printed, so the right panel keeps its previous data.
        try {
            mRightDataView.setData(mData.getJSONObject(mCurrentPage));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onImageClicked(String base64) {
        mOnImageClickListener.onImageClicked(base64);
    }

    public interface OnImageClickListener {
        void onImageClicked(String base64);
    }
}
