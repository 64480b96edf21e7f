/*
 * Runs a kiosk-style customer session as a sequence of fragments in R.id.layout_content, stepping
 * through one of three ordered tag arrays. The array is picked on every lookup from the stored
 * new-customer flag and the returning-customer choice. mCurrentFragment is the shared index into
 * that array: getCurrentFragmentTag maps it to a tag, nextScreen advances it and showFragment
 * pushes the matching fragment onto the back stack, while onBackScreen decrements it and pops. An
 * admin PIN dialog records the fitter's sale-person ID in preferences and gates some steps.
 * Startup checks the license, shows the welcome screen and may open a data-refresh dialog once the
 * configured interval has passed.
 */
package com.welbenia.goodfeet.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welbenia.goodfeet.R;
import com.welbenia.goodfeet.database.SalePersonController;
import com.welbenia.goodfeet.fragments.AcknowledgementFragment;
import com.welbenia.goodfeet.fragments.AdminDialogFragment;
import com.welbenia.goodfeet.fragments.BaseFragment;
import com.welbenia.goodfeet.fragments.EditProfileFragment;
import com.welbenia.goodfeet.fragments.EditProfileFragment2;
import com.welbenia.goodfeet.fragments.EntertainmentFragment;
import com.welbenia.goodfeet.fragments.ExcitedAboutFragment;
import com.welbenia.goodfeet.fragments.FifthSurveyFragment;
import com.welbenia.goodfeet.fragments.FinalIntroductionFragment;
import com.welbenia.goodfeet.fragments.FirstIntroductionFragment;
import com.welbenia.goodfeet.fragments.FirstSurveyFragment;
import com.welbenia.goodfeet.fragments.FourthIntroductionFragment;
import com.welbenia.goodfeet.fragments.FourthSurveyFragment;
import com.welbenia.goodfeet.fragments.HearAboutFragment;
import com.welbenia.goodfeet.fragments.LicenseDialogFragment;
import com.welbenia.goodfeet.fragments.MeasurementFragment;
import com.welbenia.goodfeet.fragments.RefreshDataFragment;
import com.welbenia.goodfeet.fragments.RegisterFragment;
import com.welbenia.goodfeet.fragments.SecondIntroductionFragment;
import com.welbenia.goodfeet.fragments.SecondSurveyFragment;
import com.welbenia.goodfeet.fragments.SixthSurveyFragment;
import com.welbenia.goodfeet.fragments.ThirdIntroductionFragment;
import com.welbenia.goodfeet.fragments.ThirdSurveyFragment;
import com.welbenia.goodfeet.fragments.UserProfileFragment;
import com.welbenia.goodfeet.fragments.WelcomeFragment;
import com.welbenia.goodfeet.models.SalePerson;
import com.welbenia.goodfeet.util.Logger;
import com.welbenia.goodfeet.util.PreferenceManager;
import com.welbenia.goodfeet.util.Utils;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Receives callbacks from the welcome fragment, from every BaseFragment (onNextScreen,
 * onBackScreen), and from the admin PIN and license dialogs. Every screen change goes through
 * these callbacks and the footer button clicks.
 */
public class HomeActivity extends BaseActivity
        implements WelcomeFragment.WelcomeFragmentCallback, View.OnClickListener,
        BaseFragment.BaseFragmentListener, AdminDialogFragment.OnAdminDialogDismissListener, LicenseDialogFragment.OnLicenseSubmitListener {
    private static final String TAG = "HomeActivity";
    /**
     * The footer buttons are looked up in onCreate or onNewLicenseSubmitted, not at declaration,
     * so they stay null until one of those paths runs.
     */
    private ImageButton mNextButton;
    private ImageButton mBackButton;
    /**
     * Set in onCreate when a stack of more than two fragments is restored. The next nextScreen
     * call uses it up: it skips one index increment or one admin dialog, then clears the flag.
     */
    private Boolean isResume = false;
    /**
     * Set by onActivityResult. onNextScreen skips all navigation while it is true and then clears
     * it. nextScreen also declines to increment the index while it is set.
     */
    private Boolean isCamera = false;
    private Button mNextSessionButton;
    /**
     * Index into whichever stack array getCurrentFragmentTag selects. Any value outside that
     * array's bounds maps to an empty tag.
     */
    private int mCurrentFragment;
    private static FirebaseCrashlytics crashlytics;
    // Storage Permissions
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * New-customer order has 21 entries, indices 0 to 20. The magic numbers in nextScreen refer to
     * this order: index 8 is SixthSurveyFragment, 19 is FinalIntroductionFragment and 20, the
     * last, is UserProfileFragment.
     */
    private static final String[] NEW_CUSTOMER_STACK_FRAGMENTS = {
            WelcomeFragment.FRAGMENT_TAG,
            RegisterFragment.FRAGMENT_TAG,
            FirstSurveyFragment.FRAGMENT_TAG,
            SecondSurveyFragment.FRAGMENT_TAG,
            ThirdSurveyFragment.FRAGMENT_TAG,
            FourthSurveyFragment.FRAGMENT_TAG,
            FifthSurveyFragment.FRAGMENT_TAG,
            ExcitedAboutFragment.FRAGMENT_TAG,
            SixthSurveyFragment.FRAGMENT_TAG,
            FirstIntroductionFragment.FRAGMENT_TAG,
            SecondIntroductionFragment.FRAGMENT_TAG,
            ThirdIntroductionFragment.FRAGMENT_TAG,
            FourthIntroductionFragment.FRAGMENT_TAG,
            MeasurementFragment.FRAGMENT_TAG,
            EditProfileFragment.FRAGMENT_TAG,
            EditProfileFragment2.FRAGMENT_TAG,
            HearAboutFragment.FRAGMENT_TAG,
            AcknowledgementFragment.FRAGMENT_TAG,
            EntertainmentFragment.FRAGMENT_TAG,
            FinalIntroductionFragment.FRAGMENT_TAG,
            UserProfileFragment.FRAGMENT_TAG
    };

    /**
     * Regular returning-customer order has 10 entries, 0 to 9. Indices 0 to 2 (Welcome, Register,
     * FirstSurvey) match the other two arrays. That is why onNextScreen can read the returning
     * choice at index 2 and let later lookups switch arrays without moving the index.
     */
    private static final String[] RETURNING_CUSTOMER_STACK_FRAGMENTS = {
            WelcomeFragment.FRAGMENT_TAG,
            RegisterFragment.FRAGMENT_TAG,
            FirstSurveyFragment.FRAGMENT_TAG,
            SecondSurveyFragment.FRAGMENT_TAG,
            ThirdSurveyFragment.FRAGMENT_TAG,
            FirstIntroductionFragment.FRAGMENT_TAG,
            SecondIntroductionFragment.FRAGMENT_TAG,
            ThirdIntroductionFragment.FRAGMENT_TAG,
            FourthIntroductionFragment.FRAGMENT_TAG,
            UserProfileFragment.FRAGMENT_TAG
    };

    /**
     * Quick returning-customer order has 8 entries, 0 to 7, and is used when isQuickCustomer
     * returns true.
     */
    private static final String[] RETURNING_QUICK_CUSTOMER_STACK_FRAGMENTS = {
            WelcomeFragment.FRAGMENT_TAG,
            RegisterFragment.FRAGMENT_TAG,
            FirstSurveyFragment.FRAGMENT_TAG,
            FirstIntroductionFragment.FRAGMENT_TAG,
            SecondIntroductionFragment.FRAGMENT_TAG,
            ThirdIntroductionFragment.FRAGMENT_TAG,
            FourthIntroductionFragment.FRAGMENT_TAG,
            UserProfileFragment.FRAGMENT_TAG
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Firebase has to be initialised before FirebaseCrashlytics.getInstance is called on the
        // next line. Crash collection is then turned on explicitly.
        FirebaseApp.initializeApp(this);
        crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
        setContentView(R.layout.activity_home);
        setUpToolbar();
        //Asks permission for the app
        verifyStoragePermissions(this);
        // This preference flag is reset to false on every creation of the activity.
        PreferenceManager.getInstance(this).setPreferenceGetLatestFitting(false);

        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        // The top fragment is the last one in the manager's list, or null when the list is empty.
        Fragment topFragment = fragmentList.size() > 0 ? fragmentList.get(fragmentList.size() - 1) : null;
        // By this point super.onCreate has restored any saved fragments, so a non-empty back stack
        // means the activity is being recreated mid-session. Restoration is skipped when the top
        // fragment is the session dialog or the register screen; those cases fall through to the
        // fresh-start branch.
        if (getSupportFragmentManager().getBackStackEntryCount() != 0
                && !topFragment.getTag().equals("UserSessionDialogFragment")
                && !topFragment.getTag().equals("RegisterFragment")) {
            GoodFeetApplication app = (GoodFeetApplication) getApplication();

            // Keeps the soft keyboard hidden when the restored screen appears.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            //need to set the current mCurrentFragment by the topFragment position
            if(fragmentList.size() > 2) {
                this.isResume = true;
                if(!app.isNewCustomer()) mCurrentFragment = fragmentList.size() - 1;
                else {
                    FragmentManager manager = this.getSupportFragmentManager();
                    Fragment fragment = manager.findFragmentByTag("FirstSurveyFragment");
                    //new user case
                    if(fragment == null) mCurrentFragment = fragmentList.size();
                    else mCurrentFragment = fragmentList.size()-1;
                }
                //the admin dialog on top does not count as a screen
                if(topFragment.getTag().equals("AdminDialogFragment")) mCurrentFragment--;
            }
            // The restore path does not call showInitialScreen, so the footer buttons are wired
            // here directly.
            mNextButton = findViewById(R.id.btn_footer_next);
            mBackButton =  findViewById(R.id.btn_footer_back);
            mNextSessionButton = findViewById(R.id.btn_session_next);
            mBackButton.setOnClickListener(this);
            mNextButton.setOnClickListener(this);
            mNextSessionButton.setOnClickListener(this);
        } else {
            //check for license stored in preferences
            if (PreferenceManager.getInstance(this).getStoreID() == -1 || "".equals(PreferenceManager.getInstance(this).getLicenseKey())) {
                mNextButton = findViewById(R.id.btn_footer_next);
                mBackButton =  findViewById(R.id.btn_footer_back);
                mNextSessionButton = findViewById(R.id.btn_session_next);
                mBackButton.setOnClickListener(this);
                mNextButton.setOnClickListener(this);
                mNextSessionButton.setOnClickListener(this);
                showInitialScreen();
            }
            else
                ShowLicenseDialog(PreferenceManager.getInstance(this).getLicenseKey());
        }
        // Runs on every path through onCreate, including restore.
        refreshAutoComplete();
    }

    /**
     * Only the write permission is checked, but both storage permissions are requested together.
     * The request is skipped when write access is already granted.
     */
    public static void verifyStoragePermissions(AppCompatActivity activity) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    /**
     * Opens RefreshDataFragment when the time since the stored last-refresh time reaches the
     * configured interval. Nothing happens for an interval of -1, for NEVER, or for any value the
     * switch does not list.
     */
    private void refreshAutoComplete(){
        //last time the data was refreshed
        long prev_time = PreferenceManager.getInstance(this).getLastRefreshTime();
        //interval the refresh
        int interval = PreferenceManager.getInstance(this).getRefreshInterval();
        if(interval != -1 && interval != Utils.intervalDataEnum.NEVER.ordinal() ){
            Date oldDate = new Date(prev_time);
            Date newDate = new Date(System.currentTimeMillis());
            // Elapsed milliseconds since the last refresh. The TimeUnit conversions below
            // truncate. For example, 4 min 59 s gives 4 minutes and does not meet FIVE_MINUTES,
            // and 23 hours gives 0 days and does not meet EVERY_DAY.
            long diff = newDate.getTime() - oldDate.getTime();
            Boolean doRefresh = false;
            switch (Utils.intervalDataEnum.fromInteger(interval)){
                case FIVE_MINUTES:
                    if(TimeUnit.MILLISECONDS.toMinutes(diff) >= 5) doRefresh = true;
                    break;
                case THIRTY_MINUTES:
                    if(TimeUnit.MILLISECONDS.toMinutes(diff) >= 30) doRefresh = true;
                    break;
                case SIXTY_MINUTES:
                    if(TimeUnit.MILLISECONDS.toMinutes(diff) >= 60) doRefresh = true;
                    break;
                case EVERY_DAY:
                    if(TimeUnit.MILLISECONDS.toDays(diff) >= 1) doRefresh = true;
                    break;
                default:
                    break;
            }
            if(doRefresh){
                // refresh the data
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                RefreshDataFragment dialog = RefreshDataFragment.newInstance();
                // show() commits the transaction itself, so no explicit commit is needed.
                dialog.show(transaction, RefreshDataFragment.FRAGMENT_TAG);

            }
        }

    }

    /**
     * Puts the welcome screen in place with replace(), so it never becomes a back stack entry, and
     * resets the index to 0. It then clears the stored fitter ID and the returning-customer choice
     * so the next session starts fresh.
     */
    private void showInitialScreen() {
        boolean requestApi = true;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The default is true only when the intent has no extras at all. If extras exist but
            // lack "request_api", Bundle.getBoolean returns false.
            requestApi = extras.getBoolean("request_api");
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        WelcomeFragment welcomeFragment = WelcomeFragment.newInstance(requestApi);
        welcomeFragment.setFragmentListener(this);
        welcomeFragment.setCallback(this);
        transaction
                .replace(R.id.layout_content, welcomeFragment, WelcomeFragment.FRAGMENT_TAG)
                .commitAllowingStateLoss();
        mCurrentFragment = 0;
        setFooterButtonVisibility();
        PreferenceManager.getInstance(this).clearFitterID();
        PreferenceManager.getInstance(this).clearReturningCustomerChoice();
        //Authentication fitter
        int fitterID = PreferenceManager.getInstance(this).getFitterID();
        // After the fitter ID has just been cleared, a reading of -1 opens a non-dismissable PIN
        // dialog over the welcome screen.
        if(fitterID == -1) {
            showAdminDialog(false);
        }
    }

    @Override
    public void onCustomerSelected() {
        Logger.d(TAG, "onCustomerSelected");
        // Reference comparison succeeds here because getCurrentFragmentTag returns the same
        // constant object held in the arrays. When the index is out of range it returns "", which
        // fails the check.
        if (getCurrentFragmentTag() == WelcomeFragment.FRAGMENT_TAG) {
            // clear all data preference from previous use
            ((GoodFeetApplication)getApplication()).clearUserData();
            setFooterButtonVisibility();
            // Moves from index 0 to 1, the register screen, in every flow.
            nextScreen();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The target is found by position. The welcome fragment is at 0 and each showFragment call
        // adds one fragment and one back stack entry, so with N entries the latest screen sits at
        // position N. This holds only while no other fragment, such as a dialog, is in the list.
        BaseFragment topFragment = (BaseFragment) getSupportFragmentManager()
                .getFragments().get(getSupportFragmentManager().getBackStackEntryCount());
        topFragment.onActivityResult(requestCode, resultCode, data);
        // Marks that a result arrived, so the onNextScreen that follows does not navigate a second
        // time. It also cancels any pending resume skip.
        this.isCamera = true;
        this.isResume = false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_footer_back:
                onBackPressed();
                break;
            case R.id.btn_footer_next:
                // The fragment is looked up by the tag the current index maps to. If nothing
                // matches, the topmost fragment in the manager is used instead.
                BaseFragment baseFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(getCurrentFragmentTag());
                if(baseFragment == null) {
                    List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
                    baseFragment = (BaseFragment) fragmentList.get(fragmentList.size() - 1);
                }
                if(baseFragment != null) {
                    // On the final introduction screen, the footer next button performs the same
                    // session step as the dedicated session button.
                    if(baseFragment.getTag().equals(FinalIntroductionFragment.FRAGMENT_TAG)) {
                        FinalIntroductionFragment fragment=(FinalIntroductionFragment) getSupportFragmentManager().findFragmentByTag(FinalIntroductionFragment.FRAGMENT_TAG);
                        if (fragment != null)
                            fragment.nextSession();
                    }
                    else
                        baseFragment.onNextButtonPressed();
                }
                break;
            case R.id.btn_session_next:
                FinalIntroductionFragment fragment=(FinalIntroductionFragment) getSupportFragmentManager().findFragmentByTag(FinalIntroductionFragment.FRAGMENT_TAG);
                 if (fragment != null)
                    fragment.nextSession();
                break;
            default:
                break;
        }
    }

    /**
     * Show the next screen
     */
    private void nextScreen() {
        Logger.d(TAG, "nextScreen, current fragment id: " + mCurrentFragment);
        String currentFragmentTag = getCurrentFragmentTag();
        if(PreferenceManager.getInstance(this).isNewCustomerFlow()) {
            // New flow, index 8 (SixthSurveyFragment): with no fitter set, the flow stops here for
            // a PIN. A later next press passes once a fitter ID has been saved.
            if(mCurrentFragment == 8 && PreferenceManager.getInstance(this).getFitterID() == -1) {
                if(this.isResume) {
                    this.isResume = false;
                    return;
                }
                showAdminDialog(true);
                return;
            }
            // New flow, index 19 (FinalIntroductionFragment): always asks for the PIN. The step to
            // index 20 is made in onDialogDismissListener.
            if(mCurrentFragment == 19) {
                if(this.isResume) {
                    this.isResume = false;
                    return;
                }
                showAdminDialog(true);
                return;
            }
            if(mCurrentFragment != NEW_CUSTOMER_STACK_FRAGMENTS.length - 1) {
                // When isResume or isCamera is set, the index is kept and the current screen is
                // shown again. Only isResume is cleared here; isCamera is cleared in onNextScreen.
                // Example: at index 2 with both flags false, the index becomes 3 and
                // SecondSurveyFragment is shown.
                if(!this.isResume && !this.isCamera) mCurrentFragment ++;
                else this.isResume = false;
                if(mCurrentFragment >= 0 && mCurrentFragment < NEW_CUSTOMER_STACK_FRAGMENTS.length) showFragment(NEW_CUSTOMER_STACK_FRAGMENTS[mCurrentFragment]);
            } else {
                if(this.isResume) {
                    this.isResume = false;
                    return;
                }
                showAdminDialog(true);
            }
        } else {
            if (currentFragmentTag.equals(EntertainmentFragment.FRAGMENT_TAG)) {
                if(this.isResume) {
                    this.isResume = false;
                    return;
                }
                showAdminDialog(true);
            } else if (isQuickCustomer()) {
                // quick customer flow
                if(mCurrentFragment != RETURNING_QUICK_CUSTOMER_STACK_FRAGMENTS.length - 1) {
                    // Quick flow: only isResume holds the index back; isCamera is not checked on
                    // this path.
                    if(this.isResume) this.isResume = false;
                    else mCurrentFragment++;
                    if(mCurrentFragment >= 0 && mCurrentFragment < RETURNING_QUICK_CUSTOMER_STACK_FRAGMENTS.length) showFragment(RETURNING_QUICK_CUSTOMER_STACK_FRAGMENTS[mCurrentFragment]);
                } else {
                    if(this.isResume) {
                        this.isResume = false;
                        return;
                    }
                    showAdminDialog(true);
                }
            } else {
                if(mCurrentFragment != RETURNING_CUSTOMER_STACK_FRAGMENTS.length - 1) {
                    if(!this.isResume && !this.isCamera) mCurrentFragment ++;
                    else this.isResume = false;
                    if(mCurrentFragment >= 0 && mCurrentFragment < RETURNING_CUSTOMER_STACK_FRAGMENTS.length) showFragment(RETURNING_CUSTOMER_STACK_FRAGMENTS[mCurrentFragment]);
                } else {
                    if(this.isResume) {
                        this.isResume = false;
                        return;
                    }
                    showAdminDialog(true);
                }
            }
        }
    }

    /**
     * Shows the admin PIN dialog unless the activity is already destroyed. Any existing instance
     * with the same tag is removed in the same transaction before the new one is added without a
     * container. isDismissable is passed through to the dialog, and dismissal is reported to
     * onDialogDismissListener.
     */
    private void showAdminDialog(boolean isDismissable) {
            Logger.d(TAG, "showAdminDialog");
        if(!isDestroyed()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment prevFragment = getSupportFragmentManager().findFragmentByTag(AdminDialogFragment.FRAGMENT_TAG);
            if (prevFragment != null) {
                transaction.remove(prevFragment);
            }
            AdminDialogFragment adminDialogFragment = AdminDialogFragment.newInstance(isDismissable);
            adminDialogFragment.setListener(this);
            transaction.add(adminDialogFragment, AdminDialogFragment.FRAGMENT_TAG);
            // Allowing state loss lets the dialog open even when the call comes after
            // onSaveInstanceState.
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Call the next fragment
     */
    public void showFragment(String fragmentTag) {
        Logger.d(TAG, "showFragment: " + fragmentTag);
        BaseFragment fragment = null;
        if (fragmentTag.equals(RegisterFragment.FRAGMENT_TAG)) {
            fragment = RegisterFragment.newInstance();
        } else if (fragmentTag.equals(FirstSurveyFragment.FRAGMENT_TAG)) {
            fragment = FirstSurveyFragment.newInstance();
        } else if (fragmentTag.equals(SecondSurveyFragment.FRAGMENT_TAG)) {
            fragment = SecondSurveyFragment.newInstance();
        } else if (fragmentTag.equals(ThirdSurveyFragment.FRAGMENT_TAG)) {
            fragment = ThirdSurveyFragment.newInstance();
        } else if (fragmentTag.equals(FourthSurveyFragment.FRAGMENT_TAG)) {
            fragment = FourthSurveyFragment.newInstance();
        } else if (fragmentTag.equals(FifthSurveyFragment.FRAGMENT_TAG)) {
            fragment = FifthSurveyFragment.newInstance();
        } else if (fragmentTag.equals(SixthSurveyFragment.FRAGMENT_TAG)) {
            fragment = SixthSurveyFragment.newInstance();
        } else if (fragmentTag.equals(UserProfileFragment.FRAGMENT_TAG)) {
            fragment = UserProfileFragment.newInstance();
        } else if (fragmentTag.equals(EntertainmentFragment.FRAGMENT_TAG)) {
            fragment = EntertainmentFragment.newInstance();
        } else if (fragmentTag.equals(FirstIntroductionFragment.FRAGMENT_TAG)) {
            fragment = FirstIntroductionFragment.newInstance();
        } else if (fragmentTag.equals(SecondIntroductionFragment.FRAGMENT_TAG)) {
            fragment = SecondIntroductionFragment.newInstance();
        } else if (fragmentTag.equals(ThirdIntroductionFragment.FRAGMENT_TAG)) {
            fragment = ThirdIntroductionFragment.newInstance();
        } else if (fragmentTag.equals(FourthIntroductionFragment.FRAGMENT_TAG)) {
            fragment = FourthIntroductionFragment.newInstance();
        } else if (fragmentTag.equals(MeasurementFragment.FRAGMENT_TAG)) {
            fragment = MeasurementFragment.newInstance();
        } else if (fragmentTag.equals(HearAboutFragment.FRAGMENT_TAG)) {
            fragment = HearAboutFragment.newInstance();
        } else if (fragmentTag.equals(AcknowledgementFragment.FRAGMENT_TAG)) {
            fragment = AcknowledgementFragment.newInstance();
        }
        else if(fragmentTag.equals(FinalIntroductionFragment.FRAGMENT_TAG)) {
            fragment = FinalIntroductionFragment.newInstance();
        }
        else if(fragmentTag.equals(EditProfileFragment.FRAGMENT_TAG)) {
            fragment = EditProfileFragment.newInstance();
        }
        else if(fragmentTag.equals(EditProfileFragment2.FRAGMENT_TAG)) {
            fragment = EditProfileFragment2.newInstance();
        }
        else if(fragmentTag.equals(ExcitedAboutFragment.FRAGMENT_TAG)) {
            fragment = ExcitedAboutFragment.newInstance();
        }

        if (fragment != null) {
            fragment.setFragmentListener(this);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment existingFragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
            // If a fragment with this tag already exists, the top back stack entry is popped
            // first. popBackStack is asynchronous, so that pop is queued, not run at once.
            if(existingFragment != null) {
                getSupportFragmentManager().popBackStack();
            }
            transaction
                    .add(R.id.layout_content, fragment, fragmentTag)
                    .addToBackStack(fragmentTag)
                    .commitAllowingStateLoss();
            setFooterButtonVisibility();
        }
    }


    /**
     * Starts the exit questionnaire on top of this activity without finishing it.
     */
    private void showQuestionnaireActivity () {
            Intent intent = new Intent(this, ExitQuestionnaireActivity.class);
            startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        Logger.d(TAG, "onBackPressed");
        BaseFragment baseFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(getCurrentFragmentTag());
        if(baseFragment == null) {
            List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
            if(fragmentList.size() > 0) baseFragment = (BaseFragment) fragmentList.get(fragmentList.size() - 1);
        }
        if(baseFragment != null) {
            if (baseFragment instanceof WelcomeFragment) {
                finish();
            } else {
                baseFragment.onBackButtonPressed();
            }
        }
    }

    /**
     * Decide visibility of footer buttons
     */
    private void setFooterButtonVisibility() {
        String currentFragment = getCurrentFragmentTag();
        Logger.d(TAG, "setFooterButtonVisibility, mCurrentFragment: " + currentFragment);
        try{
            if (currentFragment.equals(WelcomeFragment.FRAGMENT_TAG)) {
                mBackButton.setVisibility(View.GONE);
                mNextButton.setVisibility(View.GONE);
            }
            else if(currentFragment.equals(FinalIntroductionFragment.FRAGMENT_TAG)) {
                mNextButton.setVisibility(View.VISIBLE);
            }
            else {
                mBackButton.setVisibility(View.VISIBLE);
                mNextButton.setVisibility(View.VISIBLE);
            }
        }catch (Exception e)
        {
        }
    }

    public void setNextButtonVisibility(int visibility) {
        if(visibility == View.VISIBLE) {
            mNextButton.setVisibility(View.VISIBLE);
        } else {
            mNextButton.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onNextScreen() {
        if(!this.isCamera){
            Logger.d(TAG, "onNextScreen, current: " + mCurrentFragment);
            if (mCurrentFragment == 0)
            {
                //check for license and store ID if not declare, we'll bring you to the setting page, in order to login / select store ID
                if (PreferenceManager.getInstance(this).getStoreID() == -1 || "".equals(PreferenceManager.getInstance(this).getLicenseKey()))
                    startActivity(new Intent(this, SettingActivity.class));
            } else if (mCurrentFragment == 1 && ((GoodFeetApplication) getApplication()).isReturnPreviousSession()) {
                // the customer chose to use the previous session
                restorePreviousSession();
            } else if (mCurrentFragment == 2 && !PreferenceManager.getInstance(this).isNewCustomerFlow()) {
                // The choice made on FirstSurveyFragment (index 2 in every array) picks the path.
                // Entry [1] of the resource array restores the previous session. Entry [0], an
                // empty choice or any other value, advances normally; nextScreen then uses
                // isQuickCustomer to choose the quick array.
                String userChoice = PreferenceManager.getInstance(this).getReturningCustomerChoice();
                if (!Utils.isNotNullOrEmptyString(userChoice)) {
                    nextScreen();
                } else if (userChoice.equals(getResources().getStringArray(R.array.first_survey_return_customer_array)[0])) {
                    nextScreen();
                } else if (userChoice.equals(getResources().getStringArray(R.array.first_survey_return_customer_array)[1])) {
                    restorePreviousSession();
                } else {
                    nextScreen();
                }
            } else {
                nextScreen();
            }
        }
        this.isCamera = false;
        //Authentication fitter
        int fitterID = PreferenceManager.getInstance(this).getFitterID();
        // This runs after navigation, so the tag is that of the new screen. Example: moving from
        // Register (1) to FirstSurvey (2) with no fitter skips the dialog, while moving on to
        // index 3 opens a non-dismissable one.
        if(fitterID == -1 && !getCurrentFragmentTag().equals(FirstSurveyFragment.FRAGMENT_TAG)) {
            showAdminDialog(false);
        }
    }

    @Override
    public void onBackScreen() {
        mCurrentFragment--;
        Logger.d(TAG, "onBackScreen, mCurrentFragmentID: " + mCurrentFragment);
        String fragmentTag = getCurrentFragmentTag();
        BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
        if(fragment != null) setPageNumber(fragment.mPageNumber);

        //if current page is entertainment, in case this fragment navigate direct to session page
        if(fragmentTag.equals(EntertainmentFragment.FRAGMENT_TAG)) {
            // If the entertainment fragment is not in the manager, the index drops one more step
            // and that screen is skipped.
            if(fragment == null) --mCurrentFragment;
        }
        // Backing from FirstSurvey (2) to Register (1): this pop plus the general pop below remove
        // both entries, and showInitialScreen replaces the container with the welcome screen at
        // index 0.
        if (fragmentTag.equals(RegisterFragment.FRAGMENT_TAG)) {
            mCurrentFragment = 0;
            safePopBackStack();
            showInitialScreen();
        }
        safePopBackStack();
        setFooterButtonVisibility();
        // Authenticate admin
        int fitterID = PreferenceManager.getInstance(this).getFitterID();
        if(fitterID == -1) {
            showAdminDialog(false);
        }
    }

    /**
     * Pops only when there is an entry to pop and the activity is not destroyed. The pop itself is
     * queued asynchronously.
     */
    public void safePopBackStack(){
        if(getSupportFragmentManager().getBackStackEntryCount() > 0 && !isDestroyed()) {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onDialogDismissListener(int pin) {
        Logger.d(TAG, "onDialogDismissListener: " + pin);
        if (pin != AdminDialogFragment.NO_PIN) {
            SalePersonController salePersonController = new SalePersonController(this);
            SalePerson salePerson = salePersonController.getSalePersonByPIN(pin);
            salePersonController.closeDatabase();
            if (salePerson != null) {
                Logger.d(TAG, "Get sale person by PIN: " + salePerson.toString());
                PreferenceManager.getInstance(this).saveFitterID(salePerson.getId());
            } else {
                Logger.d(TAG, "Can't get sale person with PIN: " + pin);
            }
            // On the welcome and register screens, dismissal only records the fitter. On other
            // screens it moves the flow past the PIN checkpoint that nextScreen stopped at.
            if (mCurrentFragment != 0 && mCurrentFragment != 1) {
                if (PreferenceManager.getInstance(this).isNewCustomerFlow()) {
                    // New flow: at index 20 the questionnaire opens. At index 19
                    // (FinalIntroductionFragment) the index becomes 20 and UserProfileFragment is
                    // shown. At index 8 nothing moves, and the next press goes through nextScreen
                    // with the fitter now set.
                    if (mCurrentFragment == NEW_CUSTOMER_STACK_FRAGMENTS.length - 1) {
                        // Go to the exit questionnaire after submit Admin PIN
                        showQuestionnaireActivity();
                    } else {
                        if (NEW_CUSTOMER_STACK_FRAGMENTS[mCurrentFragment] == UserProfileFragment.FRAGMENT_TAG ||
                                NEW_CUSTOMER_STACK_FRAGMENTS[mCurrentFragment] == FinalIntroductionFragment.FRAGMENT_TAG) {
                            mCurrentFragment++;
                            if (mCurrentFragment >= 0 && mCurrentFragment < NEW_CUSTOMER_STACK_FRAGMENTS.length)
                                showFragment(NEW_CUSTOMER_STACK_FRAGMENTS[mCurrentFragment]);
                        }
                    }
                } else {
                    // Quick customers go to the questionnaire whatever the index is.
                    if (isQuickCustomer()) {
                        showQuestionnaireActivity();
                    } else {
                        if (mCurrentFragment == RETURNING_CUSTOMER_STACK_FRAGMENTS.length - 1) {
                            // Go to the exit questionnaire after submit Admin PIN
                            showQuestionnaireActivity();
                        } else {
                            if (RETURNING_CUSTOMER_STACK_FRAGMENTS[mCurrentFragment] == UserProfileFragment.FRAGMENT_TAG ||
                                    RETURNING_CUSTOMER_STACK_FRAGMENTS[mCurrentFragment] == FinalIntroductionFragment.FRAGMENT_TAG) {
                                mCurrentFragment++;
                                if (mCurrentFragment >= 0 && mCurrentFragment < RETURNING_CUSTOMER_STACK_FRAGMENTS.length)
                                    showFragment(RETURNING_CUSTOMER_STACK_FRAGMENTS[mCurrentFragment]);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Get the current fragment's tag based on mCurrentFragment
     *
     * @return the current fragment's tag
     */
    private String getCurrentFragmentTag() {
        // Array priority matches nextScreen: the new-customer flag first, then the quick choice,
        // then the regular returning array. Preferences are read on every call, so changing either
        // setting changes what the same index means. Out of range, for example -1 after backing
        // from 0, the result is "".
        String currentFragment = "";
        if (PreferenceManager.getInstance(this).isNewCustomerFlow()) {
            if (mCurrentFragment >= 0 && mCurrentFragment < NEW_CUSTOMER_STACK_FRAGMENTS.length)
                currentFragment = NEW_CUSTOMER_STACK_FRAGMENTS[mCurrentFragment];
        } else {
            if (isQuickCustomer()) {
                if (mCurrentFragment >= 0 && mCurrentFragment < RETURNING_QUICK_CUSTOMER_STACK_FRAGMENTS.length) {
                    currentFragment = RETURNING_QUICK_CUSTOMER_STACK_FRAGMENTS[mCurrentFragment];
                }
            } else {
                if (mCurrentFragment >= 0 && mCurrentFragment < RETURNING_CUSTOMER_STACK_FRAGMENTS.length) {
                    currentFragment = RETURNING_CUSTOMER_STACK_FRAGMENTS[mCurrentFragment];
                }
            }
        }
        Logger.d(TAG, "getCurrentFragmentTag, fragment id: " + mCurrentFragment + ", tag: " + currentFragment);
        return currentFragment;
    }

    /**
     * Switch to the new customer flow and show its fourth screen
     */
    private void restorePreviousSession() {
        Logger.d(TAG, "restorePreviousSession");
        // The flag is saved before the index is set and the screen shown, so that
        // getCurrentFragmentTag and the footer logic already read the new-customer array. Existing
        // back stack entries are kept; SecondSurveyFragment (index 3) is added on top of them.
        PreferenceManager.getInstance(this).saveIsNewCustomerFlow(true);
        mCurrentFragment = 3;
        showFragment(NEW_CUSTOMER_STACK_FRAGMENTS[mCurrentFragment]);

    }

    // check if user is quick customer
    private boolean isQuickCustomer() {
        // Only entries [2] and [3] of the choice array count as quick. Entries [0] and [1] are
        // handled in onNextScreen. A choice rejected by Utils.isNotNullOrEmptyString also counts
        // as not quick.
        String returningCustomerChoice = PreferenceManager.getInstance(this).getReturningCustomerChoice();
        if (!Utils.isNotNullOrEmptyString(returningCustomerChoice)) {
            return false;
        } else return returningCustomerChoice.equals(getResources().getStringArray(R.array.first_survey_return_customer_array)[2]) ||
                returningCustomerChoice.equals(getResources().getStringArray(R.array.first_survey_return_customer_array)[3]);
    }

    /**
     * Replaces any open license dialog with a new one holding the stored key. show() commits the
     * transaction, and the result arrives in onNewLicenseSubmitted.
     */
    public void ShowLicenseDialog(String storedLicenseKey) {
        Logger.d(TAG, "ShowLicenseDialog");
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment prevFragment = getSupportFragmentManager().findFragmentByTag(LicenseDialogFragment.FRAGMENT_TAG);
        if (prevFragment != null) {
            transaction.remove(prevFragment);
        }
        LicenseDialogFragment licenseDialogFragment = LicenseDialogFragment.newInstance(storedLicenseKey, true);

        licenseDialogFragment.setOnLicenseSubmittedListener(HomeActivity.this);
        licenseDialogFragment.show(transaction, LicenseDialogFragment.FRAGMENT_TAG);
    }

    @Override
    public void onNewLicenseSubmitted(boolean isSubmitted) {
        mNextButton = findViewById(R.id.btn_footer_next);
        mBackButton =  findViewById(R.id.btn_footer_back);

        mBackButton.setOnClickListener(this);
        mNextButton.setOnClickListener(this);
        boolean requestApi = true;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            requestApi = extras.getBoolean("request_api");
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        WelcomeFragment welcomeFragment = WelcomeFragment.newInstance(requestApi);
        welcomeFragment.setFragmentListener(this);
        welcomeFragment.setCallback(this);
        transaction
                .replace(R.id.layout_content, welcomeFragment, WelcomeFragment.FRAGMENT_TAG)
                .commitAllowingStateLoss();
        mCurrentFragment = 0;
        setFooterButtonVisibility();
        PreferenceManager.getInstance(this).clearFitterID();
        PreferenceManager.getInstance(this).clearReturningCustomerChoice();
    }
}
