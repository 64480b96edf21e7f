package com.welbenia.goodfeet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.welbenia.goodfeet.activities.HomeActivity;
import com.welbenia.goodfeet.database.CategoryController;
import com.welbenia.goodfeet.database.SalePersonController;
import com.welbenia.goodfeet.database.StoreController;
import com.welbenia.goodfeet.database.VideoController;
import com.welbenia.goodfeet.fragments.AdminDialogFragment;
import com.welbenia.goodfeet.fragments.LicenseDialogFragment;
import com.welbenia.goodfeet.fragments.WelcomeFragment;
import com.welbenia.goodfeet.models.Category;
import com.welbenia.goodfeet.network.JsonCallback;
import com.welbenia.goodfeet.network.NetworkRequest;
import com.welbenia.goodfeet.util.PreferenceManager;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okio.Buffer;

/** The start and the fitter's login, from HomeActivity against the partner API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshStartShowsWelcomeWithToolbarAndPinDialog() {
        HomeActivity activity = Session.start();

        assertNotNull(Session.fragment(activity, WelcomeFragment.FRAGMENT_TAG, WelcomeFragment.class));
        assertEquals("WF", ((TextView) activity.findViewById(R.id.txt_pageNumber)).getText().toString());
        assertEquals("Version: 3.8.0.2", ((TextView) activity.findViewById(R.id.txt_version_num)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_footer_back).getVisibility());
        // The PIN dialog is fetched by its tag; its arguments must hold cancelable false, so a
        // fresh start cannot be dismissed past it without a PIN.
        DialogFragment pin = Session.fragment(activity, AdminDialogFragment.FRAGMENT_TAG, DialogFragment.class);
        assertTrue(pin.getDialog().isShowing());
        assertFalse(pin.getArguments().getBoolean("cancelable"));
    }

    @Test
    public void storedStoreAndKeyAreVerifiedFirstAndRefused() {
        // Session.login only supplies a Context here; the store ID and licence key are stored
        // first so that the HomeActivity built next starts with them and has to verify them.
        PreferenceManager preferences = PreferenceManager.getInstance(Session.login());
        preferences.saveStoreID(1);
        preferences.saveLicenseKey("ABCD-1234");

        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The && chain short-circuits, so the licence dialog's view is read only once the fragment
        // lookup is non-null; the wait also needs exactly one VerifySessionKey request, and
        // idleUntil fails after 10 seconds if any part never holds.
        StandIn.idleUntil(() -> StandIn.server().requests("VerifySessionKey").size() == 1
                && Session.fragment(activity, LicenseDialogFragment.FRAGMENT_TAG, DialogFragment.class) != null
                && ((TextView) Session.fragment(activity, LicenseDialogFragment.FRAGMENT_TAG, DialogFragment.class)
                        .getView().findViewById(R.id.txt_error_message)).getVisibility() == View.VISIBLE);

        DialogFragment licence = Session.fragment(activity, LicenseDialogFragment.FRAGMENT_TAG, DialogFragment.class);
        assertEquals(activity.getString(R.string.msg_license_key_invalid_or_expired),
                ((TextView) licence.getView().findViewById(R.id.txt_error_message)).getText().toString());
        // Closing the refused licence dialog is expected to fall back to the welcome screen.
        licence.getView().findViewById(R.id.btn_close).performClick();
        StandIn.idleUntil(() -> Session.fragment(activity, WelcomeFragment.FRAGMENT_TAG, WelcomeFragment.class) != null);
    }

    @Test
    public void pinLoginFillsTheTablesAndShowsTheFitter() {
        HomeActivity activity = Session.login();

        assertEquals("Dana W.", ((TextView) activity.findViewById(R.id.txt_fitter)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_fitter).getVisibility());

        StoreController stores = new StoreController(activity);
        assertEquals(2, stores.getStores().size());
        assertEquals("Hillcrest", stores.getStoreByID(2).getName());
        stores.closeDatabase();
        VideoController videos = new VideoController(activity);
        assertEquals(3, videos.getVideos().size());
        videos.closeDatabase();
        SalePersonController people = new SalePersonController(activity);
        assertEquals(12, people.getSalePersonByPIN(2345).getId());
        people.closeDatabase();
        CategoryController categories = new CategoryController(activity);
        List<Category> list = categories.getCategories();
        // The categories database is closed before the loop, so getProducts must already hold what
        // getCategories loaded with each category.
        categories.closeDatabase();
        assertEquals(4, list.size());
        // Products are summed over all categories; only the total, 5, is checked, not any one
        // category.
        int products = 0;
        for (Category category : list) {
            products += category.getProducts().size();
        }
        assertEquals(5, products);
    }

    @Test
    public void theVerifiedPinLogsInThoughTheFieldChangesMeanwhile() {
        HomeActivity activity = Session.start();
        // After Session.PIN is entered, the field is typed over with 2345, the PIN of salesperson
        // 12 above; fitter ID 11 at the end shows the login keeps the PIN that was sent for
        // verification, not the field's text when the answers arrive.
        Session.enterPin(activity, Session.PIN);
        // Typed over before VerifyPIN and the content request have answered.
        ((EditText) Session.fragment(activity, AdminDialogFragment.FRAGMENT_TAG, DialogFragment.class)
                .getView().findViewById(R.id.edit_admin_pin)).setText("2345");
        StandIn.idleUntil(() -> Session.fragment(activity, AdminDialogFragment.FRAGMENT_TAG, DialogFragment.class) == null);

        assertEquals(11, PreferenceManager.getInstance(activity).getFitterID());
    }

    @Test
    public void wrongPinShowsInvalidPin() {
        HomeActivity activity = Session.start();
        Session.enterPin(activity, "9999");
        // Polling stops at the first toast; its text and a fitter ID still at -1 then show that no
        // login took place.
        StandIn.idleUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals(activity.getString(R.string.msg_invalid_pin), ShadowToast.getTextOfLatestToast());
        assertEquals(-1, PreferenceManager.getInstance(activity).getFitterID());
    }

    @Test
    public void connectionLostInTheBodyEndsTheRequestWithANetworkError() throws Exception {
        List<String> calls = new ArrayList<>();
        // The callback records each call in order, so both which callbacks ran and their order are
        // checked.
        JsonCallback callback = new JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                calls.add("success");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                calls.add("error " + errorCode);
            }

            @Override
            public void onFinish() {
                calls.add("finish");
            }
        };
        // The headers promise 20 bytes; the connection ends after 2.
        callback.onResponse(new Response.Builder().request(new Request.Builder().url("http://localhost/").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(MediaType.parse("application/json"), 20, new Buffer().writeUtf8("{}"))).build());
        // Idling the main looper runs any callbacks onResponse posted there before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The expected order is onFinish first, then onError with ERROR_CODE_NETWORK, and
        // onSuccess not at all, although the status is 200 and the two bytes that arrive form
        // valid JSON.
        assertEquals(Arrays.asList("finish", "error " + NetworkRequest.ERROR_CODE_NETWORK), calls);
    }
}
