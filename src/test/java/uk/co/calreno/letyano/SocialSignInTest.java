/*
 * Drives the Facebook, Twitter and Google sign-in buttons from a logged-out launch through
 * "Complete Registration" to the tabs, and then signs in a second time to check that a known
 * account goes straight to the tabs. Each test puts the provider account's id, and for Facebook
 * and Google its email, in system properties before tapping the button. After registering, it asks
 * the backend directly whether the id still must register. The helpers share no state, but every
 * step waits on views of whichever fragment the login screen currently shows.
 */
package uk.co.calreno.letyano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import uk.co.calreno.letyano.fragments.mainfragments.MoreFragment;
import uk.co.calreno.letyano.models.User;

@RunWith(RobolectricTestRunner.class)
public class SocialSignInTest extends AppTestBase {

    @After
    public void clearAccounts() {
        // Each test sets its own provider's properties, so all three are cleared after every test
        // to keep them out of the next one.
        for (String p : new String[] {"facebook", "twitter", "google"}) {
            System.clearProperty(p + ".account.id");
            System.clearProperty(p + ".account.email");
        }
    }

    @Test
    public void facebookNewAccountRegistersThenSignsInStraightToTheTabs() throws Exception {
        // A random id makes the account new on every run, so the first tap must lead to
        // registration; the email becomes "fb<uuid>@mail.example".
        String id = "fb" + UUID.randomUUID(), email = id + "@mail.example";
        System.setProperty("facebook.account.id", id);
        System.setProperty("facebook.account.email", email);
        LoginActivity login = launch();
        login.findViewById(R.id.button_facebook).performClick();
        MainActivity main = completeRegistration(login);
        // The backend answers the string "false" for an id it already holds, which proves
        // registration stored the Facebook id.
        assertEquals("false", post("signin-social-media", "facebook_id", id).getString("user_must_register"));
        // The social account cannot be used with the plain email sign-in, even with its id as the
        // password: no token comes back.
        assertFalse(post("signin", "email", email, "password", id).has("token"));
        assertNotNull(viewWithText(moreTab(main), email));

        // Logging out and launching again checks the second path, where a known id skips
        // registration entirely.
        User.logout(app);
        login = launch();
        login.findViewById(R.id.button_facebook).performClick();
        waitFor("the tabs", login::isFinishing);
        // The tabs that the login screen opened must stay up rather than sending the user back to
        // log in.
        assertFalse(next(login, MainActivity.class).isFinishing());
        assertEquals(email, User.getUsername(app));
    }

    @Test
    public void twitterAccountWithoutEmailIsAskedForOneThenRegistersAndSignsIn() throws Exception {
        // No email property is set for Twitter, so the account arrives without one and the app
        // must ask for it.
        String id = String.valueOf(System.nanoTime()), email = "tw" + id + "@mail.example";
        System.setProperty("twitter.account.id", id);
        final LoginActivity login = launch();
        login.findViewById(R.id.button_twitter).performClick();
        waitFor("the email step", () -> current(login, R.id.text_email) != null);
        // This email step takes no password, so its password field is hidden.
        assertEquals(View.GONE, current(login, R.id.text_password).getVisibility());
        ((EditText) current(login, R.id.text_email)).setText(email);
        current(login, R.id.button_signup).performClick();
        MainActivity main = completeRegistration(login);
        assertEquals("false", post("signin-social-media", "twitter_id", id).getString("user_must_register"));
        assertNotNull(viewWithText(moreTab(main), email));

        User.logout(app);
        LoginActivity again = launch();
        again.findViewById(R.id.button_twitter).performClick();
        waitFor("the tabs", again::isFinishing);
        MainActivity tabs = next(again, MainActivity.class);
        ((ListView) moreTab(tabs)).performItemClick(null, 1, 1);
        ProfileActivity account = next(tabs, ProfileActivity.class);
        // The social row appears only after the account loads, so its visibility is the signal to
        // assert.
        waitFor("the account", () -> account.findViewById(R.id.row_social).getVisibility() == View.VISIBLE);
        assertEquals("Logged in with Twitter", ((TextView) account.findViewById(R.id.social_text)).getText().toString());
        // A social account shows neither an email row nor a password row.
        assertEquals(View.GONE, account.findViewById(R.id.row_email).getVisibility());
        assertEquals(View.GONE, account.findViewById(R.id.row_password).getVisibility());
    }

    @Test
    public void googleNewAccountRegistersThenSignsInStraightToTheTabs() throws Exception {
        String id = "g" + UUID.randomUUID(), email = id + "@mail.example";
        System.setProperty("google.account.id", id);
        System.setProperty("google.account.email", email);
        LoginActivity login = launch();
        googleSignIn(login);
        MainActivity main = completeRegistration(login);
        assertEquals("false", post("signin-social-media", "google_id", id).getString("user_must_register"));
        assertNotNull(viewWithText(moreTab(main), email));

        User.logout(app);
        login = launch();
        googleSignIn(login);
        waitFor("the tabs", login::isFinishing);
        assertFalse(next(login, MainActivity.class).isFinishing());
    }

    /** The launcher, logged out: the login screen it opens. */
    private LoginActivity launch() {
        // With no one logged in, the launcher opens the login screen, and that is the activity
        // returned here.
        return next(Robolectric.buildActivity(MainActivity.class).setup().get(), LoginActivity.class);
    }

    /** Taps Google and plays the sign-in screen, which returns the Intent it was given. */
    private void googleSignIn(LoginActivity login) {
        login.findViewById(R.id.button_google).performClick();
        // The sign-in screen is never really run: the Intent it was started with is handed
        // straight back as its result, with RESULT_OK.
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, signIn);
    }

    /** A view of the fragment now shown on the login screen (a leaving one may still be there). */
    private static View current(LoginActivity login, int id) {
        // Returns null while the current fragment has no view yet, so the waits that use this keep
        // polling instead of failing.
        View shown = login.getSupportFragmentManager().findFragmentById(R.id.fragment).getView();
        return shown == null ? null : shown.findViewById(id);
    }

    /** "Complete Registration": name, gender, date of birth, country, postcode, then the steps to the tabs. */
    private MainActivity completeRegistration(LoginActivity login) {
        waitFor("Complete Registration", () -> current(login, R.id.text_username) != null);
        assertEquals("Complete Registration", ((TextView) login.findViewById(R.id.text_toolbar_title)).getText().toString());
        ((EditText) current(login, R.id.text_username)).setText("Sam");
        current(login, R.id.option_female).performClick();
        ((EditText) current(login, R.id.text_postcode)).setText("SW1A 1AA");
        current(login, R.id.button_dob).performClick();
        DatePickerDialog dob = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so this picks 5 March 1990.
        dob.updateDate(1990, 2, 5);
        dob.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        current(login, R.id.button_country).performClick();
        ListView countries = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        int gb = 0;
        while (!countries.getItemAtPosition(gb).toString().equals("United Kingdom")) gb++;
        countries.performItemClick(null, gb, gb);
        current(login, R.id.button_signup).performClick();
        // After signup, the screens that follow are found by their button texts, "Next" and then
        // "Allow location", each settled before the next tap.
        waitFor("the next steps", () -> viewWithText(login.findViewById(R.id.fragment), "Next") != null);
        viewWithText(login.findViewById(R.id.fragment), "Next").performClick();
        settle();
        viewWithText(login.findViewById(R.id.fragment), "Allow location").performClick();
        settle();
        current(login, R.id.button_signup).performClick();
        return next(login, MainActivity.class);
    }

    /** Opens the More tab and returns its view. */
    private static View moreTab(MainActivity main) {
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(3);
        settle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof MoreFragment) return f.getView();
        throw new AssertionError("no More tab");
    }
}
