/*
 * Takes surveys from the Surveys tab to their reward screens and checks where each one ends. The
 * cases are redeeming with a staff code, saving the reward for later, redeeming the first of two
 * rewards, and sending while offline. Before each test it signs up and opens the tabs through a
 * controller, so a test can pause and resume them. takeSurvey fills the shared detail, survey and
 * screen fields, which the reward steps and backToTabs then read. Because results between
 * activities are not passed on automatically, backToTabs hands them from the survey to the detail
 * screen and then to the tabs. The offline switch is a system property, cleared after every test.
 */
package uk.co.calreno.letyano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.calreno.letyano.fragments.mainfragments.RewardsFragment;
import uk.co.calreno.letyano.fragments.mainfragments.SurveysFragment;

@RunWith(RobolectricTestRunner.class)
public class SurveyRewardsTest extends AppTestBase {

    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    private SurveyDetailActivity detail;
    private DoSurveyActivity survey;
    private View screen;

    @Before
    public void openMain() throws Exception {
        signUpAndLogIn();
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
    }

    @After
    public void backendBack() {
        System.clearProperty("backend.offline");
    }

    @Test
    public void redeemNowWithStaffCodeThenRewardsTabOnRedeemed() {
        takeSurvey("Free pastry", 2);
        // After the answered questions a dialog is shown; its "no" button is tapped so the flow
        // moves on to the reward.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_no).performClick();
        waitFor("the reward", () -> viewWithText(screen, "Free pastry") != null);
        // This survey's reward needs a staff code, so its staff row is shown; a wrong code only
        // raises a toast, while "cafe2" redeems it.
        EditText code = survey.findViewById(R.id.edit_initials);
        assertEquals(View.VISIBLE, survey.findViewById(R.id.row_staff).getVisibility());
        code.setText("NOPE");
        survey.findViewById(R.id.button_redeem_now).performClick();
        assertEquals("Please enter a valid staff code", ShadowToast.getTextOfLatestToast());
        code.setText("cafe2");
        survey.findViewById(R.id.button_redeem_now).performClick();
        waitFor("the thank-you", () -> viewWithText(screen, "Enjoy your reward!") != null);
        // On the thank-you screen, back finishes the survey screen, and "Next" is still tapped so
        // that it sets its result.
        survey.onBackPressed();
        assertTrue(survey.isFinishing());
        viewWithText(screen, "Next").performClick();
        backToTabs();
        assertRewardsTabOnRedeemed("Free pastry");
    }

    @Test
    public void saveForLaterThenSurveysTabReloads() {
        View surveys = tab(SurveysFragment.class);
        waitFor("the list", () -> row(surveys, "Free coffee & 10% off your next visit") >= 0);
        // Searching "pastry" first narrows the list; saving a reward must later clear the search
        // and reload the full list.
        surveys.findViewById(R.id.btn_search).performClick();
        EditText search = surveys.findViewById(R.id.edit_search);
        search.setText("pastry");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("the search", () -> row(surveys, "Free coffee & 10% off your next visit") < 0 && row(surveys, "Free pastry") >= 0);
        takeSurvey("Free pastry", 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_no).performClick();
        waitFor("the reward", () -> viewWithText(screen, "Save for later") != null);
        viewWithText(screen, "Save for later").performClick();
        assertNotNull(viewWithText(screen, "Your reward is saved in Rewards for when you want it"));
        viewWithText(screen, "Next").performClick();
        backToTabs();
        // Saving for later returns to page 0, the Surveys tab, with the search box hidden.
        assertEquals(0, ((ViewPager) main.findViewById(R.id.container)).getCurrentItem());
        assertEquals(View.GONE, search.getVisibility());
        waitFor("the whole list", () -> row(surveys, "Free coffee & 10% off your next visit") >= 0);
    }

    @Test
    public void redeemedFirstOfTwoRewardsShowsTheOtherThenRewardsTab() {
        takeSurvey("Free coffee & 10% off your next visit", 5);
        waitFor("the reward", () -> viewWithText(screen, "Free coffee") != null);
        // This survey's reward needs no staff code, so "Redeem now" redeems it directly and the
        // second reward follows.
        assertEquals(View.GONE, survey.findViewById(R.id.row_staff).getVisibility());
        viewWithText(screen, "Redeem now").performClick();
        waitFor("the second reward", () -> viewWithText(screen, "10% off your next visit") != null);
        assertNotNull(viewWithText(screen, "You have earned this reward too. Find it in Rewards"));
        viewWithText(screen, "Close").performClick();
        backToTabs();
        assertRewardsTabOnRedeemed("Free coffee");
    }

    @Test
    public void surveySentOfflineIsQueuedAndSentOnNextResume() {
        takeSurvey("Free coffee & 10% off your next visit", 4);
        // The tabs are paused before the backend goes offline, so that their later resume is what
        // sends the queued survey.
        mainController.pause();
        System.setProperty("backend.offline", "1");
        survey.findViewById(R.id.button_next).performClick();
        waitFor("the queued message", () -> viewWithText(screen, "You're offline, so your survey will be sent when you're back online") != null);
        // The backend is back online before the tabs resume, so the queued send can succeed.
        System.clearProperty("backend.offline");
        viewWithText(screen, "Next").performClick();
        backToTabs();
        // Nothing is sent while paused: no activity has been started yet.
        assertNull(shadowOf(main).peekNextStartedActivity());
        mainController.resume();
        // Peeking leaves the started Intent in place for next() to take.
        waitFor("the queued survey sent", () -> shadowOf(main).peekNextStartedActivity() != null);
        View rewards = next(main, RewardRedeemActivity.class).getWindow().getDecorView();
        waitFor("its first reward", () -> viewWithText(rewards, "Free coffee") != null);
        assertNotNull(viewWithText(rewards, "Your survey has now been received"));
        viewWithText(rewards, "Next").performClick();
        waitFor("its second reward", () -> viewWithText(rewards, "10% off your next visit") != null);
    }

    /** From the Surveys tab: taps the survey's row, starts it on its detail screen and answers its first questions. */
    private void takeSurvey(String title, int questions) {
        View surveys = tab(SurveysFragment.class);
        waitFor("the survey's row", () -> row(surveys, title) >= 0);
        ListView list = surveys.findViewById(R.id.list_view);
        // The row's position is what matters here; the id passed is 0.
        list.performItemClick(null, row(surveys, title), 0);
        detail = next(main, SurveyDetailActivity.class);
        // The detail screen waits for a device location fix before showing its start button.
        setDeviceLocation(LAT, LNG);
        Button start = detail.findViewById(R.id.button_start_survey);
        waitFor("the start button", () -> start.getVisibility() == View.VISIBLE);
        start.performClick();
        survey = next(detail, DoSurveyActivity.class);
        screen = survey.getWindow().getDecorView();
        // Each question is answered with whichever widget it has: the first list item, 5 stars,
        // the first option, or a seek value of 3; then it moves to the next one.
        for (int i = 0; i < questions; i++) {
            View q = survey.getSupportFragmentManager().findFragmentById(R.id.fragment_content).getView();
            if (q.findViewById(R.id.list_view) != null) ((ListView) q.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
            if (q.findViewById(R.id.rating_bar) != null) ((RatingBar) q.findViewById(R.id.rating_bar)).setRating(5);
            if (q.findViewById(R.id.option_container) != null) ((ViewGroup) q.findViewById(R.id.option_container)).getChildAt(0).performClick();
            if (q.findViewById(R.id.seek_bar) != null) ((SeekBar) q.findViewById(R.id.seek_bar)).setProgress(3);
            survey.findViewById(R.id.button_next).performClick();
        }
    }

    /** The finished survey screen's result goes back through the detail screen to the tabs, as Android hands it on. */
    private void backToTabs() {
        // First the survey's result goes to the detail screen, then the detail screen's to the
        // tabs, and both must be RESULT_OK. The order matters because the detail screen sets its
        // result only once it receives the survey's.
        for (Activity[] step : new Activity[][] {{survey, detail}, {detail, main}}) {
            assertEquals(Activity.RESULT_OK, shadowOf(step[0]).getResultCode());
            shadowOf(step[1]).receiveResult(step[0].getIntent(), Activity.RESULT_OK, shadowOf(step[0]).getResultIntent());
        }
    }

    private void assertRewardsTabOnRedeemed(String reward) {
        // Page 1 of the pager is the Rewards tab, and it must open on its redeemed option.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.container)).getCurrentItem());
        View rewards = tab(RewardsFragment.class);
        assertEquals(R.id.option_redeemed, ((RadioGroup) rewards.findViewById(R.id.group_pagetype)).getCheckedRadioButtonId());
        waitFor("the redeemed reward", () -> viewWithText(rewards, reward) != null);
    }

    private View tab(Class<? extends Fragment> type) {
        // Fails the test if no fragment of that type has been added to the tabs.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return f.getView();
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    /** The position of the list row showing this text, or -1. */
    private static int row(View surveys, String text) {
        ListView list = surveys.findViewById(R.id.list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every row is built fresh with getView, so rows off screen are found too, and the
            // first row containing the text wins.
            if (viewWithText(list.getAdapter().getView(i, null, list), text) != null) return i;
        }
        return -1;
    }
}
