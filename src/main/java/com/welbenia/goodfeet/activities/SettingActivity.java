/*
 * Settings screen that, once an administrator PIN is accepted, lets the user register or edit a
 * license key, choose the store and the customer-data refresh interval, start a customer data
 * refresh and show or hide debug controls. onCreate fills the views from PreferenceManager and
 * then opens the PIN dialog; onDialogDismissListener either records the matching sale person as
 * the fitter or closes the page. Spinner choices are written straight back to PreferenceManager.
 * The license dialog opens only when a store ID other than -1 is saved. After it submits,
 * onNewLicenseSubmitted rereads the key from preferences and redraws the license field and button
 * label.
 */
package com.welbenia.goodfeet.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.welbenia.goodfeet.R;
import com.welbenia.goodfeet.database.SalePersonController;
import com.welbenia.goodfeet.database.StoreController;
import com.welbenia.goodfeet.fragments.AdminDialogFragment;
import com.welbenia.goodfeet.fragments.LicenseDialogFragment;
import com.welbenia.goodfeet.fragments.RefreshDataFragment;
import com.welbenia.goodfeet.models.SalePerson;
import com.welbenia.goodfeet.models.Store;
import com.welbenia.goodfeet.util.Logger;
import com.welbenia.goodfeet.util.PreferenceManager;
import com.welbenia.goodfeet.util.Utils;
import com.welbenia.goodfeet.views.EGSButton;
import com.welbenia.goodfeet.views.EGSEditText;
import com.welbenia.goodfeet.views.EGSSpinner;

import java.util.List;

/**
 * Acts as the listener for the PIN dialog, the license dialog and its own buttons, so results from
 * all three come back into this activity.
 */
public class SettingActivity extends BaseActivity implements AdminDialogFragment.OnAdminDialogDismissListener, View.OnClickListener, LicenseDialogFragment.OnLicenseSubmitListener {

    private static final String TAG = "SettingActivity";
    /**
     * Page label passed to setPageNumberNonFragment in onCreate.
     */
    private static final String PAGE_NUMBER = "S-1";

    /**
     * Cached license key, reread from preferences in onCreate and after each license submission,
     * and handed to the license dialog as the current value.
     */
    private String mLicenseKey;

    private EGSEditText mLicenseKeyEditText;
    /**
     * Shown and hidden together with mToggleDebug by the debug-mode button.
     */
    private EGSEditText mSwitchEnvPwText;

    private EGSButton mInsertEditButton;
    private EGSButton mRefreshCustomerDataButton;
    private EGSButton mDebugModeButton;

    private Switch mToggleDebug;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setUpToolbar();

        // Hides controls from the shared layout that have no use on this page; the footer back
        // button is kept and wired to finish().
        findViewById(R.id.btn_setting).setVisibility(View.GONE);
        findViewById(R.id.btn_footer_next).setVisibility(View.GONE);
        findViewById(R.id.txt_store).setVisibility(View.GONE);
        findViewById(R.id.txt_fitter).setVisibility(View.GONE);
        findViewById(R.id.btn_logout).setVisibility(View.GONE);

        findViewById(R.id.btn_footer_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();

            }
        });

        setPageNumberNonFragment(PAGE_NUMBER);

        // The isEmpty check below treats an empty key as none registered, and a null here would
        // throw there.
        mLicenseKey = PreferenceManager.getInstance(this).getLicenseKey();
        mLicenseKeyEditText = findViewById(R.id.txt_license);
        mSwitchEnvPwText = findViewById(R.id.txt_env_pw);
        mInsertEditButton = findViewById(R.id.btn_insert_edit);
        mRefreshCustomerDataButton = findViewById(R.id.btn_refresh_customer_data);

        mDebugModeButton = findViewById(R.id.btn_debug_mode);
        mToggleDebug = findViewById(R.id.toggle_debug);
        // Empty key shows a placeholder and labels the button Insert; a stored key is shown and
        // the button reads Edit. onNewLicenseSubmitted repeats this same branch.
        if (mLicenseKey.isEmpty()) {
            mLicenseKeyEditText.setText(R.string.no_license_key_registered);
            mInsertEditButton.setText(R.string.insert);
        } else {
            mLicenseKeyEditText.setText(mLicenseKey);
            mInsertEditButton.setText(R.string.edit);
        }

        mInsertEditButton.setOnClickListener(this);
        mRefreshCustomerDataButton.setOnClickListener(this);
        mDebugModeButton.setOnClickListener(this);

        // Ask for the admin PIN before the settings can be used
        showAdminDialog();

        // Names are copied in list order, so a spinner position indexes the same Store in stores;
        // for example, position 2 maps to stores.get(2). The list is final so the listener below
        // can read it.
        final List<Store> stores = new StoreController(this).getStores();
        String[] choices = new String[stores.size()];
        for (int i = 0; i < choices.length; i++) {
            choices[i] = stores.get(i).getName();
        }

        EGSSpinner refreshIntervalSpinner = findViewById(R.id.spinner_CustomerRefresh);
        refreshIntervalSpinner.setPrompt("Select");
        refreshIntervalSpinner.setData(Utils.intervalData);
        refreshIntervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Logger.d(TAG, "refreshIntervalSelected: " + Utils.intervalData[position]);
                // Saves the spinner position, not the interval value. setSelection below restores
                // the setting from that index, so reordering Utils.intervalData would change what
                // a saved setting means.
                PreferenceManager.getInstance(SettingActivity.this).saveRefreshInterval(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Restoring the selection after the listener is attached may fire onItemSelected, which
        // saves the same index back.
        refreshIntervalSpinner.setSelection(PreferenceManager.getInstance(this).getRefreshInterval());

        mToggleDebug.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });

        EGSSpinner storeSpinner = findViewById(R.id.spinner_store);
        storeSpinner.setPrompt(getString(R.string.app_setting_choose_store_prompt));
        storeSpinner.setData(choices);
        storeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Store store = stores.get(position);
                Logger.d(TAG, "onItemSelected: " + store.toString());

                // Only the store ID is saved, and onClick checks that ID against -1 before
                // allowing license entry.
                PreferenceManager.getInstance(SettingActivity.this).saveStoreID(store.getId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Removes any PIN dialog already attached under the same tag in the same transaction before
     * showing a new one, so repeated calls leave a single dialog. This activity receives the
     * entered PIN.
     */
    private void showAdminDialog() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(AdminDialogFragment.FRAGMENT_TAG);
        if (prev != null) {
            transaction.remove(prev);
        }
        AdminDialogFragment adminDialogFragment = AdminDialogFragment.newInstance(false);
        adminDialogFragment.setListener(this);
        adminDialogFragment.show(transaction, AdminDialogFragment.FRAGMENT_TAG);
    }

    @Override
    public void onDialogDismissListener(int pin) {
        if (pin != AdminDialogFragment.NO_PIN) {
            SalePersonController controller = new SalePersonController(this);
            SalePerson salePerson = controller.getSalePersonByPIN(pin);
            controller.closeDatabase();
            if (salePerson != null) {
                PreferenceManager.getInstance(this).saveFitterID(salePerson.getId());
            } else {
                // Unknown PIN: close this page
                finish();
            }
        } else {
            // No PIN given: close this page
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_insert_edit:
                // -1 means no store has been chosen. In that case a toast asks for a store instead
                // of opening the license dialog.
                if (PreferenceManager.getInstance(this).getStoreID() != -1) {
                    ShowLicenseDialog(mLicenseKey);
                } else {
                    Toast.makeText(this, R.string.app_setting_choose_store_prompt, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_refresh_customer_data:
                RefreshCustomerData();
                break;
            case R.id.toggle_debug: //manual or toggle case handles the same code
            case R.id.btn_debug_mode:
                // Toggles both debug controls together. The explicit VISIBLE check leaves a
                // control in the INVISIBLE state unchanged.
                if (mToggleDebug.getVisibility() == View.GONE) {
                    mToggleDebug.setVisibility(View.VISIBLE);
                    mSwitchEnvPwText.setVisibility(View.VISIBLE);
                } else if (mToggleDebug.getVisibility() == View.VISIBLE) {
                    mToggleDebug.setVisibility(View.GONE);
                    mSwitchEnvPwText.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Unlike the PIN and license dialogs, no earlier instance under the same tag is removed first.
     */
    public void RefreshCustomerData() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        RefreshDataFragment refreshdatafragment = RefreshDataFragment.newInstance();
        refreshdatafragment.show(transaction, RefreshDataFragment.FRAGMENT_TAG);

    }

    /**
     * Uses the same remove-then-show pattern as showAdminDialog, passing in the current key. The
     * result comes back through onNewLicenseSubmitted.
     */
    public void ShowLicenseDialog(final String currentLicenseKey) {
        Logger.d(TAG, "ShowLicenseDialog");
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(LicenseDialogFragment.FRAGMENT_TAG);
        if (prev != null) {
            transaction.remove(prev);
        }
        LicenseDialogFragment licenseDialog = LicenseDialogFragment.newInstance(currentLicenseKey, false);
        licenseDialog.setOnLicenseSubmittedListener(this);
        licenseDialog.show(transaction, LicenseDialogFragment.FRAGMENT_TAG);
    }

    @Override
    public void onNewLicenseSubmitted(boolean isNewRegistration) {
        mLicenseKey = PreferenceManager.getInstance(this).getLicenseKey();
        if (mLicenseKey.isEmpty()) {
            mLicenseKeyEditText.setText(R.string.no_license_key_registered);
            mInsertEditButton.setText(R.string.insert);
        } else {
            mLicenseKeyEditText.setText(mLicenseKey);
            mInsertEditButton.setText(R.string.edit);
        }
    }

    public void SwitchEnv(int state)
    {
    }

    public boolean VerifyPassword()
    {
        return false;
    }
}
