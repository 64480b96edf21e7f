/*
 * Drives the customer start of HomeActivity end to end: each test signs in through Session, fills
 * the register or lookup fields, moves on with Session.next or nextTo and then checks three
 * things. These are the request bodies the StandIn server recorded for each endpoint, what
 * PreferenceManager and GoodFeetApplication now hold, and which fragment tag Session.top reports.
 * Server failures are injected with failNext and answered through the error dialog's positive
 * button. The helpers at the end share the rule that a step must come at least a second after the
 * one before it.
 */
package com.welbenia.goodfeet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.welbenia.goodfeet.activities.GoodFeetApplication;
import com.welbenia.goodfeet.activities.HomeActivity;
import com.welbenia.goodfeet.fragments.UserSessionDialogFragment;
import com.welbenia.goodfeet.fragments.WelcomeFragment;
import com.welbenia.goodfeet.util.PreferenceManager;
import com.welbenia.goodfeet.util.Utils;
import com.welbenia.goodfeet.views.EGSChoiceGridView;
import com.welbenia.goodfeet.views.EGSSpinner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/**
 * A customer's session starts (register, look up, session picker, first survey)
 * and steps back, from HomeActivity against the partner API stand-in, behind the licence gate.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerStartTest {

    /**
     * Tags compared with Session.top; only the tag matters, so the fragment classes are not
     * referenced.
     */
    private static final String FIRST_SURVEY = "FirstSurveyFragment";
    private static final String SECOND_SURVEY = "SecondSurveyFragment";
    private static final String REGISTER = "RegisterFragment";

    @Test
    public void welcomeYesAndNoOpenTheRegisterScreenOfThatKind() {
        HomeActivity activity = Session.login();

        // false opens the new-customer form (first and last name), true the returning form (one
        // autocomplete name); the page labels RF-1 and RF-2 tell them apart.
        Session.startCustomer(activity, false);
        assertEquals(REGISTER, Session.top(activity));
        assertNotNull(activity.findViewById(R.id.edit_first_name));
        assertEquals("RF-1", pageNumber(activity));

        back(activity, false, WelcomeFragment.FRAGMENT_TAG);
        Session.startCustomer(activity, true);
        assertEquals(REGISTER, Session.top(activity));
        assertNotNull(activity.findViewById(R.id.edit_name));
        assertNull(activity.findViewById(R.id.edit_first_name));
        assertEquals("RF-2", pageNumber(activity));
    }

    @Test
    public void rejectedEntriesShowTheirMessagesAndSendNothing() {
        HomeActivity activity = Session.login();
        Session.startCustomer(activity, false);
        // Counted before any entry, so an unchanged count at the end proves neither rejected entry
        // sent a lookup.
        int lookups = StandIn.server().requests("RetrieveCustomer").size();

        // The one-letter first name fails while the phone is valid; below, the names are valid and
        // the phone has only eight digits, so each toast names one cause.
        fill(activity, "N", "Quill", "(555) 123-4567");
        Session.next(activity);
        assertEquals(activity.getString(R.string.msg_first_name_too_short), ShadowToast.getTextOfLatestToast());

        fill(activity, "Nadia", "Quill", "(555) 123");
        Session.next(activity);
        assertEquals(activity.getString(R.string.msg_phone_invalid), ShadowToast.getTextOfLatestToast());

        assertEquals(lookups, StandIn.server().requests("RetrieveCustomer").size());
        assertEquals(REGISTER, Session.top(activity));
    }

    @Test
    public void unknownNewCustomerGetsAWorksheetAndAPracticeSessionIsMarked() throws Exception {
        HomeActivity activity = Session.login();
        Session.startCustomer(activity, false);
        fill(activity, "Omar", "Reyes", "(555) 123-4567");
        EGSSpinner type = activity.findViewById(R.id.customer_type_dropdown);
        // This one choice reaches three places: CreateWorksheet's CustomerType, the
        // practice-session flag and the session header.
        type.setSelection("Practice");
        Session.nextTo(activity, FIRST_SURVEY);

        // The new-customer form looks the customer up as NEW; an unknown customer then gets a
        // worksheet of Type NEW.
        assertEquals("NEW", last("RetrieveCustomer").getString("CustomerType"));
        JSONObject created = last("CreateWorksheet");
        assertEquals("NEW", created.getString("Type"));
        assertEquals("Practice", created.getString("CustomerType"));
        PreferenceManager preferences = PreferenceManager.getInstance(activity);
        assertEquals("Omar", preferences.getUser().getFirstName());
        // Both ids come from the server's answers, so a positive value shows that each answer was
        // stored.
        assertTrue(preferences.getUser().getId() > 0);
        assertTrue(preferences.getWorkSheetID() > 0);
        assertTrue(preferences.getIsPracticeSession());
        assertEquals("PRACTICE SESSION", ((TextView) activity.findViewById(R.id.txt_session_type)).getText().toString());
    }

    @Test
    public void leadGetsItsWorksheetAndAFailedCallIsRetried() throws Exception {
        // Marked before the lookup, so record 503 comes back with isfromlead set and the worksheet
        // is made with CreateWorksheetFromLead.
        leadCora();
        HomeActivity activity = Session.login();
        Session.startCustomer(activity, false);
        fill(activity, "Cora", "Diaz", "(555) 420-1199");
        StandIn.server().failNext("CreateWorksheetFromLead");
        Session.next(activity);
        // Waits for both the call and its error dialog, so the count below already includes the
        // failed call.
        StandIn.idleUntil(() -> StandIn.server().requests("CreateWorksheetFromLead").size() > 0 && errorDialog() != null);
        int calls = StandIn.server().requests("CreateWorksheetFromLead").size();

        retry();
        StandIn.idleUntil(() -> FIRST_SURVEY.equals(Session.top(activity)));

        // Exactly one more call after the retry, which succeeds, so failNext failed only the
        // first.
        assertEquals(calls + 1, StandIn.server().requests("CreateWorksheetFromLead").size());
        // The lead's record id is sent as LeadCustomerID and becomes the stored user's id.
        assertEquals(503, last("CreateWorksheetFromLead").getInt("LeadCustomerID"));
        assertEquals(503, PreferenceManager.getInstance(activity).getUser().getId());
        assertFalse(PreferenceManager.getInstance(activity).getIsPracticeSession());
    }

    @Test
    public void knownCustomerRestoresASessionFromThePicker() throws Exception {
        HomeActivity activity = knownCustomerPicker();
        UserSessionDialogFragment picker = Session.fragment(activity, UserSessionDialogFragment.FRAGMENT_TAG, UserSessionDialogFragment.class);
        ListView sessions = picker.getView().findViewById(R.id.listview_user_session);
        // Newest first: the last row is the stand-in's worksheet 1003.
        int oldest = sessions.getAdapter().getCount() - 1;
        // performItemClick takes the row view, its position and its id; the position doubles as
        // the id here.
        sessions.performItemClick(sessions.getAdapter().getView(oldest, null, sessions), oldest, oldest);
        picker.getView().findViewById(R.id.btn_restore_session).performClick();
        // A restored worksheet skips the first survey and lands on the second.
        StandIn.idleUntil(() -> SECOND_SURVEY.equals(Session.top(activity)));

        assertEquals(1003, last("RetrieveWorksheet").getInt("WorksheetID"));
        assertEquals(1003, PreferenceManager.getInstance(activity).getWorkSheetID());
        JSONObject answers = ((GoodFeetApplication) activity.getApplication()).getUserData();
        // Both answers come from the RetrieveWorksheet reply and are now held in the application's
        // user data.
        assertEquals("Knee pain", answers.getString("whatbringyoutoday_csv"));
        assertEquals("Arch", answers.getJSONArray("footpointdetails").getJSONObject(0).getString("painpoint"));
    }

    @Test
    public void knownCustomerStartsANewSessionAndAFailedCallIsRetried() throws Exception {
        HomeActivity activity = knownCustomerPicker();
        // Counted before the failure, so request calls is the failed one and calls + 1 the retry;
        // both must carry Type Returning.
        int calls = StandIn.server().requests("CreateWorksheet").size();
        StandIn.server().failNext("CreateWorksheet");
        Session.fragment(activity, UserSessionDialogFragment.FRAGMENT_TAG, UserSessionDialogFragment.class)
                .getView().findViewById(R.id.btn_new_session).performClick();
        StandIn.idleUntil(() -> errorDialog() != null);

        retry();
        StandIn.idleUntil(() -> FIRST_SURVEY.equals(Session.top(activity)));

        List<JSONObject> created = StandIn.server().requests("CreateWorksheet");
        assertEquals(calls + 2, created.size());
        assertEquals("Returning", created.get(calls).getString("Type"));
        assertEquals("Returning", created.get(calls + 1).getString("Type"));
        // 502 is Ben Carter's record, the customer the picker was opened for.
        assertEquals(502, PreferenceManager.getInstance(activity).getUser().getId());
    }

    @Test
    public void returningCustomerIsPickedFromTheRefreshedListAndLookedUp() throws Exception {
        // With a refresh interval the start calls GetAllCustomers, whose list feeds the autocomplete.
        PreferenceManager.getInstance(Session.login()).saveRefreshInterval(Utils.intervalDataEnum.EVERY_DAY.ordinal());
        // A fresh activity, so the interval saved through the first one is read at start; the
        // first activity only reached the preferences.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Session.enterPin(activity, Session.PIN);
        // Waits for both the refresh to finish (a last refresh time is set) and the PIN to be
        // accepted (the fitter id is no longer -1).
        StandIn.idleUntil(() -> PreferenceManager.getInstance(activity).getLastRefreshTime() > 0
                && PreferenceManager.getInstance(activity).getFitterID() != -1);
        Session.startCustomer(activity, true);

        AutoCompleteTextView name = activity.findViewById(R.id.edit_name);
        name.requestFocus();
        name.setText("Ben C");
        // "Ben C" matches a single entry; entries read "full name - phone".
        StandIn.idleUntil(() -> name.getAdapter().getCount() == 1);
        assertEquals("Ben Carter - (555) 310-7788", name.getAdapter().getItem(0));
        // Robolectric's window has no focus, so the list is opened as typing opens it on a device.
        name.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        name.setListSelection(0);
        // Picked a second later: screens ignore steps within a second of the last.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // performCompletion takes the row set by setListSelection, so the selection must come
        // first.
        name.performCompletion();
        StandIn.idleUntil(() -> FIRST_SURVEY.equals(Session.top(activity)));

        JSONObject lookup = last("RetrieveCustomer");
        // The picked entry is split back into FullName and Phone for a RETURNING lookup.
        assertEquals("RETURNING", lookup.getString("CustomerType"));
        assertEquals("Ben Carter", lookup.getString("FullName"));
        assertEquals("(555) 310-7788", lookup.getString("Phone"));
        assertEquals("Ben", PreferenceManager.getInstance(activity).getUser().getFirstName());
        assertEquals("1-SFB", pageNumber(activity));
    }

    @Test
    public void unknownReturningCustomerIsRefusedWithRetry() {
        HomeActivity activity = Session.login();
        Session.startCustomer(activity, true);
        Session.type(activity, R.id.edit_name, "Zed Nobody");
        Session.type(activity, R.id.edit_phone, "(555) 999-0000");
        Session.next(activity);
        StandIn.idleUntil(() -> errorDialog() != null);
        // An unknown returning customer gets msg_invalid_user in a dialog offering a retry.
        assertEquals(activity.getString(R.string.msg_invalid_user),
                ((TextView) errorDialog().findViewById(android.R.id.message)).getText().toString());
        int lookups = StandIn.server().requests("RetrieveCustomer").size();

        retry();
        // The retry sends one more lookup and gets the same dialog again, so the register screen
        // stays on top.
        StandIn.idleUntil(() -> StandIn.server().requests("RetrieveCustomer").size() == lookups + 1 && errorDialog() != null);
        assertEquals(REGISTER, Session.top(activity));
    }

    @Test
    public void newCustomersReasonIsSavedWithSaveWorksheet() throws Exception {
        HomeActivity activity = Session.registerNewCustomer("Paula", "Stein");
        choose(activity, "Heel pain");
        Session.nextTo(activity, SECOND_SURVEY);

        JSONObject saved = last("SaveWorksheet");
        // Moving to the second survey saves step 2 with the chosen reasons as CSV, against the
        // current worksheet.
        assertEquals(2, saved.getInt("CurrentStep"));
        assertEquals("Heel pain", saved.getString("WhatBringYouToday_CSV"));
        assertEquals(PreferenceManager.getInstance(activity).getWorkSheetID(), saved.getInt("WorksheetID"));
    }

    @Test
    public void returningCustomerRestoresThePreviousSession() throws Exception {
        HomeActivity activity = lookUpAnn();
        int worksheet = PreferenceManager.getInstance(activity).getWorkSheetID();
        choose(activity, "Restore my previous session");
        Session.nextTo(activity, SECOND_SURVEY);

        assertEquals(worksheet, last("RetrieveWorksheet").getInt("WorksheetID"));
        assertEquals(worksheet, ((GoodFeetApplication) activity.getApplication()).getUserData().getInt("worksheetid"));
        // Restoring keeps the new-customer flow flag set.
        assertTrue(PreferenceManager.getInstance(activity).isNewCustomerFlow());
    }

    @Test
    public void backStepsThroughTheNewFlowAndLeavesOnWelcome() {
        HomeActivity activity = Session.registerNewCustomer("Quentin", "Marsh");
        choose(activity, "Foot pain");
        Session.nextTo(activity, SECOND_SURVEY);

        // Device back from the second survey returns to the first.
        back(activity, true, FIRST_SURVEY);
        // Back from the first survey starts over: Welcome, and the fitter's PIN again.
        back(activity, false, WelcomeFragment.FRAGMENT_TAG);
        // -1 is the fitter id when no fitter is signed in, as the wait in the refresh test also
        // assumes.
        assertEquals(-1, PreferenceManager.getInstance(activity).getFitterID());

        activity.onBackPressed();
        // Back on Welcome leaves the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void returningChoicesTakeTheQuickOrTheReturningFlowAndBackStepsThrough() throws Exception {
        HomeActivity activity = lookUpAnn();
        choose(activity, "Quick check-up");
        // Quick check-up goes to the first introduction rather than the second survey, and its
        // text is sent as the worksheet Type.
        Session.nextTo(activity, "FirstIntroductionFragment");
        assertEquals("Quick check-up", last("CreateWorksheet").getString("Type"));

        back(activity, true, FIRST_SURVEY);
        choose(activity, "Continue my program");
        Session.nextTo(activity, SECOND_SURVEY);
        assertEquals("Continue my program", last("CreateWorksheet").getString("Type"));
        // A returning choice clears the new-customer flag; choose reads that flag to pick its
        // grid.
        assertFalse(PreferenceManager.getInstance(activity).isNewCustomerFlow());

        back(activity, false, FIRST_SURVEY);
        // From the first survey of a returning customer, device back goes straight to Welcome.
        back(activity, true, WelcomeFragment.FRAGMENT_TAG);
    }

    // ---- steps ----

    private static String pageNumber(HomeActivity activity) {
        return ((TextView) activity.findViewById(R.id.txt_pageNumber)).getText().toString();
    }

    /**
     * Presses the device's or the footer's back a second after the last step (screens ignore
     * quicker taps) and waits until the screen with that tag is on top.
     */
    private static void back(HomeActivity activity, boolean device, String tag) {
        // Moves the looper clock a second forward first, since screens ignore taps that come
        // sooner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        if (device) {
            activity.onBackPressed();
        } else {
            activity.findViewById(R.id.btn_footer_back).performClick();
        }
        StandIn.idleUntil(() -> tag.equals(Session.top(activity)));
    }

    private static void fill(HomeActivity activity, String first, String last, String phone) {
        Session.type(activity, R.id.edit_first_name, first);
        Session.type(activity, R.id.edit_last_name, last);
        Session.type(activity, R.id.edit_phone, phone);
    }

    /** Registers Ben Carter, known to the stand-in, as a new customer: the session picker opens. */
    private static HomeActivity knownCustomerPicker() {
        HomeActivity activity = Session.login();
        Session.startCustomer(activity, false);
        fill(activity, "Ben", "Carter", "(555) 310-7788");
        Session.next(activity);
        StandIn.idleUntil(() -> Session.fragment(activity, UserSessionDialogFragment.FRAGMENT_TAG, UserSessionDialogFragment.class) != null);
        assertEquals(REGISTER, Session.top(activity));
        return activity;
    }

    /** Looks up Ann Lee as a returning customer; returns on the first survey. */
    private static HomeActivity lookUpAnn() {
        HomeActivity activity = Session.login();
        Session.startCustomer(activity, true);
        Session.type(activity, R.id.edit_name, "Ann Lee");
        Session.type(activity, R.id.edit_phone, "(555) 201-3344");
        Session.nextTo(activity, FIRST_SURVEY);
        return activity;
    }

    /** Taps the choice with that text in the first survey's visible grid. */
    private static void choose(HomeActivity activity, String text) {
        View survey = activity.getSupportFragmentManager().findFragmentByTag(FIRST_SURVEY).getView();
        // The grid follows the flow flag; if the first survey is not shown, findFragmentByTag
        // returns null and this throws NullPointerException.
        EGSChoiceGridView grid = survey.findViewById(PreferenceManager.getInstance(activity).isNewCustomerFlow()
                ? R.id.choice_new_customer : R.id.choice_return_customer);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView choice = (TextView) grid.getChildAt(i);
            // Compared after trim, so padding in a choice's text does not stop a match.
            if (choice.getText().toString().trim().equals(text)) {
                choice.performClick();
                return;
            }
        }
        throw new AssertionError("no choice " + text);
    }

    /** The stand-in's lead, Cora Diaz (a worksheet made from her lead makes her a customer). */
    private static void leadCora() throws Exception {
        org.json.JSONArray customers = StandIn.server().data().getJSONArray("customers");
        for (int i = 0; i < customers.length(); i++) {
            // Changes the server's data in place, and only for record 503; without that record
            // nothing changes.
            if (customers.getJSONObject(i).getInt("customerid") == 503) {
                customers.getJSONObject(i).put("isfromlead", 1);
            }
        }
    }

    private static JSONObject last(String endpoint) {
        List<JSONObject> requests = StandIn.server().requests(endpoint);
        // The most recent body sent to that endpoint; with no requests this throws
        // IndexOutOfBoundsException.
        return requests.get(requests.size() - 1);
    }

    private static AlertDialog errorDialog() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing AlertDialog counts; a dismissed dialog or another kind gives null, which
        // the wait conditions rely on.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private static void retry() {
        // The positive button is the retry; idling lets the work it posts start before the caller
        // waits.
        errorDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
