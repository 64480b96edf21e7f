/*
 * Drives ExitQuestionnaireActivity under Robolectric through its pages: fitted products, the
 * purchase yes/no, then the awesome or reasons page, then the new-session page. Each test reaches
 * the questionnaire through open(), which walks HomeActivity from login through the quick check-up
 * to the PIN and builds the activity from the intent HomeActivity started. Assertions read the
 * JSON bodies that StandIn.server() records per endpoint. A save is checked by comparing request
 * counts before and after an action and by reading the last SaveWorksheet body. Main-looper time
 * is advanced by hand: next and back idle a full second first, and StandIn.idleUntil waits for
 * asynchronous loads and saves.
 */
package com.welbenia.goodfeet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.welbenia.goodfeet.activities.ExitQuestionnaireActivity;
import com.welbenia.goodfeet.activities.HomeActivity;
import com.welbenia.goodfeet.fragments.AdminDialogFragment;
import com.welbenia.goodfeet.fragments.AwesomeQuestionnaireFragment;
import com.welbenia.goodfeet.fragments.FirstIntroductionFragment;
import com.welbenia.goodfeet.fragments.FirstSurveyFragment;
import com.welbenia.goodfeet.fragments.FittedQuestionnaireFragment;
import com.welbenia.goodfeet.fragments.FourthIntroductionFragment;
import com.welbenia.goodfeet.fragments.NewSessionQuestionnaireFragment;
import com.welbenia.goodfeet.fragments.PurchaseQuestionnaireFragment;
import com.welbenia.goodfeet.fragments.ReasonQuestionnaireFragment;
import com.welbenia.goodfeet.fragments.SecondIntroductionFragment;
import com.welbenia.goodfeet.fragments.ThirdIntroductionFragment;
import com.welbenia.goodfeet.fragments.UserProfileFragment;
import com.welbenia.goodfeet.fragments.WelcomeFragment;
import com.welbenia.goodfeet.util.PreferenceManager;
import com.welbenia.goodfeet.views.EGSChoiceGridView;
import com.welbenia.goodfeet.views.EGSSpinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** The exit questionnaire: ExitQuestionnaireActivity and its pages, against the partner API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ExitQuestionnaireTest {

    /**
     * The fitted page shows the latest fitting and cascades the category, style and size spinners.
     * Adding a product appends a row, and Next saves all three products with the edited comment.
     */
    @Test
    public void fittedPageLoadsTheFittingAddsAProductAndSavesIt() throws Exception {
        ExitQuestionnaireActivity activity = open("Ann Lee", "(555) 201-3344");
        // The worksheet id kept in preferences must match the one in the last GetLatestFitting
        // request, which ties the loaded fitting to this questionnaire's worksheet.
        int worksheet = PreferenceManager.getInstance(activity).getWorkSheetID();
        List<JSONObject> loads = StandIn.server().requests("GetLatestFitting");
        assertEquals(worksheet, loads.get(loads.size() - 1).getInt("WorksheetID"));
        // EQ-1 labels the fitted page; later labels depend on both the pager position and the
        // purchase answer (EQ-3 after yes, EQ-4 after no, EQ-5 on the new-session page).
        assertEquals("EQ-1", ((TextView) activity.findViewById(R.id.txt_pageNumber)).getText().toString());

        // Ann's earlier worksheet 1001 holds her latest fitting: two products and both comments.
        View page = page(activity, FittedQuestionnaireFragment.class).getView();
        ListView products = page.findViewById(R.id.listview_products);
        assertEquals(2, products.getAdapter().getCount());
        assertEquals("Fitted for work shoes", ((EditText) page.findViewById(R.id.edit_comment)).getText().toString());
        assertEquals("Sneakers", ((EditText) page.findViewById(R.id.shoes_accessories_comment)).getText().toString());

        EGSSpinner category = page.findViewById(R.id.spinner_category);
        EGSSpinner style = page.findViewById(R.id.spinner_style);
        EGSSpinner size = page.findViewById(R.id.spinner_size);
        // Four categories are offered. Picking one refills the style spinner with that category's
        // styles, and picking a style refills size, so each select must come before the next
        // spinner is read.
        assertEquals(4, category.getCount());
        select(category, "Maintainer");
        assertEquals("Everyday", style.getItemAtPosition(0));
        assertEquals(3, style.getCount());
        select(style, "Sport");
        assertEquals(3, size.getCount());
        select(size, "XL");
        // The add button appends a third row to the product list and clears the category
        // selection, leaving the spinners ready for another product.
        page.findViewById(R.id.add_fitting_button).performClick();
        idle();
        assertEquals(3, products.getAdapter().getCount());
        assertEquals("", category.getSelectedText());

        ((EditText) page.findViewById(R.id.edit_comment)).setText("Two pairs");
        next(activity);
        // The test waits for the pager to reach page 1 before reading the last SaveWorksheet body,
        // which it expects to be this page's save.
        StandIn.idleUntil(() -> pager(activity).getCurrentItem() == 1);

        JSONObject saved = last("SaveWorksheet");
        assertEquals(worksheet, saved.getInt("WorksheetID"));
        assertEquals("Two pairs", saved.getString("ExitQuestionnaire_ClientFitted_AdditionalComment"));
        assertEquals("Sneakers", saved.getString("ExitQuestionnaire_ClientFitted_ShoesAccessories"));
        // ProductsFitted lists the two loaded products first and the added one last, so index 2 is
        // the Maintainer/Sport/XL row.
        JSONArray fitted = saved.getJSONArray("ProductsFitted");
        assertEquals(3, fitted.length());
        JSONObject added = fitted.getJSONObject(2);
        assertEquals("Maintainer", added.getString("ProductName"));
        assertEquals("Sport", added.getString("ProductStyle"));
        assertEquals("XL", added.getString("ProductSize"));
        assertEquals("EQ-2", ((TextView) activity.findViewById(R.id.txt_pageNumber)).getText().toString());
        // The purchase page hides the footer Next and is answered with its yes/no buttons instead.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_footer_next).getVisibility());
    }

    /**
     * With an empty comment, and then with empty shoes/accessories, Next only shows a toast; it
     * neither saves nor moves. Once a None / No product / N/A row is listed, the empty shoes field
     * passes and goes out empty.
     */
    @Test
    public void fittedNextNeedsTheCommentAndShoesUnlessANoneProductIsListed() {
        ExitQuestionnaireActivity activity = open("Ben Carter", "(555) 310-7788");
        View page = page(activity, FittedQuestionnaireFragment.class).getView();
        EditText comment = page.findViewById(R.id.edit_comment);
        EditText shoes = page.findViewById(R.id.shoes_accessories_comment);
        // The count taken before the failed Next taps lets the later assertion prove that those
        // taps sent no SaveWorksheet.
        int saves = StandIn.server().requests("SaveWorksheet").size();

        comment.setText("");
        next(activity);
        assertEquals("Please enter additional information", ShadowToast.getTextOfLatestToast());
        comment.setText("Runner");
        shoes.setText("");
        next(activity);
        assertEquals("Please enter shoes/accessories information", ShadowToast.getTextOfLatestToast());
        assertEquals(saves, StandIn.server().requests("SaveWorksheet").size());
        assertEquals(0, pager(activity).getCurrentItem());

        select(page.findViewById(R.id.spinner_category), "None");
        select(page.findViewById(R.id.spinner_style), "No product");
        select(page.findViewById(R.id.spinner_size), "N/A");
        page.findViewById(R.id.add_fitting_button).performClick();
        next(activity);
        StandIn.idleUntil(() -> pager(activity).getCurrentItem() == 1);
        // optString returns "" both for a missing key and for an empty value, so this accepts
        // either form of an empty shoes field.
        assertEquals("", last("SaveWorksheet").optString("ExitQuestionnaire_ClientFitted_ShoesAccessories"));
    }

    /**
     * No saves ClientPurchase false and opens the reasons page (EQ-4). Back and then Yes saves
     * true and opens the awesome page (EQ-3). Its comment and shoes answers go out on Next with
     * CurrentStep 15 and lead to EQ-5.
     */
    @Test
    public void purchaseNoLeadsToReasonsAndYesToAwesomeWhoseAnswersAreSaved() throws Exception {
        ExitQuestionnaireActivity activity = open("Ben Carter", "(555) 310-7788");
        next(activity);
        StandIn.idleUntil(() -> pager(activity).getCurrentItem() == 1);

        page(activity, PurchaseQuestionnaireFragment.class).getView().findViewById(R.id.btn_no).performClick();
        StandIn.idleUntil(() -> pager(activity).getCurrentItem() == 2 && page(activity, ReasonQuestionnaireFragment.class) != null);
        assertFalse(last("SaveWorksheet").getBoolean("ExitQuestionnaire_ClientPurchase"));
        assertEquals("EQ-4", ((TextView) activity.findViewById(R.id.txt_pageNumber)).getText().toString());
        // A returning customer gets the returning reasons.
        EGSChoiceGridView reasons = page(activity, ReasonQuestionnaireFragment.class).getView().findViewById(R.id.choice_gridview);
        // The expected count comes from the returning-customer reasons array in resources. A new
        // customer gets a different list, as the reasons test below shows with its third entry.
        assertEquals(activity.getResources().getStringArray(R.array.questionnaire_reason_returning).length, reasons.getAdapter().getCount());
        assertEquals("Already has enough products", reasons.getAdapter().getItem(1));

        // Back from the reasons page returns to the purchase page, so the other answer can be
        // tried in the same activity.
        back(activity);
        StandIn.idleUntil(() -> pager(activity).getCurrentItem() == 1);
        page(activity, PurchaseQuestionnaireFragment.class).getView().findViewById(R.id.btn_yes).performClick();
        StandIn.idleUntil(() -> pager(activity).getCurrentItem() == 2 && page(activity, AwesomeQuestionnaireFragment.class) != null);
        assertTrue(last("SaveWorksheet").getBoolean("ExitQuestionnaire_ClientPurchase"));
        assertEquals("EQ-3", ((TextView) activity.findViewById(R.id.txt_pageNumber)).getText().toString());

        View awesome = page(activity, AwesomeQuestionnaireFragment.class).getView();
        // The page is prefilled from the latest fitting before the fitter types.
        StandIn.idleUntil(() -> "Runner, wide forefoot".equals(((EditText) awesome.findViewById(R.id.edit_comment_awesome)).getText().toString()));
        ((EditText) awesome.findViewById(R.id.edit_comment_awesome)).setText("Loves the fit");
        ((EditText) awesome.findViewById(R.id.shoes_accessories_awesome)).setText("Sandals");
        next(activity);
        StandIn.idleUntil(() -> pager(activity).getCurrentItem() == 3);
        JSONObject saved = last("SaveWorksheet");
        // CurrentStep 15 is the step value sent with the awesome page's save.
        assertEquals(15, saved.getInt("CurrentStep"));
        assertEquals("Loves the fit", saved.getString("ExitQuestionnaire_ClientFitted_AdditionalComment"));
        assertEquals("Sandals", saved.getString("ExitQuestionnaire_ClientFitted_ShoesAccessories"));
        assertEquals("EQ-5", ((TextView) activity.findViewById(R.id.txt_pageNumber)).getText().toString());
    }

    /**
     * A fitted page rebuilt by going back must handle Back and Next before its fitting arrives.
     * Next stays on page 0, and Back finishes the activity without a further save.
     */
    @Test
    public void fittedPageMadeAnewTakesNextAndBackBeforeItsFittingHasArrived() throws Exception {
        ExitQuestionnaireActivity activity = open("Ben Carter", "(555) 310-7788");
        next(activity);
        StandIn.idleUntil(() -> pager(activity).getCurrentItem() == 1);
        page(activity, PurchaseQuestionnaireFragment.class).getView().findViewById(R.id.btn_yes).performClick();
        StandIn.idleUntil(() -> pager(activity).getCurrentItem() == 2 && page(activity, AwesomeQuestionnaireFragment.class) != null);

        // Back to Purchase makes the fitted page anew; the app's tasks run one at a time, so the
        // steps below come before that page's fitting has arrived.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.btn_footer_back).performClick();
        // Looper tasks run one at a time instead of idling, so the loop stops as soon as the pager
        // reaches page 1, before the rebuilt page's fitting result is handled. Sleeping while the
        // looper is idle gives background work time to post. The ten-second wall-clock limit ends
        // the loop if page 1 never comes.
        long end = System.currentTimeMillis() + 10000;
        while (pager(activity).getCurrentItem() != 1 && System.currentTimeMillis() < end) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        int saves = StandIn.server().requests("SaveWorksheet").size();
        // No idling comes before this Back, so it lands on page 0 while the fitting is still
        // outstanding.
        activity.findViewById(R.id.btn_footer_back).performClick();
        assertEquals(0, pager(activity).getCurrentItem());

        // Next waits for the fitting; Back leaves the questionnaire without saving.
        activity.findViewById(R.id.btn_footer_next).performClick();
        // The page stays at 0 because Next on the fitted page needs its fitting, which has not yet
        // been delivered.
        assertEquals(0, pager(activity).getCurrentItem());
        activity.findViewById(R.id.btn_footer_back).performClick();
        // Back on the first page closes the questionnaire. The idle afterwards lets any queued
        // request get recorded before the save count is compared.
        assertTrue(activity.isFinishing());
        idle();
        assertEquals(saves, StandIn.server().requests("SaveWorksheet").size());
    }

    /**
     * For a new customer the reasons page offers the new-customer list. Next is refused first with
     * no reason and then with no comment. With both given, the reason goes out as CSV along with
     * the comment.
     */
    @Test
    public void reasonsPageForANewCustomerNeedsAReasonAndAComment() throws Exception {
        // A new customer's worksheet is made on Register; the questionnaire is started as HomeActivity does.
        HomeActivity home = Session.registerNewCustomer("Fay", "Quinn");
        ExitQuestionnaireActivity activity = Robolectric.buildActivity(ExitQuestionnaireActivity.class,
                new Intent(home, ExitQuestionnaireActivity.class)).setup().get();
        // An adapter on the product list means the fitting has been applied, which is the same
        // readiness check open() uses.
        StandIn.idleUntil(() -> page(activity, FittedQuestionnaireFragment.class) != null
                && ((ListView) page(activity, FittedQuestionnaireFragment.class).getView().findViewById(R.id.listview_products)).getAdapter() != null);
        View fitted = page(activity, FittedQuestionnaireFragment.class).getView();
        ((EditText) fitted.findViewById(R.id.edit_comment)).setText("First fitting");
        ((EditText) fitted.findViewById(R.id.shoes_accessories_comment)).setText("Boots");
        next(activity);
        StandIn.idleUntil(() -> pager(activity).getCurrentItem() == 1);
        page(activity, PurchaseQuestionnaireFragment.class).getView().findViewById(R.id.btn_no).performClick();
        StandIn.idleUntil(() -> pager(activity).getCurrentItem() == 2 && page(activity, ReasonQuestionnaireFragment.class) != null);

        View page = page(activity, ReasonQuestionnaireFragment.class).getView();
        EGSChoiceGridView reasons = page.findViewById(R.id.choice_gridview);
        assertEquals("Wants to ask a partner", reasons.getAdapter().getItem(2));
        int saves = StandIn.server().requests("SaveWorksheet").size();
        next(activity);
        assertEquals(activity.getString(R.string.msg_exit_questionnaire_reason_invalid), ShadowToast.getTextOfLatestToast());
        // Clicking the third cell selects "Wants to ask a partner", so the second Next fails on
        // the missing comment rather than on the reason.
        reasons.getChildAt(2).performClick();
        next(activity);
        assertEquals("No Buy Reason Comment", ShadowToast.getTextOfLatestToast());
        assertEquals(saves, StandIn.server().requests("SaveWorksheet").size());

        ((EditText) page.findViewById(R.id.edit_comment)).setText("Back next week");
        next(activity);
        StandIn.idleUntil(() -> pager(activity).getCurrentItem() == 3);
        JSONObject saved = last("SaveWorksheet");
        // With a single reason selected, the CSV is just that reason's text.
        assertEquals("Wants to ask a partner", saved.getString("ExitQuestionnaire_ClientPurchase_No_Reason_CSV"));
        assertEquals("Back next week", saved.getString("ExitQuestionnaire_ClientPurchase_No_AdditionalComments"));
    }

    /**
     * New session starts HomeActivity with request_api false and FLAG_ACTIVITY_CLEAR_TOP. That
     * HomeActivity shows a fresh welcome screen labelled WF, resets the fitter id to -1 and sends
     * no GetStaticContent request.
     */
    @Test
    public void newSessionGoesBackToAFreshWelcomeWithoutTheContentRequest() {
        ExitQuestionnaireActivity activity = open("Ben Carter", "(555) 310-7788");
        next(activity);
        StandIn.idleUntil(() -> pager(activity).getCurrentItem() == 1);
        page(activity, PurchaseQuestionnaireFragment.class).getView().findViewById(R.id.btn_yes).performClick();
        StandIn.idleUntil(() -> pager(activity).getCurrentItem() == 2 && page(activity, AwesomeQuestionnaireFragment.class) != null);
        next(activity);
        StandIn.idleUntil(() -> pager(activity).getCurrentItem() == 3 && page(activity, NewSessionQuestionnaireFragment.class) != null);

        page(activity, NewSessionQuestionnaireFragment.class).getView().findViewById(R.id.btn_new_session).performClick();
        Intent intent = started(activity, HomeActivity.class);
        // The default of true means the assertion passes only if the extra is present and false.
        assertFalse(intent.getBooleanExtra("request_api", true));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        int contentRequests = StandIn.server().requests("GetStaticContent").size();
        // Robolectric records started intents without launching them, so the HomeActivity is built
        // from the recorded intent by hand.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        idle();
        assertNotNull(Session.fragment(home, WelcomeFragment.FRAGMENT_TAG, WelcomeFragment.class));
        assertEquals("WF", ((TextView) home.findViewById(R.id.txt_pageNumber)).getText().toString());
        assertEquals(-1, PreferenceManager.getInstance(home).getFitterID());
        assertEquals(contentRequests, StandIn.server().requests("GetStaticContent").size());
    }

    /**
     * From the start: a returning customer looked up by name and phone takes the quick check-up
     * through to its last screen; the PIN asked there makes HomeActivity start the exit
     * questionnaire, which is launched with that intent and returned once its fitting has loaded.
     */
    private static ExitQuestionnaireActivity open(String name, String phone) {
        HomeActivity home = Session.login();
        Session.startCustomer(home, true);
        Session.type(home, R.id.edit_name, name);
        Session.type(home, R.id.edit_phone, phone);
        Session.nextTo(home, FirstSurveyFragment.FRAGMENT_TAG);
        EGSChoiceGridView choice = Session.fragment(home, FirstSurveyFragment.FRAGMENT_TAG, FirstSurveyFragment.class)
                .getView().findViewById(R.id.choice_return_customer);
        // The third cell of the return-customer grid picks the quick check-up, whose flow ends in
        // the PIN request after the profile.
        choice.getChildAt(2).performClick();
        Session.nextTo(home, FirstIntroductionFragment.FRAGMENT_TAG);
        Session.nextTo(home, SecondIntroductionFragment.FRAGMENT_TAG);
        Session.nextTo(home, ThirdIntroductionFragment.FRAGMENT_TAG);
        Session.nextTo(home, FourthIntroductionFragment.FRAGMENT_TAG);
        Session.nextTo(home, UserProfileFragment.FRAGMENT_TAG);
        Session.next(home);
        // Next on the profile shows the admin PIN dialog asynchronously, so the PIN is typed only
        // once the dialog is in the fragment manager.
        StandIn.idleUntil(() -> Session.fragment(home, AdminDialogFragment.FRAGMENT_TAG, Fragment.class) != null);
        Session.enterPin(home, Session.PIN);
        // A one-element array lets the lambda hand back the found intent, because a lambda can
        // only capture effectively final locals.
        Intent[] started = new Intent[1];
        // Each poll drains the recorded intents, discarding ones for other classes, until the
        // questionnaire's intent turns up.
        StandIn.idleUntil(() -> (started[0] = started(home, ExitQuestionnaireActivity.class)) != null);

        Intent intent = started[0];
        ExitQuestionnaireActivity activity = Robolectric.buildActivity(ExitQuestionnaireActivity.class, intent).setup().get();
        // The activity is returned only after the fitted page's product list has an adapter, so
        // every test starts with the fitting loaded.
        StandIn.idleUntil(() -> page(activity, FittedQuestionnaireFragment.class) != null
                && ((ListView) page(activity, FittedQuestionnaireFragment.class).getView().findViewById(R.id.listview_products)).getAdapter() != null);
        return activity;
    }

    /** The next activity started from that one for the class, skipping others (the permission request). */
    private static Intent started(android.app.Activity from, Class<?> type) {
        Intent intent;
        // getNextStartedActivity removes each intent it returns, so an intent skipped here is gone
        // for later calls. The result is null once the queue is empty.
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            // Intents with no component, such as implicit ones, never match.
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private static ViewPager pager(ExitQuestionnaireActivity activity) {
        return activity.findViewById(R.id.view_pager);
    }

    /** The live page of that type, or null. */
    private static <T extends Fragment> T page(ExitQuestionnaireActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Requiring a view skips fragments the pager holds without one, so null also covers a
            // page that is not created yet.
            if (type.isInstance(fragment) && fragment.getView() != null) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** Picks an entry of a spinner as a tap in its list does. */
    private static void select(EGSSpinner spinner, String text) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // Items are compared with equals against the text, so only entries equal to that
            // string match.
            if (text.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                // Idling lets the selection listener run, which refills the dependent spinners
                // before the caller reads them.
                idle();
                return;
            }
        }
        // An entry that is not offered fails the test here instead of leaving the spinner on its
        // old choice.
        throw new AssertionError(text + " is not offered");
    }

    /** Footer Next a second after the last step (pages ignore quicker taps). */
    private static void next(ExitQuestionnaireActivity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.btn_footer_next).performClick();
        idle();
    }

    private static void back(ExitQuestionnaireActivity activity) {
        // Back gets the same one-second spacing as next, for the same tap guard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.btn_footer_back).performClick();
        idle();
    }

    private static JSONObject last(String endpoint) {
        List<JSONObject> requests = StandIn.server().requests(endpoint);
        // The list is expected to be non-empty; with no recorded request for the endpoint, get(-1)
        // throws.
        return requests.get(requests.size() - 1);
    }

    private static void idle() {
        // A 100 ms step runs queued main-looper tasks but stays well short of the one-second
        // spacing that next and back apply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
