/*
 * Final introduction screen that shows one vertical tab per category read from the local database,
 * and renders each tab's products as HTML pages in a web view. For categories with ids 2, 3 and 4,
 * an extra page built from the application's user data is appended, so the user's answers appear
 * alongside the stored content. The in-page back and next buttons step through the pages of the
 * selected tab and wrap at both ends. The host activity's next button is shown only while tab
 * index 3 is selected.
 */
package com.welbenia.goodfeet.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welbenia.goodfeet.R;
import com.welbenia.goodfeet.activities.GoodFeetApplication;
import com.welbenia.goodfeet.activities.HomeActivity;
import com.welbenia.goodfeet.database.CategoryController;
import com.welbenia.goodfeet.models.Category;
import com.welbenia.goodfeet.models.Product;
import com.welbenia.goodfeet.util.HtmlBuilder;
import com.welbenia.goodfeet.views.EGSVerticalTabView;
import com.welbenia.goodfeet.views.EGSWebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class FinalIntroductionFragment extends BaseFragment implements View.OnClickListener,
        EGSVerticalTabView.OnTabClickListener {

    public static final String FRAGMENT_TAG = FinalIntroductionFragment.class.getSimpleName();

    private static final String PAGE_NUMBER = "FIF";

    private EGSVerticalTabView mTabView;
    private EGSWebView mContentWebView;

    /**
     * Filled in onViewCreated in the same order as the tab titles, so tab i maps to category i
     * when setContentView looks up products by mCurrentTab.
     */
    private List<Category> mCategories = new ArrayList<>();

    /**
     * Both start at 0, so the first tab's first page is shown before any click; mCurrentPage goes
     * back to 0 on each tab change.
     */
    private int mCurrentTab;
    private int mCurrentPage;

    /**
     * Set only when the hosting activity is a HomeActivity and cleared in onDetach; onTabClick
     * checks it for null before use.
     */
    private HomeActivity mHomeActivity;

    public static FinalIntroductionFragment newInstance() {

        return new FinalIntroductionFragment();
    }

    public FinalIntroductionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof HomeActivity)
            mHomeActivity = (HomeActivity) activity;
        else
            mHomeActivity = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mHomeActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mPageNumber = PAGE_NUMBER;

        return inflater.inflate(R.layout.fragment_final_introduction, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mContentWebView = view.findViewById(R.id.webview_conent);
        view.findViewById(R.id.btn_back).setOnClickListener(this);
        view.findViewById(R.id.btn_next).setOnClickListener(this);

        mTabView = view.findViewById(R.id.view_vertical_tab);
        mTabView.setOnTabClickListener(this);

        // The database is closed as soon as the categories are read, and they are kept in memory
        // after that.
        CategoryController categoryController = new CategoryController(getActivity());
        mCategories = categoryController.getCategories();
        categoryController.closeDatabase();

        List<String> tabTitles = new ArrayList<>();
        for (Category category : mCategories) {

            tabTitles.add(category.getName());

            // When user data is null, each category keeps only its stored products.
            GoodFeetApplication app = (GoodFeetApplication) getActivity().getApplication();
            if (app.getUserData() != null) {
                try {

                    // The generated page is appended after the category's stored products, so with
                    // two stored pages it becomes page index 2. A null result from HtmlBuilder
                    // adds nothing.
                    if (category.getId() == 2) {
                        String html = HtmlBuilder.buildWorkEnvironmentData(getActivity(), app.getUserData());
                        if (html != null) {
                            Product product = new Product();
                            product.setCategoryID(category.getId());
                            product.setContent(html);
                            category.getProducts().add(product);
                        }

                    } else if (category.getId() == 3) {
                        String html = HtmlBuilder.buildPlayingData(getActivity(), app.getUserData());
                        if (html != null) {
                            Product product = new Product();
                            product.setCategoryID(category.getId());
                            product.setContent(html);
                            category.getProducts().add(product);
                        }

                    } else if (category.getId() == 4) {
                        String html = HtmlBuilder.buildDowntimeData(getActivity(), app.getUserData());
                        if (html != null) {
                            Product product = new Product();
                            product.setCategoryID(category.getId());
                            product.setContent(html);
                            category.getProducts().add(product);
                        }
                    }

                } catch (JSONException e) {
                    // A JSONException skips only this category's extra page; the loop goes on with
                    // the next category.
                    e.printStackTrace();
                }
            }
        }

        // An empty category list leaves the tab view's titles untouched.
        if (tabTitles.size() > 0)
            mTabView.setTabTitle(tabTitles);

        setContentView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-shows the host's next button on resume when the final tab is still selected.
        if (mCurrentTab == 3)
            mHomeActivity.setNextButtonVisibility(View.VISIBLE);
    }

    @Override
    public void onTabClick(int index) {

        mCurrentTab = index;
        // A newly selected tab always starts at its first page.
        mCurrentPage = 0;

        if (mCurrentTab == 3 && mHomeActivity != null)
            mHomeActivity.setNextButtonVisibility(View.VISIBLE);
        else if (mHomeActivity != null)
            mHomeActivity.setNextButtonVisibility(View.GONE);

        setContentView();
    }

    /**
     * Advances one tab per call. From tab index 3 or beyond it leaves the screen through
     * onNextButtonPressed instead.
     */
    public void nextSession() {

        if (mTabView.getCurrentTab() >= 3)
            onNextButtonPressed();
        else
            mTabView.setSelectedTab(mTabView.getCurrentTab() + 1);
    }

    @Override
    public void onClick(View view) {

        // Only moves the page counter, and setContentView then wraps it into range. For example,
        // with 3 pages, next from page 2 gives 3, which wraps to 0; back from page 0 gives -1,
        // which wraps to 2.
        switch (view.getId()) {
            case R.id.btn_back:
                --mCurrentPage;
                break;

            case R.id.btn_next:
                ++mCurrentPage;
                break;
        }

        setContentView();
    }

    private void setContentView() {

        // An out-of-range tab, or a tab with no products, loads nothing and leaves the web view on
        // its previous page.
        if (mCurrentTab >= 0 && mCurrentTab < mCategories.size()) {

            List<Product> products = mCategories.get(mCurrentTab).getProducts();
            if (products != null && products.size() > 0) {
                // Wrap the page index around at both ends
                if (mCurrentPage < 0)
                    mCurrentPage = products.size() - 1;

                else if (mCurrentPage >= products.size())
                    mCurrentPage = 0;

                mContentWebView.loadData(products.get(mCurrentPage).getContent());
            }
        }
    }

    /**
     * Tab index 3 counts as the last tab here and in onResume, onTabClick and nextSession,
     * whatever number of categories was loaded.
     */
    public boolean isFinalTab() {
        return mCurrentTab == 3;
    }

    @Override
    public void onNextButtonPressed() {
        // Leaves the screen directly; nothing is saved or posted.
        nextScreen();
    }

    @Override
    public void onBackButtonPressed() {
        backScreen();
    }
}
