package com.welbenia.goodfeet;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.welbenia.goodfeet.activities.HomeActivity;
import com.welbenia.goodfeet.fragments.AdminDialogFragment;
import com.welbenia.goodfeet.fragments.LicenseDialogFragment;
import com.welbenia.goodfeet.fragments.WelcomeFragment;
import com.welbenia.goodfeet.util.PreferenceManager;

import org.robolectric.Robolectric;

/**
 * Drives the app from its start as a fitter would: launch, PIN, Welcome's choice, and past the
 * licence gate by the callback that the gate calls on success (the licence stand-in always refuses).
 */
public final class Session {

    /** PIN of Dana Whitfield, store 1, in the stand-in's data. */
    public static final String PIN = "1234";

    private Session() {
    }

    public static HomeActivity start() {
        StandIn.server();
        // The app keeps its preferences in a singleton: each test starts from a fresh install.
        try {
            java.lang.reflect.Field instance = PreferenceManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static <T extends Fragment> T fragment(HomeActivity activity, String tag, Class<T> type) {
        return type.cast(activity.getSupportFragmentManager().findFragmentByTag(tag));
    }

    /** Types the PIN into the open admin dialog and submits it. */
    public static void enterPin(HomeActivity activity, String pin) {
        DialogFragment dialog = fragment(activity, AdminDialogFragment.FRAGMENT_TAG, DialogFragment.class);
        View view = dialog.getView();
        ((EditText) view.findViewById(R.id.edit_admin_pin)).setText(pin);
        view.findViewById(R.id.btn_submit).performClick();
    }

    /** Starts the app and logs the fitter in with the PIN dialog it opens. */
    public static HomeActivity login() {
        HomeActivity activity = start();
        enterPin(activity, PIN);
        StandIn.idleUntil(() -> PreferenceManager.getInstance(activity).getFitterID() != -1
                && activity.getSupportFragmentManager().findFragmentByTag(AdminDialogFragment.FRAGMENT_TAG) == null);
        return activity;
    }

    /** The tag of the screen on top of the flow (the last fragment added to the content). */
    public static String top(HomeActivity activity) {
        java.util.List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (!(fragments.get(i) instanceof DialogFragment)) {
                return fragments.get(i).getTag();
            }
        }
        return null;
    }

    /** Presses the footer's Next a second after the last step (screens ignore quicker taps). */
    public static void next(HomeActivity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        activity.findViewById(R.id.btn_footer_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the footer's Next and waits until the screen with that tag is on top. */
    public static void nextTo(HomeActivity activity, String tag) {
        next(activity);
        StandIn.idleUntil(() -> tag.equals(top(activity)));
    }

    /** Types into a field of the screen on top. */
    public static void type(HomeActivity activity, int id, String text) {
        EditText field = activity.getSupportFragmentManager().findFragmentByTag(top(activity)).getView().findViewById(id);
        field.setText(text);
    }

    /**
     * Logs in, starts a new customer past the licence gate and registers a customer unknown to the
     * stand-in; returns on the first survey.
     */
    public static HomeActivity registerNewCustomer(String firstName, String lastName) {
        HomeActivity activity = login();
        startCustomer(activity, false);
        type(activity, R.id.edit_first_name, firstName);
        type(activity, R.id.edit_last_name, lastName);
        type(activity, R.id.edit_phone, "(555) 123-4567");
        nextTo(activity, "FirstSurveyFragment");
        return activity;
    }

    /**
     * From Welcome, chooses a returning (Yes) or new (No) customer; the licence dialog refuses, and
     * the session goes on through the callback that the gate calls on success.
     */
    public static void startCustomer(HomeActivity activity, boolean returning) {
        WelcomeFragment welcome = fragment(activity, WelcomeFragment.FRAGMENT_TAG, WelcomeFragment.class);
        welcome.getView().findViewById(returning ? R.id.btn_yes : R.id.btn_no).performClick();
        StandIn.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(LicenseDialogFragment.FRAGMENT_TAG) != null);
        fragment(activity, LicenseDialogFragment.FRAGMENT_TAG, DialogFragment.class).dismiss();
        welcome.onNewLicenseSubmitted(true);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
