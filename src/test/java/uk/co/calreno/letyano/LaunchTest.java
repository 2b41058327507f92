/*
 * Checks where MainActivity sends a user at launch. Logged out, as setUpDevice leaves each test,
 * it finishes and starts LoginActivity, where all five sign-in buttons must be visible and have
 * click listeners. After signUpAndLogIn it stays open with four named tabs, and once its start-up
 * request finishes it holds app settings from the backend in the LetYaNo preferences.
 */
package uk.co.calreno.letyano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.support.design.widget.TabLayout;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTestBase {

    @Test
    public void loggedOutUserLandsOnLoginWithEverySignInButton() {
        // After setup the activity is already finishing, so the redirect happens during creation.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        LoginActivity login = next(main, LoginActivity.class);
        for (int id : new int[] {R.id.button_facebook, R.id.button_twitter, R.id.button_google, R.id.button_email, R.id.button_signin}) {
            View button = login.findViewById(id);
            assertEquals(View.VISIBLE, button.getVisibility());
            assertTrue(button.hasOnClickListeners());
        }
    }

    @Test
    public void loggedInUserLandsOnTheFourTabsAndAppSettingsAreStored() throws Exception {
        signUpAndLogIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(main.isFinishing());
        TabLayout tabs = main.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText().toString());
        assertEquals(Arrays.asList("Surveys", "Rewards", "Favourites", "More"), titles);

        // The settings arrive asynchronously, so hasInited is waited for; the defaults of null and
        // 0 make a missing setting fail the checks below.
        waitFor("app/android", () -> main.hasInited);
        SharedPreferences prefs = app.getSharedPreferences("LetYaNo", 0);
        assertEquals("distance", prefs.getString("default_order", null));
        assertEquals(300, prefs.getInt("survey_timeout", 0));
        assertEquals("We can't find your location", prefs.getString("msg_no_location", null));
        assertTrue(prefs.getString("img_signed_up", "").endsWith("/images/signed_up.png"));
        assertFalse(main.getVenueTypeItems().isEmpty());
    }
}
