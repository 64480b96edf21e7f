/*
 * Tests that drive HomeActivity and SettingActivity under Robolectric and check the toolbar, the
 * Settings screen, the licence key, the customer refresh and the font slider. Each test starts
 * from Session.login, presses views with performClick and idles the main looper so posted work
 * runs. Work that waits on the server is awaited with StandIn.idleUntil. Results are read back
 * from PreferenceManager, from visible views and from the request log kept by StandIn.server().
 * The private helpers menu, openSettings and select wrap the toolbar popup, the Settings PIN
 * dialog and spinner choices, so each test follows the same order of steps.
 */
package com.welbenia.goodfeet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.welbenia.goodfeet.activities.HomeActivity;
import com.welbenia.goodfeet.activities.SettingActivity;
import com.welbenia.goodfeet.fragments.AdminDialogFragment;
import com.welbenia.goodfeet.fragments.LicenseDialogFragment;
import com.welbenia.goodfeet.fragments.RefreshDataFragment;
import com.welbenia.goodfeet.fragments.WelcomeFragment;
import com.welbenia.goodfeet.util.PreferenceManager;
import com.welbenia.goodfeet.views.EGSTextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The toolbar, Settings, the licence key, the customer refresh and the font size, from HomeActivity. */
@RunWith(RobolectricTestRunner.class)
public class StaffSetupTest {

    /**
     * Robolectric's own spinner stand-in reports every setSelection at once, even position -1 (no
     * choice yet, which Settings sets on a fresh install); a device reports a choice at layout, and
     * none for -1. These tests use the framework's real spinner.
     */
    @Before
    public void realSpinners() {
        // The flag is a system property, so it is process-wide. It is set before each test and
        // cleared after it, which keeps it out of other test classes run in the same JVM.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void defaultSpinners() {
        // Clearing the property, rather than setting it to false, gives later tests Robolectric's
        // default behaviour back.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void toolbarLogoutAndPopupMenu() {
        // Session.login returns only after a fitter ID other than -1 is saved and the PIN dialog
        // is gone, so the toolbar starts out in its logged-in state.
        HomeActivity activity = Session.login();

        activity.findViewById(R.id.btn_logout).performClick();
        // Logout resets the fitter ID to -1, the same value Session.login waits to see replaced.
        assertEquals(-1, PreferenceManager.getInstance(activity).getFitterID());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.txt_fitter).getVisibility());
        // The next step asks for the PIN again.
        Session.fragment(activity, WelcomeFragment.FRAGMENT_TAG, WelcomeFragment.class)
                .getView().findViewById(R.id.btn_yes).performClick();
        // Idling runs the work posted by the click, so the PIN dialog is attached before it is
        // looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment pin = Session.fragment(activity, AdminDialogFragment.FRAGMENT_TAG, DialogFragment.class);
        assertTrue(pin.getDialog().isShowing());
        pin.dismiss();
        // Dismissing and then idling removes this dialog, so the next lookup by tag finds the
        // dialog that the menu opens.
        shadowOf(Looper.getMainLooper()).idle();

        // Login: a cancelable PIN dialog whose PIN sets the fitter shown in the toolbar.
        menu(activity, R.id.menu_login);
        pin = Session.fragment(activity, AdminDialogFragment.FRAGMENT_TAG, DialogFragment.class);
        // The PIN dialog opened from the menu can be cancelled; openSettings asserts the opposite
        // for the dialog that guards Settings.
        assertTrue(pin.getArguments().getBoolean("cancelable"));
        Session.enterPin(activity, "2345");
        // In the served data, PIN 2345 belongs to fitter 12. The check runs only after the
        // asynchronous PIN lookup has saved that fitter.
        StandIn.idleUntil(() -> PreferenceManager.getInstance(activity).getFitterID() == 12);
        assertEquals("Marco E.", ((TextView) activity.findViewById(R.id.txt_fitter)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_logout).getVisibility());

        menu(activity, R.id.menu_setting);
        // Settings is only recorded as a started intent here; openSettings builds the activity
        // from that intent.
        assertEquals(SettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        menu(activity, R.id.menu_new_session);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // A default of true makes this assertion fail when the extra is missing, so it proves the
        // extra is present and false.
        assertFalse(next.getBooleanExtra("request_api", true));
        // The flag is tested with a bit mask because other flags may be set on the intent as well.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void settingsBehindThePin() {
        HomeActivity activity = Session.login();
        // openSettings returns once its PIN dialog has left. The activity still running shows that
        // Session.PIN was accepted.
        SettingActivity settings = openSettings(activity, Session.PIN);
        assertFalse(settings.isFinishing());

        Spinner stores = settings.findViewById(R.id.spinner_store);
        assertEquals(2, stores.getAdapter().getCount());
        assertEquals("Hillcrest", stores.getAdapter().getItem(1));
        // Choosing position 1 saves store ID 2 and also updates the store label in the
        // HomeActivity toolbar.
        select(stores, 1);
        assertEquals(2, PreferenceManager.getInstance(activity).getStoreID());
        assertEquals("Hillcrest", ((TextView) activity.findViewById(R.id.txt_store)).getText().toString());
        // Settings opened again start with no store chosen and keep the saved one.
        assertEquals(2, PreferenceManager.getInstance(openSettings(activity, Session.PIN)).getStoreID());

        select(settings.findViewById(R.id.spinner_CustomerRefresh), 3);
        // For this spinner, position 3 is saved as refresh interval 3.
        assertEquals(3, PreferenceManager.getInstance(activity).getRefreshInterval());

        View debug = settings.findViewById(R.id.btn_debug_mode);
        // The debug button toggles both the toggle and the password label, switching them between
        // VISIBLE and GONE together.
        debug.performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.toggle_debug).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.txt_env_pw).getVisibility());
        debug.performClick();
        assertEquals(View.GONE, settings.findViewById(R.id.toggle_debug).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.txt_env_pw).getVisibility());

        settings.findViewById(R.id.btn_footer_back).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void pinUnknownToTheTabletClosesSettings() throws Exception {
        // The partner knows a fitter whose record lacks a store and one with a blank name, so the
        // app's table drops both.
        JSONArray people = StandIn.server().data().getJSONArray("salepersons");
        // This record has no storeid.
        people.put(new JSONObject().put("salepersonid", 14).put("saleperson", "Sam Ortiz").put("pin", 4567));
        // This record has a store but a name made only of a space.
        people.put(new JSONObject().put("salepersonid", 15).put("saleperson", " ").put("pin", 5678).put("storeid", 1));
        HomeActivity activity = Session.login();
        // Both PINs are known to the server, yet Settings finishes for each of them, because
        // neither fitter is in the app's table.
        assertTrue(openSettings(activity, "4567").isFinishing());
        assertTrue(openSettings(activity, "5678").isFinishing());
    }

    @Test
    public void storeDroppedByThePartnerLeavesTheToolbarsStoreLabel() throws Exception {
        HomeActivity activity = Session.login();
        PreferenceManager.getInstance(activity).saveStoreID(2);
        // Removing index 1 leaves only the first store in the served stores array.
        StandIn.server().data().getJSONArray("stores").remove(1);

        // The next PIN refreshes the stores from the partner.
        menu(activity, R.id.menu_login);
        Session.enterPin(activity, "2345");
        StandIn.idleUntil(() -> PreferenceManager.getInstance(activity).getFitterID() == 12);
        // After the stores are refreshed, the toolbar still shows the saved store's name; the
        // label is not cleared.
        assertEquals("Hillcrest", ((TextView) activity.findViewById(R.id.txt_store)).getText().toString());
    }

    @Test
    public void licenceKeyIsRefusedAndNothingSaved() {
        HomeActivity activity = Session.login();
        SettingActivity settings = openSettings(activity, Session.PIN);

        settings.findViewById(R.id.btn_insert_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // On a fresh Settings the store spinner is at -1, so the key button only shows this prompt
        // and opens no licence dialog.
        assertEquals(settings.getString(R.string.app_setting_choose_store_prompt), ShadowToast.getTextOfLatestToast());
        assertNull(settings.getSupportFragmentManager().findFragmentByTag(LicenseDialogFragment.FRAGMENT_TAG));

        // Position 0 is the store that the request below reports as AppStoreID 1.
        select(settings.findViewById(R.id.spinner_store), 0);
        settings.findViewById(R.id.btn_insert_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ((DialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag(LicenseDialogFragment.FRAGMENT_TAG)).getView();
        // The count is taken before submitting, so later checks count only the requests made by
        // this test.
        int sent = StandIn.server().requests("VerifySessionKey").size();
        dialog.findViewById(R.id.btn_submit_license).performClick();
        // Submitting an empty key only shows a toast. The sent + 1 check below also proves that no
        // request was sent for it.
        assertEquals(settings.getString(R.string.msg_license_key_empty), ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.edit_license_key)).setText(" ABCD-1234 ");
        // The key is padded with spaces; the request below shows that it is sent trimmed.
        dialog.findViewById(R.id.btn_submit_license).performClick();
        StandIn.idleUntil(() -> settings.getString(R.string.msg_license_key_invalid).equals(ShadowToast.getTextOfLatestToast()));
        List<JSONObject> requests = StandIn.server().requests("VerifySessionKey");
        assertEquals(sent + 1, requests.size());
        assertEquals("ABCD-1234", requests.get(sent).optString("LicenseKey"));
        assertEquals(1, requests.get(sent).optInt("AppStoreID"));
        // A refused key leaves the saved key empty and the label showing the text for no
        // registered key.
        assertEquals("", PreferenceManager.getInstance(settings).getLicenseKey());
        assertEquals(settings.getString(R.string.no_license_key_registered),
                ((TextView) settings.findViewById(R.id.txt_license)).getText().toString());
    }

    @Test
    public void settingsButtonRefreshesTheReturningCustomerList() {
        HomeActivity activity = Session.login();
        SettingActivity settings = openSettings(activity, Session.PIN);
        int sent = StandIn.server().requests("GetAllCustomers").size();

        settings.findViewById(R.id.btn_refresh_customer_data).performClick();
        // The wait ends when exactly one new GetAllCustomers request has been logged and the
        // RefreshDataFragment progress text reads "Refresh complete.".
        StandIn.idleUntil(() -> StandIn.server().requests("GetAllCustomers").size() == sent + 1 && "Refresh complete.".equals(((TextView)
                settings.getSupportFragmentManager().findFragmentByTag(RefreshDataFragment.FRAGMENT_TAG).getView().findViewById(R.id.progress_message)).getText().toString()));
        settings.findViewById(R.id.btn_footer_back).performClick();

        // Choosing a returning customer and passing the licence gate puts RegisterFragment on top.
        Session.startCustomer(activity, true);
        assertEquals("RegisterFragment", Session.top(activity));
        ListAdapter names = ((AutoCompleteTextView) activity.getSupportFragmentManager()
                .findFragmentByTag("RegisterFragment").getView().findViewById(R.id.edit_name)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < names.getCount(); i++) {
            rows.add((String) names.getItem(i));
        }
        // Passing rows.toString() as the message shows the whole list if the check fails.
        assertTrue(rows.toString(), rows.contains("Ann Lee - (555) 201-3344"));
        assertTrue(rows.contains("Ben Carter - (555) 310-7788"));
        // The adapter holds three rows in total, each written as a name, a dash and a phone
        // number.
        assertEquals(3, rows.size());
    }

    @Test
    public void intervalRefreshFiresOnAFreshInstall() {
        HomeActivity activity = Session.login();
        SettingActivity settings = openSettings(activity, Session.PIN);
        select(settings.findViewById(R.id.spinner_CustomerRefresh), 0);
        settings.findViewById(R.id.btn_footer_back).performClick();
        int sent = StandIn.server().requests("GetAllCustomers").size();

        // A new session starts HomeActivity again, which checks the interval.
        menu(activity, R.id.menu_new_session);
        // The recorded intent is not run by itself, so the new HomeActivity is built from it here.
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // Success needs both one new GetAllCustomers request and three customers saved in the
        // preferences.
        StandIn.idleUntil(() -> StandIn.server().requests("GetAllCustomers").size() == sent + 1
                && PreferenceManager.getInstance(again).getCustomerData().size() == 3);
        assertNotNull(again.getSupportFragmentManager().findFragmentByTag(RefreshDataFragment.FRAGMENT_TAG));
        // A last refresh time within the last 60000 ms shows that the refresh ran during this
        // test.
        assertTrue(System.currentTimeMillis() - PreferenceManager.getInstance(again).getLastRefreshTime() < 60000);
    }

    @Test
    public void fontSliderSavesTheSettingAndResizesTexts() {
        HomeActivity activity = Session.login();
        // The slider is taken from Welcome before startCustomer puts the register screen on top of
        // it.
        SeekBar slider = Session.fragment(activity, WelcomeFragment.FRAGMENT_TAG, WelcomeFragment.class).getView().findViewById(R.id.seekbar);
        Session.startCustomer(activity, false);
        // The slider resizes the whole window: the register screen's title over Welcome too.
        EGSTextView title = activity.getSupportFragmentManager().findFragmentByTag(Session.top(activity)).getView().findViewById(R.id.txt_title);
        float before = title.getTextSize();

        slider.setProgress(90);
        // Progress 90 is saved as font setting 2, and the slider snaps to 100.
        assertEquals(2, PreferenceManager.getInstance(activity).getFontSettingValue());
        assertEquals(100, slider.getProgress());
        // One font step is 2 dp expressed in pixels. At density 1.5 a step is 3 px, so setting 2
        // makes the title before + 6 px.
        float step = 2 * activity.getResources().getDisplayMetrics().density;
        assertEquals(before + 2 * step, title.getTextSize(), 0.01f);

        slider.setProgress(40);
        assertEquals(1, PreferenceManager.getInstance(activity).getFontSettingValue());
        // Setting 1 gives before + step, not before + 3 steps, so sizes are measured from the
        // original size and do not build on each other.
        assertEquals(before + step, title.getTextSize(), 0.01f);
    }

    /** Opens the toolbar's popup menu and chooses an item. */
    private static void menu(HomeActivity activity, int item) {
        activity.findViewById(R.id.btn_setting).performClick();
        // Clicking the toolbar button opens a PopupMenu, and ShadowPopupMenu returns the one
        // opened most recently.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The item is chosen by calling the popup's listener with the MenuItem found by its ID,
        // not by clicking a shown row.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens Settings from the toolbar menu and answers its PIN dialog. */
    private static SettingActivity openSettings(HomeActivity activity, String pin) {
        menu(activity, R.id.menu_setting);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag(AdminDialogFragment.FRAGMENT_TAG);
        // The PIN dialog that guards Settings cannot be cancelled.
        assertFalse(dialog.getArguments().getBoolean("cancelable"));
        ((EditText) dialog.getView().findViewById(R.id.edit_admin_pin)).setText(pin);
        dialog.getView().findViewById(R.id.btn_submit).performClick();
        // The helper waits only until the dialog is removed, whatever the outcome. Callers then
        // check isFinishing to tell whether the PIN was accepted.
        StandIn.idleUntil(() -> settings.getSupportFragmentManager().findFragmentByTag(AdminDialogFragment.FRAGMENT_TAG) == null);
        return settings;
    }

    /** Chooses an item of a spinner and lets it report the choice. */
    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // With real spinner selection, the choice is reported from posted work; idling runs it so
        // the listener saves the choice before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
