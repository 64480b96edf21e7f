package com.welbenia.goodfeet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welbenia.goodfeet.activities.HomeActivity;
import com.welbenia.goodfeet.fragments.AcknowledgementFragment;
import com.welbenia.goodfeet.fragments.EditProfileFragment;
import com.welbenia.goodfeet.fragments.EditProfileFragment2;
import com.welbenia.goodfeet.fragments.ExcitedAboutFragment;
import com.welbenia.goodfeet.fragments.FifthSurveyFragment;
import com.welbenia.goodfeet.fragments.FirstIntroductionFragment;
import com.welbenia.goodfeet.fragments.FirstSurveyFragment;
import com.welbenia.goodfeet.fragments.FourthIntroductionFragment;
import com.welbenia.goodfeet.fragments.FourthSurveyFragment;
import com.welbenia.goodfeet.fragments.HearAboutFragment;
import com.welbenia.goodfeet.fragments.MeasurementFragment;
import com.welbenia.goodfeet.fragments.SecondSurveyFragment;
import com.welbenia.goodfeet.fragments.SixthSurveyFragment;
import com.welbenia.goodfeet.fragments.ThirdSurveyFragment;
import com.welbenia.goodfeet.views.EGSBodyView;
import com.welbenia.goodfeet.views.EGSCheckableButton;
import com.welbenia.goodfeet.views.EGSChoiceGridView;
import com.welbenia.goodfeet.views.EGSLeftFootView;
import com.welbenia.goodfeet.views.EGSSpinner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/**
 * Each survey and profile screen of the new-customer flow sends its answers
 * with SaveWorksheet on Back and on Next, steps back or on, and shows the answers again when the
 * flow comes back to it.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyAnswersTest {

    @Test
    public void footPainSurveySavesAndRestoresItsPoints() throws Exception {
        HomeActivity activity = walkTo(SecondSurveyFragment.FRAGMENT_TAG);
        View screen = screen(activity);
        EGSLeftFootView leftFoot = screen.findViewById(R.id.view_left_foot);
        // Button index 2 of the left foot is expected in the save as the point "L2".
        leftFoot.getButtons().get(2).performClick();
        ((EGSSpinner) screen.findViewById(R.id.view_pain)).setSelection(6);
        ((EGSSpinner) screen.findViewById(R.id.view_how_long)).setSelection(2);
        Session.type(activity, R.id.edit_comment, "Worse in the evening");

        // The foot pain screen's Back save carries CurrentStep 3; pain position 6 is expected to
        // read 7 and how-long position 2 to read "1 to 6 months", and the concern "Ball of foot
        // pain" is filled in for the point without being set by the test.
        JSONObject saved = backTo(activity, FirstSurveyFragment.FRAGMENT_TAG);
        assertEquals(3, saved.getInt("CurrentStep"));
        assertEquals("Worse in the evening", saved.getString("FootPain_AdditionalComments"));
        assertEquals(1, saved.getJSONArray("FootPainPoints").length());
        JSONObject point = saved.getJSONArray("FootPainPoints").getJSONObject(0);
        assertEquals("L2", point.getString("PainPoints"));
        assertEquals("Ball of foot pain", point.getString("PossibleConcerns"));
        assertEquals(7, point.getInt("PainLevel"));
        assertEquals("1 to 6 months", point.getString("HowLongItHasBeen"));

        // Returning with Next must show each answer again: the checked point, its concern, both
        // spinner texts and the comment.
        Session.nextTo(activity, SecondSurveyFragment.FRAGMENT_TAG);
        screen = screen(activity);
        assertTrue(((EGSLeftFootView) screen.findViewById(R.id.view_left_foot)).getButtons().get(2).isChecked());
        assertEquals("Ball of foot pain", text(screen, R.id.spinner_concerns));
        assertEquals("7", ((EGSSpinner) screen.findViewById(R.id.view_pain)).getSelectedText());
        assertEquals("1 to 6 months", ((EGSSpinner) screen.findViewById(R.id.view_how_long)).getSelectedText());
        assertEquals("Worse in the evening", text(screen, R.id.edit_comment));

        // The save sent by Next from the restored screen must match the Back save key by key; the
        // point array is compared as its JSON text.
        assertSameAnswers(saved, nextTo(activity, ThirdSurveyFragment.FRAGMENT_TAG),
                "FootPain_AdditionalComments", "FootPainPoints");

        // A point unchecked (a first tap selects it) and the comment cleared stay so when the
        // flow comes back.
        backTo(activity, SecondSurveyFragment.FRAGMENT_TAG);
        View point2 = ((EGSLeftFootView) screen(activity).findViewById(R.id.view_left_foot)).getButtons().get(2);
        point2.performClick();
        point2.performClick();
        Session.type(activity, R.id.edit_comment, "");
        backTo(activity, FirstSurveyFragment.FRAGMENT_TAG);
        // Going back past the screen and returning must show the cleared point and comment, not
        // the answers saved first.
        Session.nextTo(activity, SecondSurveyFragment.FRAGMENT_TAG);
        screen = screen(activity);
        assertFalse(((EGSLeftFootView) screen.findViewById(R.id.view_left_foot)).getButtons().get(2).isChecked());
        assertEquals("", text(screen, R.id.edit_comment));
    }

    @Test
    public void bodyPainSurveySavesAndRestoresItsPoints() throws Exception {
        HomeActivity activity = walkTo(ThirdSurveyFragment.FRAGMENT_TAG);
        View screen = screen(activity);
        ((EGSBodyView) screen.findViewById(R.id.view_body)).getButtons().get(3).performClick();
        ((EGSSpinner) screen.findViewById(R.id.view_pain)).setSelection(4);
        ((EGSSpinner) screen.findViewById(R.id.view_how_long)).setSelection(5);
        Session.type(activity, R.id.edit_comment, "After long walks");

        // The body pain screen's Back save carries CurrentStep 4; body button index 3 is saved as
        // "B3" with "Hip pain", pain position 4 reads 5 and how-long position 5 reads "2 to 5
        // years".
        JSONObject saved = backTo(activity, SecondSurveyFragment.FRAGMENT_TAG);
        assertEquals(4, saved.getInt("CurrentStep"));
        assertEquals("After long walks", saved.getString("BodyPain_AdditionalComments"));
        JSONObject point = saved.getJSONArray("BodyPainPoints").getJSONObject(0);
        assertEquals("B3", point.getString("PainPoints"));
        assertEquals("Hip pain", point.getString("PossibleConcerns"));
        assertEquals(5, point.getInt("PainLevel"));
        assertEquals("2 to 5 years", point.getString("HowLongItHasBeen"));

        Session.nextTo(activity, ThirdSurveyFragment.FRAGMENT_TAG);
        screen = screen(activity);
        assertTrue(((EGSBodyView) screen.findViewById(R.id.view_body)).getButtons().get(3).isChecked());
        assertEquals("Hip pain", text(screen, R.id.spinner_concerns));
        assertEquals("5", ((EGSSpinner) screen.findViewById(R.id.view_pain)).getSelectedText());
        assertEquals("After long walks", text(screen, R.id.edit_comment));

        // The Next save from the restored body screen must repeat the comment and points of the
        // Back save.
        assertSameAnswers(saved, nextTo(activity, FourthSurveyFragment.FRAGMENT_TAG),
                "BodyPain_AdditionalComments", "BodyPainPoints");

        backTo(activity, ThirdSurveyFragment.FRAGMENT_TAG);
        View point3 = ((EGSBodyView) screen(activity).findViewById(R.id.view_body)).getButtons().get(3);
        // As on the foot screen, two clicks on the restored point clear it.
        point3.performClick();
        point3.performClick();
        backTo(activity, SecondSurveyFragment.FRAGMENT_TAG);
        Session.nextTo(activity, ThirdSurveyFragment.FRAGMENT_TAG);
        screen = screen(activity);
        // After leaving and returning, the cleared body point must still be unchecked.
        assertFalse(((EGSBodyView) screen.findViewById(R.id.view_body)).getButtons().get(3).isChecked());
    }

    @Test
    public void workSurveySavesAndRestoresItsAnswers() throws Exception {
        HomeActivity activity = walkTo(FourthSurveyFragment.FRAGMENT_TAG);
        View screen = screen(activity);
        ((EGSSpinner) screen.findViewById(R.id.spinner_primary_work)).setSelection("Walking");
        ((EGSSpinner) screen.findViewById(R.id.spinner_secondary_work)).setSelection("Lifting");
        // Grids are picked by button text; Climbing and Kneeling on one grid are saved as the
        // comma-joined text "Climbing,Kneeling", with no space.
        pick(screen, R.id.choice_gridview_activity, "Climbing", "Kneeling");
        pick(screen, R.id.choice_gridview_socks, "Dress socks");
        pick(screen, R.id.choice_gridview_shoes, "Work boots");
        Session.type(activity, R.id.edit_comment, "Concrete floors");

        // The work screen's Back save carries CurrentStep 5, and each spinner set by text is saved
        // as that text.
        JSONObject saved = backTo(activity, ThirdSurveyFragment.FRAGMENT_TAG);
        assertEquals(5, saved.getInt("CurrentStep"));
        assertEquals("Walking", saved.getString("Combination_WorkEnvironment_Primary"));
        assertEquals("Lifting", saved.getString("Combination_WorkEnvironment_Secondary"));
        assertEquals("Climbing,Kneeling", saved.getString("Combination_TypeOfActivities_CSV"));
        assertEquals("Dress socks", saved.getString("Combination_Socks_CSV"));
        assertEquals("Work boots", saved.getString("Combination_Shoes_CSV"));
        assertEquals("Concrete floors", saved.getString("Combination_AdditionalComments"));

        Session.nextTo(activity, FourthSurveyFragment.FRAGMENT_TAG);
        screen = screen(activity);
        assertEquals("Walking", ((EGSSpinner) screen.findViewById(R.id.spinner_primary_work)).getSelectedText());
        // getCheckedData on the restored grid must give the same comma-joined text as the save.
        assertEquals("Climbing,Kneeling", ((EGSChoiceGridView) screen.findViewById(R.id.choice_gridview_activity)).getCheckedData());

        assertSameAnswers(saved, nextTo(activity, FifthSurveyFragment.FRAGMENT_TAG),
                "Combination_WorkEnvironment_Primary", "Combination_WorkEnvironment_Secondary",
                "Combination_TypeOfActivities_CSV", "Combination_Socks_CSV", "Combination_Shoes_CSV",
                "Combination_AdditionalComments");
    }

    @Test
    public void playSurveySavesAndRestoresItsAnswers() throws Exception {
        HomeActivity activity = walkTo(FifthSurveyFragment.FRAGMENT_TAG);
        View screen = screen(activity);
        pick(screen, R.id.choice_gridview_outdoors, "Hiking");
        pick(screen, R.id.choice_gridview_exercise, "Yoga", "Cycling");
        pick(screen, R.id.choice_gridview_sports, "Pickleball");
        pick(screen, R.id.choice_gridview_forfun, "Travel");
        Session.type(activity, R.id.edit_comment, "Weekends mostly");

        // The play screen's Back save carries CurrentStep 6; Yoga and Cycling on one grid become
        // "Yoga,Cycling", and each other grid holds one value.
        JSONObject saved = backTo(activity, FourthSurveyFragment.FRAGMENT_TAG);
        assertEquals(6, saved.getInt("CurrentStep"));
        assertEquals("Hiking", saved.getString("Combination_TypeOfActivities_Outdoors_CSV"));
        assertEquals("Yoga,Cycling", saved.getString("Combination_TypeOfActivities_Exercise_CSV"));
        assertEquals("Pickleball", saved.getString("Combination_TypeOfActivities_Sports_CSV"));
        assertEquals("Travel", saved.getString("Combination_TypeOfActivities_ForFun_CSV"));
        assertEquals("Weekends mostly", saved.getString("Combination_TypeOfActivities_AdditionalComments"));

        Session.nextTo(activity, FifthSurveyFragment.FRAGMENT_TAG);
        assertEquals("Yoga,Cycling", ((EGSChoiceGridView) screen(activity).findViewById(R.id.choice_gridview_exercise)).getCheckedData());

        assertSameAnswers(saved, nextTo(activity, ExcitedAboutFragment.FRAGMENT_TAG),
                "Combination_TypeOfActivities_Outdoors_CSV", "Combination_TypeOfActivities_Exercise_CSV",
                "Combination_TypeOfActivities_Sports_CSV", "Combination_TypeOfActivities_ForFun_CSV",
                "Combination_TypeOfActivities_AdditionalComments");
    }

    @Test
    public void excitedAboutSavesAndRestoresItsChoices() throws Exception {
        HomeActivity activity = walkTo(ExcitedAboutFragment.FRAGMENT_TAG);
        View screen = screen(activity);
        pick(screen, R.id.choice_excited_about, "Traveling", "Exercising");
        // With two choices picked, the excited-about list is expected to hold two rows, and again
        // once the screen is restored.
        assertEquals(2, ((ListView) screen.findViewById(R.id.excitedAboutListView)).getAdapter().getCount());
        Session.type(activity, R.id.other_comment, "Dancing again");

        JSONObject saved = backTo(activity, FifthSurveyFragment.FRAGMENT_TAG);
        // The excited-about Back save carries CurrentStep 15, not the step after the play screen's
        // 6.
        assertEquals(15, saved.getInt("CurrentStep"));
        assertEquals("Traveling,Exercising", saved.getString("ExcitedAbout_Doing_CSV"));
        assertEquals("Dancing again", saved.getString("ExcitedAbout_Comment"));

        Session.nextTo(activity, ExcitedAboutFragment.FRAGMENT_TAG);
        screen = screen(activity);
        assertEquals("Traveling,Exercising", ((EGSChoiceGridView) screen.findViewById(R.id.choice_excited_about)).getCheckedData());
        assertEquals(2, ((ListView) screen.findViewById(R.id.excitedAboutListView)).getAdapter().getCount());

        assertSameAnswers(saved, nextTo(activity, SixthSurveyFragment.FRAGMENT_TAG),
                "ExcitedAbout_Doing_CSV", "ExcitedAbout_Comment");
    }

    @Test
    public void downtimeSurveySavesAndRestoresItsToggles() throws Exception {
        HomeActivity activity = walkTo(SixthSurveyFragment.FRAGMENT_TAG);
        View screen = screen(activity);
        // Only two of the screen's toggles are pressed.
        screen.findViewById(R.id.toggle_house_shoes).performClick();
        screen.findViewById(R.id.toggle_hard_surface).performClick();

        JSONObject saved = backTo(activity, ExcitedAboutFragment.FRAGMENT_TAG);
        // The downtime screen's Back save carries CurrentStep 7.
        assertEquals(7, saved.getInt("CurrentStep"));
        assertTrue(saved.getBoolean("Downtime_WearHouseShoes"));
        // The toggle never pressed is still sent, as false.
        assertFalse(saved.getBoolean("Downtime_HurtInTheMorningAndEvening"));
        assertTrue(saved.getBoolean("Downtime_HardSurface"));

        Session.nextTo(activity, SixthSurveyFragment.FRAGMENT_TAG);
        assertTrue(((ToggleButton) screen(activity).findViewById(R.id.toggle_hard_surface)).isChecked());

        assertSameAnswers(saved, nextTo(activity, FirstIntroductionFragment.FRAGMENT_TAG),
                "Downtime_WearHouseShoes", "Downtime_HurtInTheMorningAndEvening", "Downtime_HardSurface");
    }

    @Test
    public void measurementSavesAndRestoresSizeTypeAndMeasures() throws Exception {
        HomeActivity activity = walkTo(MeasurementFragment.FRAGMENT_TAG);
        View screen = screen(activity);
        ((EGSSpinner) screen.findViewById(R.id.spinner_size)).setSelection("Youth");
        // The looper runs after the size type changes and before any length, arch or width is
        // chosen; select also settles after each spinner.
        settle();
        select(screen, R.id.spinner_left_length, "12");
        select(screen, R.id.spinner_left_arch, "2");
        select(screen, R.id.spinner_left_width, "Wide");
        select(screen, R.id.spinner_right_length, "13");
        select(screen, R.id.spinner_right_arch, "3");
        select(screen, R.id.spinner_right_width, "Medium");

        // The foot picture follows the spinner that is opened; the other foot's spinners are off.
        screen.findViewById(R.id.spinner_right_arch).performClick();
        // With right arch 3 chosen, opening that spinner shows the right foot picture for arch 3,
        // and the left foot's length spinner is disabled while it is open.
        assertEquals(R.drawable.img_foot_right_measure_3,
                shadowOf(screen.findViewById(R.id.img_right_foot).getBackground()).getCreatedFromResId());
        assertFalse(screen.findViewById(R.id.spinner_left_length).isEnabled());

        JSONObject saved = backTo(activity, FourthIntroductionFragment.FRAGMENT_TAG);
        // The measurement Back save carries CurrentStep 13, and every measure is saved as the
        // chosen text, numbers included, such as length "12" as a string.
        assertEquals(13, saved.getInt("CurrentStep"));
        assertEquals("Youth", saved.getString("FootImpression_SizeType"));
        assertEquals("12", saved.getString("FootImpression_Left_Length"));
        assertEquals("2", saved.getString("FootImpression_Left_Arch"));
        assertEquals("Wide", saved.getString("FootImpression_Left_Width"));
        assertEquals("13", saved.getString("FootImpression_Right_Length"));
        assertEquals("3", saved.getString("FootImpression_Right_Arch"));
        assertEquals("Medium", saved.getString("FootImpression_Right_Width"));

        Session.nextTo(activity, MeasurementFragment.FRAGMENT_TAG);
        // Settling again lets the restored spinners fill before they are read.
        settle();
        screen = screen(activity);
        assertEquals("Youth", ((EGSSpinner) screen.findViewById(R.id.spinner_size)).getSelectedText());
        assertEquals("12", ((EGSSpinner) screen.findViewById(R.id.spinner_left_length)).getSelectedText());

        assertSameAnswers(saved, nextTo(activity, EditProfileFragment.FRAGMENT_TAG),
                "FootImpression_SizeType", "FootImpression_Left_Length", "FootImpression_Left_Arch",
                "FootImpression_Left_Width", "FootImpression_Right_Length", "FootImpression_Right_Arch",
                "FootImpression_Right_Width");
    }

    @Test
    public void editProfileSavesAndRestoresContactDetails() throws Exception {
        HomeActivity activity = walkTo(EditProfileFragment.FRAGMENT_TAG);
        View screen = screen(activity);
        // The first name Mia was given at registration in walkTo and is already on the screen.
        assertEquals("Mia", text(screen, R.id.edit_profile_first_name));
        Session.type(activity, R.id.edit_profile_last_name, "Stone-Hale");
        Session.type(activity, R.id.edit_phone, "5552223344");
        // Deleting one separator of the formatted number keeps its digits.
        EditText phone = screen.findViewById(R.id.edit_phone);
        // Typed 5552223344 shows as "(555) 222-3344"; delete(5, 6) removes the space after ")" and
        // delete(4, 5) removes the ")", and each time the text comes back unchanged.
        phone.getText().delete(5, 6);
        assertEquals("(555) 222-3344", phone.getText().toString());
        phone.getText().delete(4, 5);
        assertEquals("(555) 222-3344", phone.getText().toString());
        Session.type(activity, R.id.edit_email, "mia@example.com");
        ((EGSSpinner) screen.findViewById(R.id.spinner_contact_method)).setSelection("Email");
        ((EGSSpinner) screen.findViewById(R.id.spinner_contact_time)).setSelection("Evening");

        JSONObject saved = backTo(activity, MeasurementFragment.FRAGMENT_TAG);
        // The profile Back save carries CurrentStep 14, and Phone is saved in its formatted form,
        // not as the ten digits typed.
        assertEquals(14, saved.getInt("CurrentStep"));
        assertEquals("Mia", saved.getString("FirstName"));
        assertEquals("Stone-Hale", saved.getString("LastName"));
        assertEquals("(555) 222-3344", saved.getString("Phone"));
        assertEquals("mia@example.com", saved.getString("Email"));
        // OptOut is never touched here and is sent as false.
        assertFalse(saved.getBoolean("OptOut"));
        assertEquals("Email", saved.getString("Preferred_Contact_Method"));
        assertEquals("Evening", saved.getString("Preferred_Contact_Time"));

        Session.nextTo(activity, EditProfileFragment.FRAGMENT_TAG);
        screen = screen(activity);
        assertEquals("Stone-Hale", text(screen, R.id.edit_profile_last_name));
        assertEquals("Evening", ((EGSSpinner) screen.findViewById(R.id.spinner_contact_time)).getSelectedText());

        assertSameAnswers(saved, nextTo(activity, EditProfileFragment2.FRAGMENT_TAG),
                "FirstName", "LastName", "Phone", "Email", "OptOut", "Preferred_Contact_Method",
                "Preferred_Contact_Time");
    }

    @Test
    public void editProfileRefusesShortNamesBadPhoneAndBadEmail() {
        HomeActivity activity = walkTo(EditProfileFragment.FRAGMENT_TAG);
        // The save count is taken before any refusal, so the final check shows that none of the
        // four refused presses sent SaveWorksheet.
        int saves = StandIn.server().requests("SaveWorksheet").size();

        // Each check makes one field bad, presses Next, then fixes it, so each message belongs to
        // one rule: a one-letter first name, a last name of one space, six phone digits, and an
        // email with nothing after "@".
        Session.type(activity, R.id.edit_profile_first_name, "M");
        assertRefused(activity, R.string.msg_first_name_too_short);
        Session.type(activity, R.id.edit_profile_first_name, "Mia");
        Session.type(activity, R.id.edit_profile_last_name, " ");
        assertRefused(activity, R.string.msg_last_name_empty);
        Session.type(activity, R.id.edit_profile_last_name, "Stone");
        Session.type(activity, R.id.edit_phone, "555123");
        assertRefused(activity, R.string.msg_phone_invalid);
        Session.type(activity, R.id.edit_phone, "5551234567");
        Session.type(activity, R.id.edit_email, "mia@");
        assertRefused(activity, R.string.msg_email_invalid);

        assertEquals(saves, StandIn.server().requests("SaveWorksheet").size());
    }

    @Test
    public void editProfile2SavesAndRestoresBirthdayAddressAndCelebrations() throws Exception {
        HomeActivity activity = walkTo(EditProfileFragment2.FRAGMENT_TAG);
        View screen = screen(activity);
        ((EGSSpinner) screen.findViewById(R.id.spinner_day)).setSelection("14");
        ((EGSSpinner) screen.findViewById(R.id.spinner_month)).setSelection("March");
        Session.type(activity, R.id.edit_address, "12 Elm Street");
        // The zip code "02134" is typed as text, so its leading zero is expected in the save.
        Session.type(activity, R.id.edit_zip_code, "02134");
        pick(screen, R.id.choice_celebrate, "Birthday", "Holidays");
        Session.type(activity, R.id.other_comment, "Loves surprises");

        JSONObject saved = backTo(activity, EditProfileFragment.FRAGMENT_TAG);
        // The second profile screen's Back save carries CurrentStep 15, as the excited-about
        // screen does.
        assertEquals(15, saved.getInt("CurrentStep"));
        assertEquals("14", saved.getString("Birthdate_Day"));
        assertEquals("March", saved.getString("Birthdate_Month"));
        assertEquals("12 Elm Street", saved.getString("Address"));
        assertEquals("02134", saved.getString("Zipcode"));
        assertEquals("Birthday,Holidays", saved.getString("Celeberate_CSV"));
        assertEquals("Loves surprises", saved.getString("Celebrate_Comment"));

        Session.nextTo(activity, EditProfileFragment2.FRAGMENT_TAG);
        screen = screen(activity);
        assertEquals("March", ((EGSSpinner) screen.findViewById(R.id.spinner_month)).getSelectedText());
        assertEquals("Birthday,Holidays", ((EGSChoiceGridView) screen.findViewById(R.id.choice_celebrate)).getCheckedData());
        assertEquals(2, ((ListView) screen.findViewById(R.id.celebrateListView)).getAdapter().getCount());

        assertSameAnswers(saved, nextTo(activity, HearAboutFragment.FRAGMENT_TAG),
                "Birthdate_Day", "Birthdate_Month", "Address", "Zipcode", "Celeberate_CSV", "Celebrate_Comment");
    }

    @Test
    public void editProfile2RefusesAZipCodeOtherThanFiveDigits() {
        HomeActivity activity = walkTo(EditProfileFragment2.FRAGMENT_TAG);
        int saves = StandIn.server().requests("SaveWorksheet").size();

        // Four digits, "2134", must be refused with the zip code message and no save sent.
        Session.type(activity, R.id.edit_zip_code, "2134");
        assertRefused(activity, R.string.msg_zip_code_invalid);

        assertEquals(saves, StandIn.server().requests("SaveWorksheet").size());
    }

    @Test
    public void hearAboutSavesAndRestoresItsAnswers() throws Exception {
        HomeActivity activity = walkTo(HearAboutFragment.FRAGMENT_TAG);
        View screen = screen(activity);
        pick(screen, R.id.choice_gridview_media, "Radio", "Social media");
        pick(screen, R.id.choice_gridview_referral, "Doctor");
        // Picking "18 to 34" then "35 to 49" on the age grid saves only "35 to 49": that grid is
        // expected to keep one choice, the later pick replacing the earlier.
        pick(screen, R.id.choice_gridview_age, "18 to 34", "35 to 49");
        Session.type(activity, R.id.edit_comment, "Saw the store sign");

        JSONObject saved = backTo(activity, EditProfileFragment2.FRAGMENT_TAG);
        // The hear-about Back save also carries CurrentStep 15.
        assertEquals(15, saved.getInt("CurrentStep"));
        assertEquals("Radio,Social media", saved.getString("HowDidYouHearAboutUs_Media_CSV"));
        assertEquals("Doctor", saved.getString("HowDidYouHearAboutUs_Referrals_CSV"));
        assertEquals("35 to 49", saved.getString("HowDidYouHearAboutUs_AgeGroup"));
        assertEquals("Saw the store sign", saved.getString("HowDidYouHearAboutUs_AdditionalComments"));

        Session.nextTo(activity, HearAboutFragment.FRAGMENT_TAG);
        assertEquals("35 to 49", ((EGSChoiceGridView) screen(activity).findViewById(R.id.choice_gridview_age)).getCheckedData());

        assertSameAnswers(saved, nextTo(activity, AcknowledgementFragment.FRAGMENT_TAG),
                "HowDidYouHearAboutUs_Media_CSV", "HowDidYouHearAboutUs_Referrals_CSV",
                "HowDidYouHearAboutUs_AgeGroup", "HowDidYouHearAboutUs_AdditionalComments");
    }

    /** The stand-in keeps the customers registered by earlier tests: each test registers another. */
    private static int customers;

    /** Registers a new customer and walks the new-customer flow with Next up to the screen. */
    private static HomeActivity walkTo(String tag) {
        // customers++ adds a letter to the last name: the first call registers StoneA, the next
        // StoneB, and so on.
        HomeActivity activity = Session.registerNewCustomer("Mia", "Stone" + (char) ('A' + customers++));
        // Session.top gives the tag of the screen on top; Next is pressed until it equals the
        // wanted tag.
        while (!tag.equals(Session.top(activity))) {
            String from = Session.top(activity);
            Session.next(activity);
            // Each Next must change the top screen; a refused or stuck Next makes idleUntil fail
            // after 10 seconds.
            StandIn.idleUntil(() -> !from.equals(Session.top(activity)));
        }
        settle();
        return activity;
    }

    /** Presses the footer's Back and returns the SaveWorksheet it sent once the screen is shown. */
    private static JSONObject backTo(HomeActivity activity, String tag) {
        // The count is taken before the press so lastSave can pick out the one request this Back
        // sent.
        int saves = StandIn.server().requests("SaveWorksheet").size();
        // One second of main-looper time runs anything posted with a delay up to that before Back
        // is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.btn_footer_back).performClick();
        // Back counts as done only when the wanted screen is on top, not when any screen change
        // happens.
        StandIn.idleUntil(() -> tag.equals(Session.top(activity)));
        settle();
        return lastSave(saves);
    }

    /** Presses the footer's Next and returns the SaveWorksheet it sent once the screen is shown. */
    private static JSONObject nextTo(HomeActivity activity, String tag) {
        int saves = StandIn.server().requests("SaveWorksheet").size();
        // The count is taken first, as in backTo, so lastSave sees only the request this Next
        // sent.
        Session.nextTo(activity, tag);
        return lastSave(saves);
    }

    private static JSONObject lastSave(int before) {
        List<JSONObject> saves = StandIn.server().requests("SaveWorksheet");
        // Exactly one new SaveWorksheet is expected; a press that sent none or two fails here.
        assertEquals(before + 1, saves.size());
        // The newest request is last in the list.
        return saves.get(saves.size() - 1);
    }

    /** Presses Next, which the screen refuses with a message and without leaving. */
    private static void assertRefused(HomeActivity activity, int message) {
        String screen = Session.top(activity);
        // Clearing toasts first makes sure the text read after Next came from this press.
        ShadowToast.reset();
        Session.next(activity);
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
        // An unchanged top tag shows the refused Next did not leave the screen.
        assertEquals(screen, Session.top(activity));
    }

    private static void assertSameAnswers(JSONObject expected, JSONObject actual, String... keys) throws Exception {
        for (String key : keys) {
            // String.valueOf compares numbers, booleans and arrays by their text, the key is the
            // failure message, and a key missing from either save makes get throw.
            assertEquals(key, String.valueOf(expected.get(key)), String.valueOf(actual.get(key)));
        }
    }

    /** Lets the screen lay out (choice grids create their buttons and restore checks then). */
    private static void settle() {
        // Runs 100 ms of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static View screen(HomeActivity activity) {
        // The screen is the root view of the fragment whose tag is on top.
        return activity.getSupportFragmentManager().findFragmentByTag(Session.top(activity)).getView();
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void select(View screen, int id, String value) {
        ((EGSSpinner) screen.findViewById(id)).setSelection(value);
        settle();
    }

    /** Clicks the grid's buttons with these texts, in order. */
    private static void pick(View screen, int gridId, String... texts) {
        EGSChoiceGridView grid = screen.findViewById(gridId);
        for (String text : texts) {
            boolean found = false;
            // Every button with the text is clicked, not only the first; the assertion below names
            // the text when none matches.
            for (int i = 0; i < grid.getChildCount(); i++) {
                EGSCheckableButton button = (EGSCheckableButton) grid.getChildAt(i);
                if (button.getText().toString().equals(text)) {
                    button.performClick();
                    found = true;
                }
            }
            assertTrue(text, found);
        }
    }
}
