/*
 * Shows a pager of videos read from the local database, plus two rows that each open an image page
 * in a dialog. The title and subtitle switch to a personalized version when the stored current
 * step is 16 or more. Next and Back only move between screens and save nothing.
 */
package com.welbenia.goodfeet.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.welbenia.goodfeet.R;
import com.welbenia.goodfeet.activities.GoodFeetApplication;
import com.welbenia.goodfeet.adapters.VideoViewPagerAdapter;
import com.welbenia.goodfeet.database.VideoController;
import com.welbenia.goodfeet.models.User;
import com.welbenia.goodfeet.models.Video;
import com.welbenia.goodfeet.util.PreferenceManager;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class EntertainmentFragment extends BaseFragment implements View.OnClickListener {

    public static final String FRAGMENT_TAG = EntertainmentFragment.class.getSimpleName();
    private static final String PAGE_NUMBER = "EF";

    private TextView mTitleTextView;
    private TextView mSubTitleTextView;

    public static EntertainmentFragment newInstance() {
        return new EntertainmentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPageNumber = PAGE_NUMBER;
        return inflater.inflate(R.layout.fragment_entertainment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTitleTextView = (TextView) view.findViewById(R.id.txt_title);
        mSubTitleTextView = (TextView) view.findViewById(R.id.txt_subtitle);

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager);

        view.findViewById(R.id.layout_list_shoes).setOnClickListener(this);
        view.findViewById(R.id.layout_list_support).setOnClickListener(this);

        // The database is opened, read and closed here, before the video list is handed to the
        // pager adapter.
        VideoController vidCon = new VideoController(getActivity());
        List<Video> videos = vidCon.getVideos();
        vidCon.closeDatabase();

        viewPager.setAdapter(new VideoViewPagerAdapter(getActivity(), videos));

        CirclePageIndicator indicator = (CirclePageIndicator)view.findViewById( R.id.viewpager_indicator);
        indicator.setViewPager(viewPager);

        // With two or fewer videos, the help text and page indicator are hidden; with three or
        // more they show. INVISIBLE keeps their layout space.
        if (videos.size() <= 2) {
            view.findViewById(R.id.txt_help).setVisibility(View.INVISIBLE);
            indicator.setVisibility(View.INVISIBLE);
        }

        // Called from onViewCreated, so the title check runs once each time the view is created.
        setUserData();
    }

    /**
     * Only reads data. It leaves the default texts when there is no user-data object or no
     * "currentstep" key, and optInt gives 0 for a value that is not a number.
     */
    private void setUserData() {
        GoodFeetApplication application = (GoodFeetApplication) getActivity().getApplication();
        if (application.getUserData() != null) {
            JSONObject object = application.getUserData();
            if (object.has("currentstep")) {
                int stepScreen = object.optInt("currentstep");
                // Steps 16 and up get the personalized texts. A currentstep of 15, as the profile
                // screens store, keeps the defaults.
                if (stepScreen >= 16) {
                    User user = PreferenceManager.getInstance(getActivity()).getUser();
                    if (user != null) {
                        // The first name is formatted into the title string. The subtitle below is
                        // set even when no User is stored, leaving the default title with the new
                        // subtitle.
                        mTitleTextView.setText(String.format(Locale.getDefault(), getString(R.string.entertainment_title_1), user.getFirstName()));
                    }
                    mSubTitleTextView.setText(R.string.entertainment_subtitle_1);
                }
            }
        }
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
    public void onClick(View view) {
        // Each row opens a fixed image address; other view ids are ignored.
        switch (view.getId()) {
            case R.id.layout_list_shoes:
                showWebDialog("https://store.example/wp-content/uploads/2021/04/shoes_resized-1.png");
                break;
            case R.id.layout_list_support:
                showWebDialog("https://store.example/wp-content/uploads/2021/04/archsupports_resized.png");
                break;
        }
    }

    /**
     * Any dialog already shown under the same tag is removed in the same transaction that shows
     * the new one, so only one web dialog is open at a time.
     */
    private void showWebDialog(String url) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag(WebDialogFragment.FRAGMENT_TAG);
        if (prev != null) {
            ft.remove(prev);
        }

        WebDialogFragment.newInstance(url).show(ft, WebDialogFragment.FRAGMENT_TAG);
    }

}
