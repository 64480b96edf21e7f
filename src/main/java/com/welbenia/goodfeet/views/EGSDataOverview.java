/*
 * Shows one session's record as a five-tab panel: an overview with title, answer and date, foot
 * and body pain views, two question lists that share one ListView, and left and right foot images.
 * setData parses a JSON object into these views, rebuilds both lists, then re-applies the current
 * tab so a visible list gets the new data. setTabSelected hides all content areas and shows the
 * one for the chosen index. onClick sends tab taps to setTabSelected and to an
 * OnTabSelectListener, and sends foot-image taps to an OnImageClickListener as base-64.
 */
package com.welbenia.goodfeet.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welbenia.goodfeet.R;
import com.welbenia.goodfeet.adapters.SurveyAdapter;
import com.welbenia.goodfeet.models.Pain;
import com.welbenia.goodfeet.models.QA;
import com.welbenia.goodfeet.util.Logger;
import com.welbenia.goodfeet.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data Overview screen
 */
public class EGSDataOverview extends RelativeLayout implements View.OnClickListener {

    private static final String TAG = "EGSDataOverview";
    /**
     * Five tab labels. Each carries its own index as a tag, which onClick reads back to pick the
     * tab.
     */
    private TextView[] mTabTextViews;
    /**
     * Index of the shown tab, 0 to 4. It is kept across setData calls, so reloading data stays on
     * the same tab.
     */
    private int mCurrentTab;
    private LinearLayout mOverviewLayout;
    private ScrollView mPainLayout;
    private ScrollView mFootImagesLayout;
    private ImageView mLeftFootImageImageView;
    private ImageView mRightFootImageImageView;
    private TextView mLeftFootImageMissingTextView;
    private TextView mRightFootImageMissingTextView;
    private TextView mTitleTextView;
    private TextView mAnswerTextView;
    private TextView mDateTextView;
    private EGSFootPainInfoView mFootPainInfoView;
    private EGSBodyPainInfoView mBodyPainInfoView;
    /**
     * Shared by tabs 2 and 3. Each switch to either tab installs a new adapter over the matching
     * list.
     */
    private ListView mQAListView;

    private OnTabSelectListener mOnTabSelectListener;
    private OnImageClickListener mOnImageClickListener;
    /**
     * Both are reset to empty at the start of each setData, so an image from earlier data is not
     * shown when the new record lacks one.
     */
    private String mLeftFootImageBase64 = "";
    private String mRightFootImageBase64 = "";
    /**
     * The QA list feeds tab 3 and the questionnaire list feeds tab 2. Each setData replaces both;
     * until then they are empty.
     */
    private List<QA> mQAList = new ArrayList<>();
    private List<QA> mQuestionnaireList = new ArrayList<>();

    /**
     * When true, the date is shown through the first-session format string rather than bare.
     */
    private boolean isFirstSession;

    public EGSDataOverview(Context context) {
        super(context);
        initView();
    }

    public EGSDataOverview(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public EGSDataOverview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public void setOnTabSelectListener(OnTabSelectListener l) {
        mOnTabSelectListener = l;
    }

    public void setIsFirstSession(boolean val) {
        isFirstSession = val;
    }

    public void setOnImageClickListener(OnImageClickListener l) {
        mOnImageClickListener = l;
    }

    /**
     * Init views on UI
     */
    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_data_overview, this, true);
        mOverviewLayout = (LinearLayout) findViewById(R.id.layout_overview);
        mPainLayout = (ScrollView) findViewById(R.id.layout_pain);
        mFootPainInfoView = (EGSFootPainInfoView) findViewById(R.id.view_foot_pain_info);
        mBodyPainInfoView = (EGSBodyPainInfoView) findViewById(R.id.view_body_pain_info);
        mQAListView = (ListView) findViewById(R.id.list_view);
        mFootImagesLayout = (ScrollView) findViewById(R.id.layout_foot_images);
        mLeftFootImageImageView = (ImageView) findViewById(R.id.img_left_foot_image);
        mLeftFootImageMissingTextView = (TextView) findViewById(R.id.txt_left_foot_image_missing);
        mRightFootImageImageView = (ImageView) findViewById(R.id.img_right_foot_image);
        mRightFootImageMissingTextView = (TextView) findViewById(R.id.txt_right_foot_image_missing);
        mLeftFootImageImageView.setOnClickListener(this);
        mRightFootImageImageView.setOnClickListener(this);
        mTitleTextView = (TextView) findViewById(R.id.txt_title);
        mAnswerTextView = (TextView) findViewById(R.id.txt_answer);
        mDateTextView = (TextView) findViewById(R.id.txt_date);

        // The array size must match the five tab ids below, since setTabSelected bounds-checks
        // against its length.
        mTabTextViews = new TextView[5];
        mTabTextViews[0] = (TextView) findViewById(R.id.txt_tab1);
        mTabTextViews[1] = (TextView) findViewById(R.id.txt_tab2);
        mTabTextViews[2] = (TextView) findViewById(R.id.txt_tab3);
        mTabTextViews[3] = (TextView) findViewById(R.id.txt_tab4);
        mTabTextViews[4] = (TextView) findViewById(R.id.txt_tab5);
        for (int i = 0; i < mTabTextViews.length; i++) {
            // The tag is boxed as an Integer, which onClick casts back with (int).
            mTabTextViews[i].setTag(i);
            mTabTextViews[i].setOnClickListener(this);
        }
        // Starts on the overview tab before any data has been set.
        setTabSelected(0);
    }

    /**
     * Set JSON data to UI
     *
     * @throws JSONException
     */
    public void setData(JSONObject jsonObject) throws JSONException {
        Logger.d(TAG, "setData: " + jsonObject.toString());
        mLeftFootImageBase64 = "";
        mRightFootImageBase64 = "";
        // The pain views are filled before the worksheet section. When a key is absent, that view
        // keeps whatever it showed before.
        if (jsonObject.has("footpain")) {
            JSONArray footPain = jsonObject.getJSONArray("footpain");
            List<Pain> footPainList = Utils.convertPainPointToListLowerCase(getContext(), footPain);
            mFootPainInfoView.setPainData(footPainList);
        }
        if (jsonObject.has("bodypain")) {
            JSONArray bodyPain = jsonObject.getJSONArray("bodypain");
            List<Pain> bodyPainList = Utils.convertPainPointToListLowerCase(getContext(), bodyPain);
            mBodyPainInfoView.setPainData(bodyPainList);
        }
        if (jsonObject.has("worksheetdata")) {
            JSONArray worksheetData = jsonObject.getJSONArray("worksheetdata");
            // Only the first worksheet entry is read. An empty array makes getJSONObject throw
            // JSONException, which reaches the caller.
            JSONObject jsonData = worksheetData.getJSONObject(0);

            //  Title
            if (Utils.hasString(jsonData, "firstname")) {
                // Newline characters are stripped from the resource string before the first name
                // is put into it.
                mTitleTextView.setText(String.format(Locale.getDefault(), getContext().getString(R.string.first_survey_title).replace("\n", ""), jsonData.getString("firstname")));
            }

            if (Utils.hasString(jsonData, "leftfootimage")) {
                mLeftFootImageBase64 = jsonData.getString("leftfootimage");
            }

            if (Utils.hasString(jsonData, "rightfootimage")) {
                mRightFootImageBase64 = jsonData.getString("rightfootimage");
            }

            //  Left Foot Image
            if (!mLeftFootImageBase64.isEmpty()) {
                // The string is decoded to bytes, then to a bitmap sampled to the summary image
                // dimensions, so the view holds a downsized copy.
                byte[] bytes = Base64.decode(mLeftFootImageBase64, Base64.DEFAULT);
                Bitmap leftFootImage = Utils.decodeSampledBitmapFromByteArray(bytes, (int) getContext().getResources().getDimension(R.dimen.summary_image_width), (int) getContext().getResources().getDimension(R.dimen.summary_image_height));
                mLeftFootImageImageView.setVisibility(View.VISIBLE);
                mLeftFootImageMissingTextView.setVisibility(View.GONE);
                mLeftFootImageImageView.setImageBitmap(leftFootImage);
            } else {
                // With no image, the image view is removed from layout and the missing-image text
                // takes its place.
                mLeftFootImageImageView.setVisibility(View.GONE);
                mLeftFootImageMissingTextView.setVisibility(View.VISIBLE);
            }

            //  Right Foot Image
            if (!mRightFootImageBase64.isEmpty()) {
                byte[] bytes = Base64.decode(mRightFootImageBase64, Base64.DEFAULT);
                Bitmap rightFootImage = Utils.decodeSampledBitmapFromByteArray(bytes, (int) getContext().getResources().getDimension(R.dimen.summary_image_width), (int) getContext().getResources().getDimension(R.dimen.summary_image_height));
                mRightFootImageImageView.setVisibility(View.VISIBLE);
                mRightFootImageMissingTextView.setVisibility(View.GONE);
                mRightFootImageImageView.setImageBitmap(rightFootImage);
            } else {
                mRightFootImageImageView.setVisibility(View.GONE);
                mRightFootImageMissingTextView.setVisibility(View.VISIBLE);
            }

            // The first-visit answer wins. The returning answer is shown only when the first fails
            // hasString.
            if (Utils.hasString(jsonData, "whatbringyoutoday_csv")) {
                mAnswerTextView.setText(Utils.reformatString(jsonData.getString("whatbringyoutoday_csv")));
            } else if (Utils.hasString(jsonData, "whatbringyoutoday_returning_csv")) {
                mAnswerTextView.setText(Utils.reformatString(jsonData.getString("whatbringyoutoday_returning_csv")));
            }

            if (Utils.hasString(jsonData, "createddate")) {
                if (isFirstSession) {
                    // The reformatted creation time is put into the first-session format string.
                    String session = String.format(Locale.getDefault(), getContext().getString(R.string.first_session_date), Utils.reformatTime(jsonData.getString("createddate")));
                    mDateTextView.setText(session);
                } else {
                    mDateTextView.setText(Utils.reformatTime(jsonData.getString("createddate")));
                }
            }

            //  Build list data
            mQAList = Utils.buildQAList(getContext(), jsonData, false);
            mQuestionnaireList = Utils.buildQuestionnaireList(getContext(), jsonData);

            // Re-applying the current tab installs a new adapter over the rebuilt list when tab 2
            // or 3 is showing.
            setTabSelected(mCurrentTab);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.img_left_foot_image) {
            String base64 = null;
            // setImageBitmap stores a BitmapDrawable, which makes this cast hold. The bitmap
            // passed on is the sampled copy re-encoded, not the string from the JSON.
            BitmapDrawable bitmapDrawable = (BitmapDrawable) mLeftFootImageImageView.getDrawable();
            // When there is no bitmap, the listener receives null.
            if (bitmapDrawable != null && bitmapDrawable.getBitmap() != null) {
                base64 = Utils.convertBitmapToBase64(bitmapDrawable.getBitmap());
            }
            mOnImageClickListener.onImageClicked(base64);
        } else if (id == R.id.img_right_foot_image) {
            String base64 = null;
            BitmapDrawable bitmapDrawable = (BitmapDrawable) mRightFootImageImageView.getDrawable();
            if (bitmapDrawable != null && bitmapDrawable.getBitmap() != null) {
                base64 = Utils.convertBitmapToBase64(bitmapDrawable.getBitmap());
            }
            mOnImageClickListener.onImageClicked(base64);
        } else {
            // Any other clicked view is one of the tab labels, whose tag is the index set in
            // initView.
            int index = (int) view.getTag();
            setTabSelected(index);
            // The listener runs only on a user tap. setTabSelected never calls it, so a listener
            // that selects a tab elsewhere cannot loop back.
            if (mOnTabSelectListener != null) mOnTabSelectListener.onTabSelected(index);
        }
    }

    /**
     * set tab is selected
     */
    public void setTabSelected(int selected) {
        // Out-of-range indices are ignored and leave the current tab unchanged.
        if (selected < 0 || selected >= mTabTextViews.length) return;
        mCurrentTab = selected;
        // Every tab is reset to the unselected colors and every content area is hidden before the
        // chosen one is highlighted and shown.
        for (TextView tabTextView : mTabTextViews) {
            tabTextView.setTextColor(getResources().getColor(R.color.text_grey));
            tabTextView.setBackgroundColor(getResources().getColor(R.color.light_grey1));
        }
        mOverviewLayout.setVisibility(View.INVISIBLE);
        mPainLayout.setVisibility(View.INVISIBLE);
        mQAListView.setVisibility(View.INVISIBLE);
        mFootImagesLayout.setVisibility(View.INVISIBLE);

        mTabTextViews[selected].setTextColor(getResources().getColor(R.color.text_white));
        mTabTextViews[selected].setBackgroundColor(getResources().getColor(R.color.grey));
        if (selected == 0) {
            mOverviewLayout.setVisibility(View.VISIBLE);
        } else if (selected == 1) {
            mPainLayout.setVisibility(View.VISIBLE);
        } else if (selected == 2) {
            mQAListView.setVisibility(View.VISIBLE);
            // A new adapter is set on each selection, so the list shows the data from the latest
            // setData.
            mQAListView.setAdapter(new SurveyAdapter(getContext(), mQuestionnaireList));
        } else if (selected == 3) {
            mQAListView.setAdapter(new SurveyAdapter(getContext(), mQAList));
            mQAListView.setVisibility(View.VISIBLE);
        } else if (selected == 4) {
            mFootImagesLayout.setVisibility(VISIBLE);
        }
    }

    /**
     * Notified with the tab index after a user taps a tab.
     */
    public interface OnTabSelectListener {
        void onTabSelected(int index);
    }

    /**
     * Receives the tapped foot image as base-64, or null when the image view holds no bitmap.
     */
    public interface OnImageClickListener {
        void onImageClicked(String base64);
    }
}
