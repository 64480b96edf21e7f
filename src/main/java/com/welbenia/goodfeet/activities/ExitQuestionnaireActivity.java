/*
 * Runs a four-page exit questionnaire in an EGSViewPager with paging disabled through
 * setPagingEnabled(false). Pages change through the footer buttons, the back key and fragment
 * callbacks. Button presses go to the current BaseFragment, which decides whether to call
 * onNextScreen or onBackScreen to move the pager. The purchase page reports its answer through
 * onPurchaseSelected, which stores it, makes the adapter rebuild its pages, and jumps to page 2.
 * There the adapter chooses AwesomeQuestionnaireFragment after a purchase and
 * ReasonQuestionnaireFragment otherwise. onPageSelected keeps the footer buttons and page label in
 * step with the position.
 */
package com.welbenia.goodfeet.activities;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.welbenia.goodfeet.R;
import com.welbenia.goodfeet.fragments.AwesomeQuestionnaireFragment;
import com.welbenia.goodfeet.fragments.BaseFragment;
import com.welbenia.goodfeet.fragments.FittedQuestionnaireFragment;
import com.welbenia.goodfeet.fragments.NewSessionQuestionnaireFragment;
import com.welbenia.goodfeet.fragments.PurchaseQuestionnaireFragment;
import com.welbenia.goodfeet.fragments.ReasonQuestionnaireFragment;
import com.welbenia.goodfeet.util.Logger;
import com.welbenia.goodfeet.views.EGSViewPager;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * @file ExitQuestionnaireActivity.java
 * @brief definition for the Exit Questionnaire Activity class
 * @class ExitQuestionnaireActivity
 * @ingroup com_welbenia_goodfeet_activities
 * @ingroup GoodFeet_App
 */
public class ExitQuestionnaireActivity extends BaseActivity
        implements View.OnClickListener, ViewPager.OnPageChangeListener,
        PurchaseQuestionnaireFragment.PurchaseQuestionnaireFragmentCallback, BaseFragment.BaseFragmentListener {

    private static final String TAG = ExitQuestionnaireActivity.class.getSimpleName();

    /**
     * Must match cases 0 to 3 in getItem, since any higher position gets a null fragment.
     */
    private static final int NUM_PAGES = 4;
    /**
     * Read by getItem and onPageSelected for position 2; it starts false, so until an answer
     * arrives page 2 is the reason page labelled "EQ-4".
     */
    private boolean isPurchased = false;

    private ImageButton mNextButton;
    private ImageButton mBackButton;
    private ViewPagerAdapter mViewPagerAdapter;
    private EGSViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exit_questionnaire);
        // Comes after setContentView because setUpToolbar finds the toolbar views in the inflated
        // layout.
        setUpToolbar();

        // Init ViewPager
        mViewPager = findViewById(R.id.view_pager);
        mViewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mViewPagerAdapter);
        mViewPager.setPagingEnabled(false);
        // ViewPager does not call onPageSelected for the initial page, so onCreate sets the "EQ-1"
        // label itself.
        mViewPager.addOnPageChangeListener(this);

        CirclePageIndicator circleIndicator = findViewById(R.id.viewpager_indicator);
        circleIndicator.setViewPager(mViewPager);

        // Footer
        mNextButton = findViewById(R.id.btn_footer_next);
        mBackButton = findViewById(R.id.btn_footer_back);
        mNextButton.setOnClickListener(this);
        mBackButton.setOnClickListener(this);

        //Page number
        setPageNumber("EQ-1");

        //Customer name
        setCustomerNameLabel();
    }

    @Override
    public void onClick(View v) {
        // getFragment yields null for a page the adapter has not instantiated, and null also fails
        // the instanceof check, so the press is then ignored.
        Fragment currentFragment = mViewPagerAdapter.getFragment(mViewPager.getCurrentItem());
        switch (v.getId()) {
            case R.id.btn_footer_back:
                if (currentFragment != null && currentFragment instanceof BaseFragment) {
                    ((BaseFragment) currentFragment).onBackButtonPressed();
                }
                break;
            case R.id.btn_footer_next:
                if (currentFragment != null && currentFragment instanceof BaseFragment) {
                    ((BaseFragment) currentFragment).onNextButtonPressed();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key never closes the activity directly; it leaves only
        // when the fragment calls onBackScreen on page 0.
        Fragment currentFragment = mViewPagerAdapter.getFragment(mViewPager.getCurrentItem());
        if (currentFragment != null && currentFragment instanceof BaseFragment) {
            ((BaseFragment) currentFragment).onBackButtonPressed();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Next is hidden on page 1 because that page moves on through onPurchaseSelected, and on page
     * 3 because it is the last page. Page 2 is labelled from the stored answer: "EQ-3" after a
     * purchase, "EQ-4" otherwise.
     */
    @Override
    public void onPageSelected(int position) {
        String pageNum = "";
        switch (position) {
            case 0:
                mNextButton.setVisibility(View.VISIBLE);
                mBackButton.setVisibility(View.VISIBLE);
                pageNum = "EQ-1";
                break;

            case 1:
                //Prevent do scrolling right
                mNextButton.setVisibility(View.INVISIBLE);
                mBackButton.setVisibility(View.VISIBLE);
                pageNum = "EQ-2";
                break;

            case 2:
                // Change page number depend on the Purchased question
                if(isPurchased)
                    pageNum = "EQ-3";
                else
                    pageNum = "EQ-4";

                mNextButton.setVisibility(View.VISIBLE);
                mBackButton.setVisibility(View.VISIBLE);
                break;

            case 3:
                //Prevent do scrolling right
                mNextButton.setVisibility(View.INVISIBLE);
                mBackButton.setVisibility(View.VISIBLE);
                pageNum = "EQ-5";
                break;

            default:
                break;
        }

        setPageNumber(pageNum);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /****************************************
     * Purchase question call back
     ****************************************/
    @Override
    public void onPurchaseSelected(boolean isPurchased) {
        Logger.d(TAG, "onPurchaseSelected: " + isPurchased);
        this.isPurchased = isPurchased;
        // Because getItemPosition returns POSITION_NONE, this drops and recreates every page. Page
        // 2 is therefore rebuilt with the fragment that matches the new answer before the pager
        // moves to it.
        mViewPagerAdapter.notifyDataSetChanged();
        mViewPager.setCurrentItem(2);
    }

    /****************************************
     * BaseFragment callback
     ****************************************/
    @Override
    public void onNextScreen() {
        // From page 3 this asks for position 4; the pager clamps positions to count minus one, so
        // it stays on the last page.
        int nextPage = mViewPager.getCurrentItem();
        mViewPager.setCurrentItem(++nextPage);
    }

    @Override
    public void onBackScreen() {
        int prevPage = mViewPager.getCurrentItem();
        // Back on the first page ends the questionnaire instead of moving the pager.
        if(prevPage == 0){
            finish();
        }
        else{
            mViewPager.setCurrentItem(--prevPage);
        }
    }

    /****************************************
     * Adapter
     ****************************************/
    private class ViewPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps each position to its live fragment. instantiateItem fills it, destroyItem empties
         * it, and getFragment reads it for the footer and back-key handlers.
         */
        private SparseArray<Fragment> fragmentSparseArray = new SparseArray<>();

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside 0 to 3 fall through and return null.
            BaseFragment fragment = null;
            switch (position) {
                case 0:
                    fragment = FittedQuestionnaireFragment.newInstance();
                    break;
                case 1:
                    fragment = PurchaseQuestionnaireFragment.newInstance();
                    ((PurchaseQuestionnaireFragment) fragment).setCallback(ExitQuestionnaireActivity.this);
                    break;
                case 2:
                    /*check purchased*/
                    if (isPurchased) {
                        fragment = AwesomeQuestionnaireFragment.newInstance();
                    } else {
                        fragment = ReasonQuestionnaireFragment.newInstance();
                    }
                    break;
                case 3:
                    fragment = NewSessionQuestionnaireFragment.newInstance();
                    break;
                default:
                    break;
            }

            if (fragment != null) {
                fragment.setFragmentListener(ExitQuestionnaireActivity.this);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass can return a fragment kept from saved state without calling getItem.
            // The purchase callback is therefore attached again here so the answer still reaches
            // this activity.
            Fragment createdFragment = (Fragment) super.instantiateItem(container, position);

            if (createdFragment instanceof PurchaseQuestionnaireFragment) {
                ((PurchaseQuestionnaireFragment) createdFragment)
                        .setCallback(ExitQuestionnaireActivity.this);
            }
            fragmentSparseArray.put(position, createdFragment);
            return createdFragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragmentSparseArray.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as changed makes notifyDataSetChanged recreate them all rather
            // than reuse the old ones.
            return POSITION_NONE;
        }

        public Fragment getFragment(int position) {
            return fragmentSparseArray.get(position);
        }
    }

}
