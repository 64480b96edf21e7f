/*
 * Tests of HomeActivity screens from the introductions through the profile. Each test registers or
 * logs in and moves forward with walkTo, which presses Next and deals with the acknowledgement,
 * final-introduction and PIN screens on the way. Views are looked up in the fragment on top,
 * because earlier screens stay in the fragment manager with the same ids. takePhoto plays the
 * camera: it resolves IMAGE_CAPTURE, writes a 160x120 JPEG to the requested URI and returns
 * RESULT_OK. SaveWorksheet bodies recorded by StandIn.server() are decoded to check what went out,
 * and zoom gestures are replayed as hand-built MotionEvents and checked against the image matrix.
 */
package com.welbenia.goodfeet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.welbenia.goodfeet.activities.HomeActivity;
import com.welbenia.goodfeet.activities.VideoPlayerActivity;
import com.welbenia.goodfeet.fragments.AcknowledgementFragment;
import com.welbenia.goodfeet.fragments.AdminDialogFragment;
import com.welbenia.goodfeet.fragments.FinalIntroductionFragment;
import com.welbenia.goodfeet.fragments.ImageDialogFragment;
import com.welbenia.goodfeet.fragments.PolicyDialogFragment;
import com.welbenia.goodfeet.fragments.WebDialogFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.util.List;

/** Introductions, foot photos, acknowledgement, entertainment, products, profile. */
@RunWith(RobolectricTestRunner.class)
public class IntroductionToProfileTest {

    /**
     * The ideal-foot image is sized from its text: a positive height, with width the height times
     * 0.66 truncated to int. For example, a height of 300 gives a width of 198.
     */
    @Test
    public void secondIntroductionSizesTheIdealFootToItsText() {
        HomeActivity activity = Session.registerNewCustomer("Ivy", "Hart");
        walkTo(activity, "FirstIntroductionFragment");
        walkTo(activity, "SecondIntroductionFragment");

        ViewGroup.LayoutParams image = view(activity, R.id.img_ideal_foot).getLayoutParams();
        assertTrue(image.height > 0);
        assertEquals((int) (image.height * 0.66), image.width);
    }

    /**
     * Covers both foot photos: rotate before any capture, the upright turn and save of a landscape
     * capture, rotate and zoom on the shown picture, and a zoom dialog opened twice that stays
     * single.
     */
    @Test
    public void footPhotosShowRotateZoomAndGoOutWithSaveWorksheet() throws Exception {
        HomeActivity activity = Session.registerNewCustomer("Finn", "Ortega");
        walkTo(activity, "ThirdIntroductionFragment");
        // Rotate before any photo is taken leaves the empty picture as it is.
        view(activity, R.id.btn_rotateImage).performClick();
        // With no photo taken, rotate leaves the drawable null instead of producing a picture.
        assertNull(((ImageView) view(activity, R.id.img_left_foot_captured)).getDrawable());

        takePhoto(activity, R.id.btn_capture_left_foot, "leftfootimage");
        // The landscape picture is turned upright, shown, and sent as base64; the camera file is removed.
        assertEquals(0, activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles().length);
        // The 160x120 capture comes back 120x160, both on screen and in the base64 sent under
        // leftfootimage.
        assertSize(120, 160, shown(activity, R.id.img_left_foot_captured));
        assertSize(120, 160, decode(lastSaved("leftfootimage")));
        // Rotate turns the shown picture back to 160x120. The zoom then shows that rotated bitmap,
        // so it follows the current state rather than the saved one.
        view(activity, R.id.btn_rotateImage).performClick();
        assertSize(160, 120, shown(activity, R.id.img_left_foot_captured));
        view(activity, R.id.img_left_foot_captured).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSize(160, 120, zoomed(activity));
        Session.fragment(activity, ImageDialogFragment.FRAGMENT_TAG, DialogFragment.class).dismiss();

        walkTo(activity, "FourthIntroductionFragment");
        // Rotating on the fourth screen before its photo exists has no effect on the capture; the
        // saved right photo is still turned upright to 120x160.
        view(activity, R.id.btn_rotateImage).performClick();
        takePhoto(activity, R.id.btn_capture_right_foot, "rightfootimage");
        assertSize(120, 160, decode(lastSaved("rightfootimage")));
        // Opened twice, the zoom replaces its earlier dialog, found under its own tag.
        for (int i = 0; i < 2; i++) {
            view(activity, R.id.img_right_foot_captured).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After two opens exactly one ImageDialogFragment remains.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ImageDialogFragment).count());
        assertSize(120, 160, zoomed(activity));
    }

    /**
     * The zoom dialog starts with the picture fitted at a scale below 1, stays put for a lone
     * touch, caps a large pinch at 20 and moves the picture by a one-finger drag.
     */
    @Test
    public void zoomStartsFittedThenFollowsAPinchToItsLimitAndADrag() {
        HomeActivity activity = Session.start();
        // A picture twice the screen's size: the zoom fits it at a scale below 1.
        android.util.DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        // Twice the screen in each dimension guarantees the picture cannot fit at scale 1.
        Bitmap picture = Bitmap.createBitmap(2 * screen.widthPixels, 2 * screen.heightPixels, Bitmap.Config.ARGB_8888);
        ImageDialogFragment.newInstance(com.welbenia.goodfeet.util.Utils.convertBitmapToBase64(picture))
                .show(activity.getSupportFragmentManager(), ImageDialogFragment.FRAGMENT_TAG);
        shadowOf(Looper.getMainLooper()).idle();
        ImageView image = Session.fragment(activity, ImageDialogFragment.FRAGMENT_TAG, DialogFragment.class)
                .getView().findViewById(R.id.img_container);
        // MSCALE_X of the image matrix is the current horizontal scale.
        float fit = matrix(image)[Matrix.MSCALE_X];
        assertTrue(fit < 1);
        float x = image.getWidth() / 2f;
        float y = image.getHeight() / 2f;

        // A lone ACTION_DOWN with no movement must leave the fitted scale unchanged.
        touch(image, MotionEvent.ACTION_DOWN, x, y);
        assertEquals(fit, matrix(image)[Matrix.MSCALE_X], 0.0001);
        // Fingers 10 apart spread to 1000 in one move: the zoom stops at 20.
        touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 5, y, x + 5, y);
        touch(image, MotionEvent.ACTION_MOVE, x - 500, y, x + 500, y);
        // The spread grows the finger distance from 10 to 1000, a ratio of 100; the test expects
        // the scale to stop at 20.
        assertEquals(20, matrix(image)[Matrix.MSCALE_X], 0.0001);
        touch(image, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 500, y, x + 500, y);
        touch(image, MotionEvent.ACTION_UP, x - 500, y);

        // A drag in two moves shifts the picture by the drag, short of its left edge.
        float left = matrix(image)[Matrix.MTRANS_X];
        // At scale 20 the left offset is negative, so drag is positive and covers 90 percent of
        // it. For example, left = -1000 gives drag = 900 and an expected offset of -100, still
        // short of the left edge.
        float drag = -0.9f * left;
        touch(image, MotionEvent.ACTION_DOWN, x, y);
        // The drag arrives in two moves, halfway and then in full, so the expected offset checks
        // that both steps add up.
        touch(image, MotionEvent.ACTION_MOVE, x + drag / 2, y);
        touch(image, MotionEvent.ACTION_MOVE, x + drag, y);
        // A tolerance of one pixel allows for float rounding in the matrix.
        assertEquals(left + drag, matrix(image)[Matrix.MTRANS_X], 1);
    }

    /**
     * Disagreeing with the policy unchecks the confirm toggle and Next asks for the policy.
     * Agreeing with a cleared pad is refused for the signature. Agreeing and signing moves on,
     * saving ConfirmPrivacyPolicyRead and a decodable Acknowledgement image.
     */
    @Test
    public void acknowledgementNeedsThePolicyAndASignature() throws Exception {
        HomeActivity activity = Session.registerNewCustomer("Gus", "Pike");
        walkTo(activity, AcknowledgementFragment.FRAGMENT_TAG);
        ToggleButton confirm = (ToggleButton) view(activity, R.id.toggle_confirm);

        policy(activity, R.id.btn_policy_disagree);
        assertFalse(confirm.isChecked());
        Session.next(activity);
        assertEquals(activity.getString(R.string.msg_confirm_policy), ShadowToast.getTextOfLatestToast());

        policy(activity, R.id.btn_policy_agree);
        assertTrue(confirm.isChecked());
        sign(activity);
        // Clear empties the pad after signing, so the following Next must show msg_confirm_signed
        // and keep the acknowledgement on top.
        view(activity, R.id.txt_clear).performClick();
        Session.next(activity);
        assertEquals(activity.getString(R.string.msg_confirm_signed), ShadowToast.getTextOfLatestToast());
        assertEquals(AcknowledgementFragment.FRAGMENT_TAG, Session.top(activity));

        sign(activity);
        Session.nextTo(activity, "EntertainmentFragment");
        JSONObject saved = StandIn.server().requests("SaveWorksheet").get(StandIn.server().requests("SaveWorksheet").size() - 1);
        assertTrue(saved.getBoolean("ConfirmPrivacyPolicyRead"));
        // The saved signature is base64 image data that decodes to a bitmap.
        assertNotNull(decode(saved.getString("Acknowledgement")));
    }

    /**
     * The entertainment screen pages its videos two to a page, plays a video in
     * VideoPlayerActivity and opens other tiles and the two lists in a web dialog.
     */
    @Test
    public void entertainmentOpensVideosAndWebPages() {
        HomeActivity activity = Session.registerNewCustomer("Hal", "Moss");
        walkTo(activity, "EntertainmentFragment");

        // Three videos of table_video: two a page, so two pages with the indicator and the swipe hint.
        assertEquals(2, ((androidx.viewpager.widget.ViewPager) view(activity, R.id.viewpager)).getAdapter().getCount());
        assertEquals(View.VISIBLE, view(activity, R.id.viewpager_indicator).getVisibility());
        assertEquals(View.VISIBLE, view(activity, R.id.txt_help).getVisibility());

        tile(activity, "Arch support basics").performClick();
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        // The video URL handed to the player is built on the server's base URL.
        assertEquals(StandIn.server().getBaseUrl() + "/files/sample-page.html", video.getStringExtra("video_url"));
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, video).setup().get();
        // VideoPlayerActivity loads the URL it was given into its WebView unchanged.
        assertEquals(video.getStringExtra("video_url"), shadowOf((WebView) player.findViewById(R.id.youtube_webview)).getLastLoadedUrl());

        tile(activity, "Choosing everyday shoes").performClick();
        assertEquals(StandIn.server().getBaseUrl() + "/files/sample-page.html", webDialogUrl(activity));
        view(activity, R.id.layout_list_shoes).performClick();
        // The shoes and support lists open the web dialog on their image files instead of a page.
        assertTrue(webDialogUrl(activity).endsWith("shoes_resized-1.png"));
        view(activity, R.id.layout_list_support).performClick();
        assertTrue(webDialogUrl(activity).endsWith("archsupports_resized.png"));
    }

    /**
     * Survey answers given earlier reappear on the final introduction: each category's product
     * pages wrap at both ends, and categories 2 to 4 end with a page built from the answers.
     */
    @Test
    public void finalIntroductionPagesThroughCategoriesAndTheAnswers() {
        HomeActivity activity = Session.registerNewCustomer("Jo", "Reyes");
        walkTo(activity, "FourthSurveyFragment");
        ((ViewGroup) view(activity, R.id.choice_gridview_activity)).getChildAt(1).performClick();
        walkTo(activity, "FifthSurveyFragment");
        ((ViewGroup) view(activity, R.id.choice_gridview_outdoors)).getChildAt(0).performClick();
        walkTo(activity, "SixthSurveyFragment");
        // The house-shoes toggle is turned on here, which later shows as "Wears house shoes: Yes".
        view(activity, R.id.toggle_house_shoes).performClick();
        walkTo(activity, FinalIntroductionFragment.FRAGMENT_TAG);

        String[] names = {"Your Feet", "At Work", "At Play", "At Rest"};
        int[] titles = {R.id.txt_title_1, R.id.txt_title_2, R.id.txt_title_3, R.id.txt_title_4};
        for (int i = 0; i < 4; i++) {
            assertEquals(names[i], ((TextView) view(activity, titles[i])).getText().toString());
        }
        // The first category's two product pages, wrapping at both ends.
        assertTrue(page(activity).contains("How your feet work"));
        view(activity, R.id.btn_next).performClick();
        assertTrue(page(activity).contains("Why arches matter"));
        // Next on the last product page wraps to the first, and Back on the first wraps to the
        // last.
        view(activity, R.id.btn_next).performClick();
        assertTrue(page(activity).contains("How your feet work"));
        view(activity, R.id.btn_back).performClick();
        assertTrue(page(activity).contains("Why arches matter"));

        // Footer Next moves to the next tab; categories 2-4 end with a page built from the answers.
        Session.next(activity);
        // Footer Next on this screen selects the next category tab, shows its title and hides the
        // first one's.
        assertTrue(view(activity, R.id.layout_content_2).isSelected());
        assertEquals(View.VISIBLE, view(activity, R.id.txt_title_2).getVisibility());
        assertEquals(View.INVISIBLE, view(activity, R.id.txt_title_1).getVisibility());
        assertTrue(page(activity).contains("Support for long days"));
        // Back from the first page of category 2 wraps to its last page, the one built from the
        // answers.
        view(activity, R.id.btn_back).performClick();
        assertTrue(page(activity), page(activity).contains("Activities: Walking</p>"));
        view(activity, R.id.layout_content_3).performClick();
        view(activity, R.id.btn_next).performClick();
        assertTrue(page(activity), page(activity).contains("Outdoors: Hiking</p>"));
        view(activity, R.id.layout_content_4).performClick();
        view(activity, R.id.btn_next).performClick();
        assertTrue(page(activity), page(activity).contains("Wears house shoes: Yes</p>"));
        assertTrue(page(activity).contains("Stands on hard surfaces: No</p>"));
        // No '#' is left anywhere in the built page.
        assertFalse(page(activity).contains("#"));
    }

    /**
     * A new customer's profile shows the single view: the name, the phone in the first row, each
     * answer page including the zip code, and a last row of foot images where only the taken left
     * photo shows.
     */
    @Test
    public void singleProfileShowsContactAnswersAndFootImages() throws Exception {
        HomeActivity activity = Session.registerNewCustomer("Kim", "Novak");
        walkTo(activity, "ThirdIntroductionFragment");
        takePhoto(activity, R.id.btn_capture_left_foot, "leftfootimage");
        walkTo(activity, "UserProfileFragment");
        // The single view is filled once RetrieveSessions answers.
        StandIn.idleUntil(() -> ((TextView) view(activity, R.id.txt_name)).length() > 0);
        assertEquals(View.GONE, view(activity, R.id.view_double_profile).getVisibility());

        assertEquals(View.VISIBLE, view(activity, R.id.view_single_profile).getVisibility());
        assertEquals("Kim Novak", ((TextView) view(activity, R.id.txt_name)).getText().toString());
        ListView list = (ListView) view(activity, R.id.list_view);
        ListAdapter rows = list.getAdapter();
        assertEquals("(555) 123-4567", ((TextView) rows.getView(0, null, list).findViewById(R.id.edit_phone)).getText().toString());
        // Every page of answers shows, the last one (the zip code) too, before the foot images.
        StringBuilder answers = new StringBuilder();
        // Rows are laid out as the contact row, then one row per answer page, then the images row,
        // so the middle rows are the ones read.
        for (int i = 1; i < rows.getCount() - 1; i++) {
            answers.append(((TextView) rows.getView(i, null, list).findViewById(R.id.txt_question1)).getText()).append('|');
        }
        assertTrue(answers.toString(), answers.toString().contains(activity.getString(R.string.profile_zip_code)));
        View images = rows.getView(rows.getCount() - 1, null, list);
        assertEquals(View.VISIBLE, images.findViewById(R.id.img_left_foot_captured).getVisibility());
        // Only the left photo was taken, so the right side shows its missing-image text.
        assertEquals(View.VISIBLE, images.findViewById(R.id.txt_right_foot_image_missing).getVisibility());
        images.findViewById(R.id.img_left_foot_captured).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSize(120, 160, zoomed(activity));
    }

    /**
     * A returning customer's profile shows the double view, with the first session on the left and
     * the later ones on the right. The right side pages round, the Fitting tab lists fitted
     * products, tabs stay in step across both sides, and today's photo opens zoomed.
     */
    @Test
    public void doubleProfileShowsEarlierSessionsSideBySide() throws Exception {
        HomeActivity activity = Session.login();
        Session.startCustomer(activity, true);
        Session.type(activity, R.id.edit_name, "Ann Lee");
        Session.type(activity, R.id.edit_phone, "(555) 201-3344");
        Session.nextTo(activity, "FirstSurveyFragment");
        ViewGroup choices = (ViewGroup) view(activity, R.id.choice_return_customer);
        choices.getChildAt(2).performClick(); // Quick check-up: a new worksheet, then the short flow
        walkTo(activity, "ThirdIntroductionFragment");
        takePhoto(activity, R.id.btn_capture_left_foot, "leftfootimage");
        walkTo(activity, "UserProfileFragment");
        // The single view going GONE signals that the double view has been filled.
        StandIn.idleUntil(() -> view(activity, R.id.view_single_profile).getVisibility() == View.GONE);

        View left = view(activity, R.id.view_data_left);
        View right = view(activity, R.id.view_data_right);
        // Left: the first session (1001); right: the later ones, newest (today's) first, paging round.
        assertEquals("Session date: 03/04/2024 10:15 AM", text(left, R.id.txt_date));
        assertEquals("Quick check-up", text(right, R.id.txt_answer));
        // Two later sessions page round: Next twice returns to the first one shown, and Back steps
        // the other way.
        view(activity, R.id.btn_next).performClick();
        assertEquals("Follow-up visit", text(right, R.id.txt_answer));
        assertEquals("09/15/2024 04:40 PM", text(right, R.id.txt_date));
        view(activity, R.id.btn_next).performClick();
        assertEquals("Quick check-up", text(right, R.id.txt_answer));
        view(activity, R.id.btn_back).performClick();
        assertEquals("Follow-up visit", text(right, R.id.txt_answer));
        view(activity, R.id.btn_back).performClick();
        // The Fitting tab shows the Maintainer fitted in the first session.
        left.findViewById(R.id.txt_tab3).performClick();
        ListView fitted = left.findViewById(R.id.list_view);
        assertEquals("Maintainer: style Everyday, size M, fitted: Yes",
                text(fitted.getAdapter().getView(1, null, fitted), R.id.txt_answer));

        // A tab chosen on one side is chosen on the other; today's foot photo opens zoomed.
        left.findViewById(R.id.txt_tab5).performClick();
        // Choosing tab 5 on the left also selects it on the right, where today's foot images show
        // while the left shows its missing-image text.
        assertEquals(View.VISIBLE, right.findViewById(R.id.layout_foot_images).getVisibility());
        assertEquals(View.VISIBLE, left.findViewById(R.id.txt_left_foot_image_missing).getVisibility());
        right.findViewById(R.id.img_left_foot_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(zoomed(activity));
    }

    /** Presses Next (agreeing and signing on the acknowledgement, PIN after the products) until the screen is on top. */
    private static void walkTo(HomeActivity activity, String tag) {
        // Each pass presses Next once and waits until the top tag changes. The loop ends only when
        // the requested tag is on top, so a tag the flow never reaches keeps it looping.
        while (!tag.equals(Session.top(activity))) {
            String from = Session.top(activity);
            // The acknowledgement refuses Next until the policy is agreed and the pad signed.
            if (AcknowledgementFragment.FRAGMENT_TAG.equals(from)) {
                policy(activity, R.id.btn_policy_agree);
                sign(activity);
            } else if (FinalIntroductionFragment.FRAGMENT_TAG.equals(from)) {
                // Selecting the fourth category first makes Next leave the final introduction,
                // since Next from an earlier category only moves to the next tab.
                view(activity, R.id.layout_content_4).performClick();
            }
            Session.next(activity);
            // The PIN dialog shows after the products screen and blocks progress until the PIN is
            // entered.
            if (Session.fragment(activity, AdminDialogFragment.FRAGMENT_TAG, DialogFragment.class) != null) {
                Session.enterPin(activity, Session.PIN);
            }
            // from is effectively final, so the lambda can compare against the screen the pass
            // started on.
            StandIn.idleUntil(() -> !from.equals(Session.top(activity)));
        }
    }

    private static float[] matrix(ImageView image) {
        // The matrix is 3x3, so getValues fills nine floats indexed by constants such as MSCALE_X
        // and MTRANS_X.
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values;
    }

    /** Sends a touch event with a pointer at each x, y pair. */
    private static void touch(View view, int action, float... xy) {
        // The xy values come in pairs, so their count halved is the pointer count.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids run 0, 1, ..., matching the pointer indexes shifted into
            // ACTION_POINTER_DOWN and ACTION_POINTER_UP.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Times, meta and button state, device, edge flags, source and flags are all 0, and the x
        // and y precision are 1.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** A view of the screen on top (earlier screens stay underneath with the same ids). */
    private static View view(HomeActivity activity, int id) {
        // If the top tag names no fragment, findFragmentByTag returns null and this throws.
        return activity.getSupportFragmentManager().findFragmentByTag(Session.top(activity)).getView().findViewById(id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Opens the privacy policy from its link and answers it. */
    private static void policy(HomeActivity activity, int button) {
        TextView link = (TextView) view(activity, R.id.txt_confirm);
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        shadowOf(Looper.getMainLooper()).idle();
        Session.fragment(activity, PolicyDialogFragment.FRAGMENT_TAG, DialogFragment.class).getView().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sign(HomeActivity activity) {
        View pad = view(activity, R.id.view_sign);
        // One stroke of down, move and up gives the pad a non-empty signature.
        int[][] stroke = {{MotionEvent.ACTION_DOWN, 10, 10}, {MotionEvent.ACTION_MOVE, 60, 40}, {MotionEvent.ACTION_UP, 90, 30}};
        for (int[] point : stroke) {
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, point[0], point[1], point[2], 0));
        }
    }

    /**
     * Plays the camera: answers the IMAGE_CAPTURE intent with a 160x120 picture written to its
     * FileProvider file, and waits until the photo went out with SaveWorksheet.
     */
    private static void takePhoto(HomeActivity activity, int button, String key) throws Exception {
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With no activity resolving IMAGE_CAPTURE, a camera entry is registered so that the
        // capture intent resolves.
        if (activity.getPackageManager().resolveActivity(capture, 0) == null) {
            ResolveInfo camera = new ResolveInfo();
            camera.activityInfo = new ActivityInfo();
            camera.activityInfo.packageName = "com.example.camera";
            camera.activityInfo.name = "com.example.camera.Capture";
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(capture, camera);
        }
        // FileProvider keeps its roots in a static cache, which would hold an earlier test's folder.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        int sent = StandIn.server().requests("SaveWorksheet").size();
        view(activity, button).performClick();
        // The app starts the capture for a result, carrying the FileProvider URI to write to in
        // EXTRA_OUTPUT.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        Bitmap picture = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF8D6E63);
        try (OutputStream out = activity.getContentResolver().openOutputStream((Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK with an empty intent makes the app read the picture from the file it supplied.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent());
        StandIn.idleUntil(() -> StandIn.server().requests("SaveWorksheet").size() > sent
                && ((ImageView) view(activity, button == R.id.btn_capture_left_foot ? R.id.img_left_foot_captured : R.id.img_right_foot_captured)).getDrawable() != null);
        // get(sent) is the first SaveWorksheet sent after the capture, and it must carry the photo
        // under its key.
        assertTrue(StandIn.server().requests("SaveWorksheet").get(sent).has(key));
        // HomeActivity lets the first Next after a camera result pass without moving (isCamera).
        Session.next(activity);
    }

    private static String lastSaved(String key) throws Exception {
        List<JSONObject> saves = StandIn.server().requests("SaveWorksheet");
        return saves.get(saves.size() - 1).getString(key);
    }

    private static Bitmap decode(String base64) {
        // Base64.DEFAULT accepts the line breaks that the app's encoder may insert.
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static Bitmap shown(HomeActivity activity, int id) {
        return ((BitmapDrawable) ((ImageView) view(activity, id)).getDrawable()).getBitmap();
    }

    private static Bitmap zoomed(HomeActivity activity) {
        DialogFragment dialog = Session.fragment(activity, ImageDialogFragment.FRAGMENT_TAG, DialogFragment.class);
        // The dialog must still be showing, not just present in the fragment manager.
        assertTrue(dialog.getDialog().isShowing());
        return ((BitmapDrawable) ((ImageView) dialog.getView().findViewById(R.id.img_container)).getDrawable()).getBitmap();
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        // Comparing "WxH" strings reports both dimensions together when they differ.
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    /** The video tile with that title, on whichever page of the pager it is. */
    private static View tile(HomeActivity activity, String title) {
        ViewGroup pager = (ViewGroup) view(activity, R.id.viewpager);
        // Only the pager's created children are searched, each holding up to two tiles, view1 and
        // view2.
        for (int page = 0; page < pager.getChildCount(); page++) {
            for (int id : new int[] {R.id.view1, R.id.view2}) {
                View tile = pager.getChildAt(page).findViewById(id);
                if (title.equals(text(tile, R.id.txt_title))) {
                    return tile;
                }
            }
        }
        throw new AssertionError("no tile " + title);
    }

    private static String webDialogUrl(HomeActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        Fragment dialog = Session.fragment(activity, WebDialogFragment.FRAGMENT_TAG, Fragment.class);
        return shadowOf((WebView) dialog.getView().findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    private static String page(HomeActivity activity) {
        // The answers and product pages are loaded as data with a base URL, so the HTML is read
        // from that last load.
        return shadowOf((WebView) view(activity, R.id.webview_conent)).getLastLoadDataWithBaseURL().data;
    }
}
