/*
 * Gives each subclass activity a fullscreen window, a shared toolbar, and header labels for
 * customer name, page number, session type and version. onCreate registers the activity for
 * preference changes, and each change reruns updateToolbar. updateToolbar reads the stored fitter
 * and store IDs and looks each one up through its database controller. Subclasses must call
 * setContentView before setUpToolbar and the label setters, because these find their views by ID,
 * and the label setters do nothing when a view is absent. The settings popup leads to a PIN login
 * dialog, the settings screen, or a restart of the home wizard.
 */
package com.welbenia.goodfeet.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.welbenia.goodfeet.R;
import com.welbenia.goodfeet.database.SalePersonController;
import com.welbenia.goodfeet.database.StoreController;
import com.welbenia.goodfeet.fragments.AdminDialogFragment;
import com.welbenia.goodfeet.models.SalePerson;
import com.welbenia.goodfeet.models.Store;
import com.welbenia.goodfeet.util.Logger;
import com.welbenia.goodfeet.util.PreferenceManager;
import com.welbenia.goodfeet.util.Utils;
import com.welbenia.goodfeet.views.EGSTextView;

/**
 * @file BaseActivity.java
 * @brief Base activity of the application. Generally all the activities should extends this to have setting pop up menu
 * @class BaseActivity
 * @ingroup com_welbenia_goodfeet_activities
 * @ingroup GoodFeet_App
 */
public abstract class BaseActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

    private final static String TAG = BaseActivity.class.getSimpleName();

    /**
     * The view fields are looked up again on every setter call rather than once, so each holds
     * only the result of the latest findViewById.
     */
    private TextView mCustomerNameTextView;
    private TextView mPageNumberTextView;
    private TextView versionLabel;
    private TextView mSessionTypeTextView;

    /*Setting menu*/
    private TextView mStoreTextView;
    private Button mLogoutButton;
    private TextView mSaleNameTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Hide the status bar at the top
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Registers this activity so that any preference write, including saveFitterID and
        // clearFitterID below, reaches onSharedPreferenceChanged and refreshes the toolbar.
        PreferenceManager.getInstance(this).registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Fills the customer label from Utils.getUserFullNameString; layouts without that view are
     * skipped.
     */
    public void setCustomerNameLabel(){
        mCustomerNameTextView = findViewById(R.id.customerNameTextVIew);

        if(mCustomerNameTextView != null)
            mCustomerNameTextView.setText(Utils.getUserFullNameString(this));
    }

    public void clearCustomerNameLabel(){
        mCustomerNameTextView = findViewById(R.id.customerNameTextVIew);

        if(mCustomerNameTextView != null){
            mCustomerNameTextView.setText("");
        }
    }

    /**
     * Shows "PRACTICE SESSION" only while the practice-session preference is true; otherwise
     * writes an empty string so an earlier value does not linger.
     */
    public void setSessionTypeLabel(){
        mSessionTypeTextView = findViewById(R.id.txt_session_type);

        if(mSessionTypeTextView != null){
            if(PreferenceManager.getInstance(this).getIsPracticeSession())
                mSessionTypeTextView.setText("PRACTICE SESSION");
            else
                mSessionTypeTextView.setText("");
        }
    }

    /**
     * Sets only the page label; unlike setPageNumber it leaves the version label alone.
     */
    public void setPageNumberNonFragment(String pageNum){
        mPageNumberTextView = (EGSTextView) findViewById(R.id.txt_pageNumber);

        if(mPageNumberTextView != null)
            mPageNumberTextView.setText(pageNum);
    }

    /**
     * Sets the page label, then shows the version text only when that label now reads exactly
     * "WF"; for example "EQ-1" clears the version label.
     */
    public void setPageNumber(String pageNum){

        mPageNumberTextView = (EGSTextView) findViewById(R.id.txt_pageNumber);

        if(mPageNumberTextView != null)
            mPageNumberTextView.setText(pageNum);

        versionLabel = findViewById(R.id.txt_version_num);

        if(versionLabel != null) {
            if ("WF".contentEquals(mPageNumberTextView.getText())) {
                versionLabel.setText("Version: 3.8.0.2");
            } else
                versionLabel.setText("");
        }
    }

    /**
     * Call after setContentView; nothing is wired when the layout has no tool_bar view. Each tap
     * on the settings button builds a fresh PopupMenu, and this activity handles its item clicks.
     */
    protected void setUpToolbar() {
        Toolbar toolbar = findViewById(R.id.tool_bar);

        if(toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
            }

            final ImageButton settingButton = findViewById(R.id.btn_setting);
            settingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popupMenu = new PopupMenu(BaseActivity.this, settingButton);
                    popupMenu.inflate(R.menu.popup_menu);
                    popupMenu.setOnMenuItemClickListener(BaseActivity.this);
                    popupMenu.show();
                }
            });

            mSaleNameTextView = findViewById(R.id.txt_fitter);
            mStoreTextView = findViewById(R.id.txt_store);
            mLogoutButton = findViewById(R.id.btn_logout);
            mLogoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clearing the stored fitter ID hides the fitter name and logout button on the
                    // following updateToolbar.
                    PreferenceManager.getInstance(BaseActivity.this).clearFitterID();
                    updateToolbar();
                }
            });
            updateToolbar();

            //Session label
            setSessionTypeLabel();
        }
    }

    /**
     * A fitter ID of -1 means no fitter is logged in, so the name and logout button are hidden.
     * When an ID is stored but no sale person matches it, both views keep their previous state.
     * Each lookup opens a controller and closes it right away. SettingActivity skips the whole
     * refresh.
     */
    public void updateToolbar() {
        if (this instanceof SettingActivity) return;

        int fitterID = PreferenceManager.getInstance(this).getFitterID();
        if (fitterID != -1) {
            SalePersonController salePersonController = new SalePersonController(this);
            SalePerson fitter = salePersonController.getSalePersonByID(fitterID);
            salePersonController.closeDatabase();
            if (null != fitter) {
                if (null != mSaleNameTextView) {
                    mSaleNameTextView.setVisibility(View.VISIBLE);
                    mLogoutButton.setVisibility(View.VISIBLE);
                    mSaleNameTextView.setText(fitter.getName());
                }
            }
        } else {
            if (null != mSaleNameTextView) {
                mSaleNameTextView.setVisibility(View.INVISIBLE);
                mLogoutButton.setVisibility(View.INVISIBLE);
            }
        }

        // When no store ID is stored, or its store is no longer in the table, the store label keeps
        // whatever text it already had.
        int storeID = PreferenceManager.getInstance(this).getStoreID();
        if (storeID != -1 && null != mStoreTextView) {
            StoreController storeController = new StoreController(this);
            Store store = storeController.getStoreByID(storeID);
            storeController.closeDatabase();
            if (store != null) {
                mStoreTextView.setText(store.getName());
            }
        }
    }

    /**
     * Refreshes for every key, not just the fitter or store IDs.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        updateToolbar();
    }

    /**
     * Every branch returns false, so the click is reported as not consumed. For login, an admin
     * dialog already under the same tag is removed in the same transaction that shows the new one,
     * so only one is ever on screen.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Logger.d(TAG, "onMenuItemClick: " + item.getTitle());
        FragmentTransaction transaction;
        Fragment previousFragment;
        AdminDialogFragment adminDialogFragment;
        switch (item.getItemId()) {
            case R.id.menu_login:
                transaction = getSupportFragmentManager().beginTransaction();
                previousFragment = getSupportFragmentManager().findFragmentByTag(AdminDialogFragment.FRAGMENT_TAG);
                if (previousFragment != null) {
                    transaction.remove(previousFragment);
                }
                adminDialogFragment = AdminDialogFragment.newInstance(true);
                adminDialogFragment.setListener(new AdminDialogFragment.OnAdminDialogDismissListener() {
                    @Override
                    public void onDialogDismissListener(int pinNumber) {
                        // NO_PIN marks a dialog closed without a PIN, and then nothing changes. A
                        // PIN that matches no sale person leaves the stored fitter as it was, but
                        // the toolbar is still refreshed.
                        if (pinNumber != AdminDialogFragment.NO_PIN) {
                            // Get sale person by pin
                            SalePersonController saleController = new SalePersonController(BaseActivity.this);
                            SalePerson fitter = saleController.getSalePersonByPIN(pinNumber);
                            saleController.closeDatabase();
                            if(fitter != null){
                                Logger.d(TAG, "Get sale person by PIN: " + fitter.toString());
                                PreferenceManager.getInstance(BaseActivity.this).saveFitterID(fitter.getId());
                            }

                            updateToolbar();
                        }
                    }
                });
                adminDialogFragment.show(transaction, AdminDialogFragment.FRAGMENT_TAG);
                break;

            case R.id.menu_setting:
                startActivity(new Intent(this, SettingActivity.class));
                break;

            case R.id.menu_new_session:
                /*Start the wizard once more*/
                Intent homeIntent = new Intent(this, HomeActivity.class);
                homeIntent.putExtra("request_api",false);
                // CLEAR_TOP finishes the activities stacked above an existing HomeActivity, so the
                // wizard restarts from that instance. The request_api extra is set to false.
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(homeIntent);
                break;
        }
        return false;
    }
}
