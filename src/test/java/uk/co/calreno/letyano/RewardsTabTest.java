/*
 * Tests the Rewards tab, at tab position 1, against the backend replacement. Rewards are earned by
 * posting completed surveys straight to the backend with earn and may be redeemed the same way
 * with redeem, before or after MainActivity is built; the tab's Available, Expired and Redeemed
 * radio buttons switch lists. Expected dates come from now, fixed once per test instance, and old,
 * forty days earlier, formatted by day and time. Reward screens are reached through openReward,
 * which also reports a fresh location fix so the redeem button can show whether the device is at a
 * venue. Results between screens are handed back by hand with receiveResult.
 */
package uk.co.calreno.letyano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.calreno.letyano.fragments.mainfragments.RewardsFragment;

/** The Rewards tab: its three lists, a reward's detail, redeeming it, and redeemed or expired rewards. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp") // tall enough for every row of the detail lists to be laid out
public class RewardsTabTest extends AppTestBase {

    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    static final long DAY = 24 * 3600 * 1000L;
    /**
     * JUnit builds a new instance for each test, so now is that test's start; rewards earned at
     * old, forty days back, are past both the seven-day limit (old + 7 days) and the limit from
     * tomorrow for 30 days (old + 31 days, nine days ago).
     */
    final long now = new Date().getTime(), old = now - 40 * DAY;

    @Test
    public void rewardListsShowEachRewardWithItsDateOrTheListsEmptyMessage() throws Exception {
        signUpAndLogIn();
        MainActivity main = openRewardsTab();
        View tab = rewardsTab(main);
        // A new user has no rewards, so each list shows only the three option labels and its own
        // empty message.
        waitFor("no available rewards", () -> viewWithText(tab, "Complete a survey to earn rewards") != null);
        show(main, R.id.option_expired);
        assertEquals(List.of("Available", "Expired", "Redeemed", "None of your rewards have expired"), texts(tab));
        show(main, R.id.option_redeemed);
        assertEquals(List.of("Available", "Expired", "Redeemed", "Rewards you redeem will appear here"), texts(tab));

        earn(11, now); // Free coffee for 7 days, 10% off from tomorrow for 30 days
        earn(11, old);
        redeem(earn(12, now)); // Free pastry
        // Selecting another tab and then Rewards again makes the tab show the rewards earned at
        // the backend after it first loaded.
        TabLayout tabs = main.findViewById(R.id.tabs);
        tabs.getTabAt(0).select();
        tabs.getTabAt(1).select();
        waitFor("the redeemed pastry", () -> viewWithText(tab, "Free pastry") != null);
        assertEquals(List.of("Available", "Expired", "Redeemed", "Free pastry", "Redeemed " + day(now)), texts(tab));
        show(main, R.id.option_expired);
        // The two rewards earned forty days ago are both listed as expired, each with its own
        // expiry day, the later one first.
        assertEquals(List.of("Available", "Expired", "Redeemed", "10% off your next visit", "Expired " + day(old + 31 * DAY),
                "Free coffee", "Expired " + day(old + 7 * DAY)), texts(tab));
        show(main, R.id.option_available);
        // From the survey completed now, the reward that starts tomorrow shows as unavailable
        // until then, and the coffee as available for seven days.
        assertEquals(List.of("Available", "Expired", "Redeemed", "10% off your next visit", "Unavailable until " + day(now + DAY),
                "Free coffee", "Available until " + day(now + 7 * DAY)), texts(tab));
    }

    @Test
    public void rewardDetailShowsTheRewardItsVenuesTimesMapAndDirectionsAndWhetherItCanBeRedeemedHere() throws Exception {
        signUpAndLogIn();
        earn(11, now);
        earn(12, now);
        MainActivity main = openRewardsTab();
        RewardDetailActivity detail = openReward(main, "Free coffee");
        View root = detail.getWindow().getDecorView();
        Button button = detail.findViewById(R.id.button_start_survey);
        // Near the device's location the button offers to redeem at the nearby venue, in the
        // survey_available colour.
        assertEquals("Redeem now at Trafalgar Corner Cafe", button.getText().toString());
        assertEquals(detail.getResources().getColor(R.color.survey_available), ((ColorDrawable) button.getBackground()).getColor());
        assertEquals(1, ((ViewPager) root.findViewById(R.id.photo_pager)).getAdapter().getCount());
        // Once the Terms row is tapped, the expiry time seven days on, the texts and both venues
        // must all be among the visible texts.
        tapRow(root, "Terms");
        assertTrue(texts(root).containsAll(List.of("Expires", time(now + 7 * DAY), "Any regular coffee on the house.",
                "One per visit. Not valid with other offers.", "REDEEMABLE AT", "Trafalgar Corner Cafe", "2 Duncannon Street, London WC2N 4JF",
                "Strand Breakfast Club", "14 Strand, London WC2N 5HR")));
        // The rows are tall enough for every row to be laid out, so the last opening-times row is
        // taken, and its first six texts give the headings and the first day's times.
        View strandTimes = tapRow(root, "Opening & Redemption Times");
        assertEquals(List.of("Opening & Redemption Times", "Opening", "Redemption", "Mon", "07:00 - 15:00", "All Day"), texts(strandTimes).subList(0, 6));

        tapRow(root, "Get Directions");
        // With two venues, Get Directions first asks which address to use; choosing item 1 sends
        // the second venue's coordinates and address to the maps app.
        ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(List.of("2 Duncannon Street, London WC2N 4JF", "14 Strand, London WC2N 5HR"), List.of(chooser.getItems()));
        chooser.clickOnItem(1);
        assertDirections(detail, "geo:0,0?q=51.507,-0.127 (14 Strand, London WC2N 5HR)");

        tapRow(root.findViewById(R.id.image_map));
        MapActivity map = next(detail, MapActivity.class);
        waitFor("both venues' markers", () -> texts(map.findViewById(R.id.map)).size() == 2);
        // Marker texts are sorted, as the test does not rely on their order.
        assertEquals(List.of("Strand Breakfast Club", "Trafalgar Corner Cafe"), texts(map.findViewById(R.id.map)).stream().sorted().toList());

        setDeviceLocation(53.4839, -2.2360); // Manchester
        // A fix far from both venues changes the button to a go-to message in the
        // survey_not_available colour, and tapping it starts nothing.
        waitFor("the reason it can't be redeemed", () -> button.getText().toString().equals("Go to Trafalgar Corner Cafe to redeem this reward"));
        assertEquals(detail.getResources().getColor(R.color.survey_not_available), ((ColorDrawable) button.getBackground()).getColor());
        button.performClick();
        assertNull(shadowOf(detail).getNextStartedActivity());

        detail.finish();
        RewardDetailActivity pastry = openReward(main, "Free pastry");
        // The pastry is redeemable at one venue, so the maps app is started directly, with no
        // chooser.
        tapRow(pastry.getWindow().getDecorView(), "Get Directions"); // one venue: no chooser
        assertDirections(pastry, "geo:0,0?q=51.5077,-0.1275 (2 Duncannon Street, London WC2N 4JF)");
    }

    @Test
    public void redeemingFromTheRewardsTabMarksItRedeemedAndEndsOnTheRedeemedList() throws Exception {
        signUpAndLogIn();
        earn(12, now);
        MainActivity main = openRewardsTab();
        RewardDetailActivity detail = openReward(main, "Free pastry");
        detail.findViewById(R.id.button_start_survey).performClick();
        RewardRedeemActivity redeem = next(detail, RewardRedeemActivity.class);
        // Up leaves the redeem screen without redeeming; its result, handed back to the detail
        // screen, leaves that screen open.
        shadowOf(redeem).clickMenuItem(android.R.id.home); // leaves without redeeming
        shadowOf(detail).receiveResult(redeem.getIntent(), shadowOf(redeem).getResultCode(), shadowOf(redeem).getResultIntent());
        assertFalse(detail.isFinishing());

        detail.findViewById(R.id.button_start_survey).performClick();
        // This time a controller is kept so the screen can be stopped, restarted and recreated
        // later.
        ActivityController<RewardRedeemActivity> redeeming = Robolectric.buildActivity(RewardRedeemActivity.class, shadowOf(detail).getNextStartedActivity()).setup();
        RewardRedeemActivity redeem2 = redeeming.get();
        EditText code = redeem2.findViewById(R.id.edit_initials);
        code.setText("WRONG");
        redeem2.findViewById(R.id.button_redeem_now).performClick();
        // A wrong staff code only toasts; CAFE2 is then accepted.
        assertEquals("Please enter a valid staff code", ShadowToast.getTextOfLatestToast());
        code.setText("CAFE2");
        redeem2.findViewById(R.id.button_redeem_now).performClick();
        // The screen is paused, stopped and its state saved while the redeem is still in flight,
        // yet the thank-you must still appear and the backend must hold the reward as redeemed at
        // the venue.
        redeeming.pause().stop().saveInstanceState(new Bundle()); // the user switches away while it is sent
        waitFor("the thank-you", () -> viewWithText(redeem2.getWindow().getDecorView(), "Enjoy your reward!") != null);
        JSONObject redeemed = call("GET", "rewards-grouped", null).getJSONArray("redeemed_rewards").getJSONObject(0);
        assertEquals("Free pastry", redeemed.getString("name"));
        assertEquals("Trafalgar Corner Cafe", redeemed.getJSONObject("redeemed_at_venue").getString("name"));

        // Restarted and then recreated, the screen must still show the thank-you.
        RewardRedeemActivity turned = redeeming.start().resume().recreate().get(); // back, then turns the device: still the thank-you, and its tab
        assertNotNull(viewWithText(turned.getWindow().getDecorView(), "Enjoy your reward!"));
        turned.findViewById(R.id.button_next).performClick();
        // Next's result closes the detail screen, and the detail screen's result makes
        // MainActivity show the Rewards page with Redeemed checked and today's date in the list.
        shadowOf(detail).receiveResult(turned.getIntent(), shadowOf(turned).getResultCode(), shadowOf(turned).getResultIntent());
        assertTrue(detail.isFinishing());
        shadowOf(main).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        View tab = rewardsTab(main);
        waitFor("the redeemed list", () -> viewWithText(tab, "Redeemed " + day(now)) != null);
        assertEquals(1, ((ViewPager) main.findViewById(R.id.container)).getCurrentItem());
        assertEquals(R.id.option_redeemed, ((android.widget.RadioGroup) main.findViewById(R.id.group_pagetype)).getCheckedRadioButtonId());
    }

    @Test
    public void aRedeemThatFailsAfterTheUserLeftIsQueuedAndSentOnTheNextResume() throws Exception {
        signUpAndLogIn();
        earn(12, now);
        RewardDetailActivity detail = openReward(openRewardsTab(), "Free pastry");
        detail.findViewById(R.id.button_start_survey).performClick();
        ActivityController<RewardRedeemActivity> redeeming = Robolectric.buildActivity(RewardRedeemActivity.class, shadowOf(detail).getNextStartedActivity()).setup();
        ((EditText) redeeming.get().findViewById(R.id.edit_initials)).setText("CAFE2");
        // The backend.offline property is set only for the redeem tap and the screen's
        // destruction; the finally clears it even if waitFor fails, since system properties
        // outlive the test.
        System.setProperty("backend.offline", "1");
        try {
            redeeming.get().findViewById(R.id.button_redeem_now).performClick();
            redeeming.pause().stop().destroy(); // left before the reply
            // The failed redeem must leave a file whose name starts with reward-redeem among the
            // app's files.
            waitFor("the redeem queued", () -> Arrays.stream(app.fileList()).anyMatch(f -> f.startsWith("reward-redeem")));
        } finally {
            System.clearProperty("backend.offline");
        }
        // A new MainActivity must send the queued redeem, after which the backend holds exactly
        // one redeemed reward.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the queued redeem sent", () -> {
            try {
                return call("GET", "rewards-grouped", null).getJSONArray("redeemed_rewards").length() == 1;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void redeemedAndExpiredRewardsShowTheirStatusDateAndVenue() throws Exception {
        signUpAndLogIn();
        redeem(earn(12, now));
        earn(11, old);
        MainActivity main = openRewardsTab();
        View root = rewardsTab(main);
        show(main, R.id.option_redeemed);
        waitFor("the redeemed pastry", () -> viewWithText(root, "Free pastry") != null);
        tapRow(root, "Free pastry");
        RewardRedeemedActivity redeemed = next(main, RewardRedeemedActivity.class);
        // A redeemed reward's screen shows its redemption time, taken as now, and the venue it was
        // redeemed at.
        assertTrue(texts(redeemed.getWindow().getDecorView()).containsAll(List.of("Redeemed", "Date Redeemed", time(now), "REDEEMED AT",
                "Trafalgar Corner Cafe", "2 Duncannon Street, London WC2N 4JF")));

        show(main, R.id.option_expired);
        tapRow(root, "Free coffee");
        RewardRedeemedActivity expired = next(main, RewardRedeemedActivity.class);
        // An expired reward opens the same screen type, labelled Expired, with the coffee's expiry
        // time seven days after old and the venue that credited it.
        assertTrue(texts(expired.getWindow().getDecorView()).containsAll(List.of("Expired", "Date Expired", time(old + 7 * DAY), "CREDITED AT",
                "Trafalgar Corner Cafe", "2 Duncannon Street, London WC2N 4JF")));
    }

    private static View rewardsTab(MainActivity main) {
        // The view of the first attached RewardsFragment; get() throws if none is attached.
        return main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof RewardsFragment).findFirst().get().getView();
    }

    /** Checks one of the Available, Expired and Redeemed buttons. */
    private static void show(MainActivity main, int option) {
        main.findViewById(option).performClick();
        // Idling after the click lets the tab swap to the chosen list.
        shadowOf(getMainLooper()).idle();
    }

    private MainActivity openRewardsTab() {
        // No idle here: callers go on to waitFor, which idles the looper.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        return main;
    }

    /** Taps the reward in the Available list; its detail opens and gets the device's next location fix. */
    private RewardDetailActivity openReward(MainActivity main, String name) {
        View root = rewardsTab(main);
        // The reward is looked for by name in the tab's current list, which is Available unless
        // show picked another.
        waitFor(name, () -> viewWithText(root, name) != null);
        tapRow(root, name);
        RewardDetailActivity detail = next(main, RewardDetailActivity.class);
        // The fix is reported after the detail screen exists, so the screen gets a fix to decide
        // the redeem button from; the button shows once that is done.
        setDeviceLocation(LAT, LNG);
        waitFor("the redeem button", () -> detail.findViewById(R.id.button_start_survey).getVisibility() == View.VISIBLE);
        return detail;
    }

    /** A later fix somewhere else (setDeviceLocation's fixes carry no time, so a listener takes only the first). */
    private static void assertDirections(Activity from, String uri) {
        // The Intent the screen started last must be a view of this exact geo URI, sent to the
        // maps app's package.
        Intent maps = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("com.google.android.apps.maps", maps.getPackage());
        assertEquals(uri, maps.getData().toString());
    }

    private static String day(long ms) {
        // Both formatters use the JVM's default time zone and locale: day gives dd/MM/yyyy, and
        // time gives the hour and minute before that date.
        return new SimpleDateFormat("dd/MM/yyyy").format(new Date(ms));
    }

    private static String time(long ms) {
        return new SimpleDateFormat("HH:mm dd/MM/yyyy").format(new Date(ms));
    }

    /** Taps the last row of the list that holds the view with this text. */
    private static View tapRow(View root, String text) {
        View row = viewWithText(root, text);
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        ListView list = (ListView) row.getParent();
        // Among the list's laid-out children, the last one showing the text is kept, so for a text
        // repeated across rows the bottom row is tapped.
        for (int i = 0; i < list.getChildCount(); i++) if (viewWithText(list.getChildAt(i), text) != null) row = list.getChildAt(i);
        return tapRow(row);
    }

    /** Completes the app survey at the backend, as DoSurveyActivity sends it, at the given time. */
    private JSONObject earn(int appSurveyId, long completedAt) throws Exception {
        // Every value is posted as a string; the backend's reply, whose person_rewards array
        // redeem reads, is returned.
        return call("POST", "completed-survey", new JSONObject().put("app_survey_id", String.valueOf(appSurveyId))
                .put("timestamp_completed", String.valueOf(completedAt)).put("latitude", String.valueOf(LAT)).put("longitude", String.valueOf(LNG)));
    }

    private void redeem(JSONObject earned) throws Exception {
        // The first reward earned by the completion is marked redeemed now with staff code CAFE1
        // at venue id 1.
        call("POST", "reward-redeem", new JSONObject().put("id", earned.getJSONArray("person_rewards").getJSONObject(0).getInt("id"))
                .put("timestamp_redeemed", now).put("redeem_code", "CAFE1").put("redeemed_at_venue_id", 1));
    }
}
