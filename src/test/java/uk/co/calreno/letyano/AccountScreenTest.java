/*
 * Robolectric tests of the Account screen. Each test first signs up and logs in through
 * AppTestBase, and may change server state through call. Most then open the screen from the
 * launcher's More tab with openAccount and check what it shows or what its actions lead to.
 * waitFor and settle give the app's asynchronous requests and UI work time to finish before each
 * check.
 */
package uk.co.calreno.letyano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.calreno.letyano.fragments.mainfragments.MoreFragment;
import uk.co.calreno.letyano.models.User;

@RunWith(RobolectricTestRunner.class)
public class AccountScreenTest extends AppTestBase {

    @Test
    public void accountScreenShowsTheProfile() throws Exception {
        // signUpAndLogIn returns the address it registered, which text_email must show.
        String email = signUpAndLogIn();
        // Two completions of the same survey id with different timestamps: the counter must read
        // 2, so each completion counts, not each distinct survey.
        call("POST", "completed-survey", new JSONObject().put("app_survey_id", "11").put("timestamp_completed", "1"));
        call("POST", "completed-survey", new JSONObject().put("app_survey_id", "11").put("timestamp_completed", "2"));
        ProfileActivity account = openAccount();
        assertEquals("2", text(account, R.id.text_no_surveys_completed));
        assertEquals("0", text(account, R.id.text_no_rewards_redeemed));
        assertEquals(email, text(account, R.id.text_email));
        assertEquals("secret1", text(account, R.id.text_password));
        assertEquals("Tester", text(account, R.id.text_username));
        assertTrue(((CompoundButton) account.findViewById(R.id.option_female)).isChecked());
        assertEquals("5/3/1990", text(account, R.id.button_dob));
        assertEquals("United Kingdom", text(account, R.id.button_country));
        assertEquals("SW1A 1AA", text(account, R.id.text_postcode));
        // The social row stays GONE for the account signUpAndLogIn creates.
        assertEquals(View.GONE, account.findViewById(R.id.row_social).getVisibility());
    }

    @Test
    public void editedDetailsAreSavedAndShownOnReopening() throws Exception {
        signUpAndLogIn();
        // The country code is changed on the server before the screen opens, so the final GET
        // shows whether saving the other edits kept it.
        call("PUT", "profile", new JSONObject().put("country_code", "UK"));
        ProfileActivity account = openAccount();
        View toolbar = account.findViewById(R.id.toolbar);
        // Right after loading nothing is edited, and no Save action is shown yet.
        assertNull(viewWithText(toolbar, "Save"));
        ((EditText) account.findViewById(R.id.text_username)).setText("Renamed");
        account.findViewById(R.id.option_male).performClick();
        ((EditText) account.findViewById(R.id.text_postcode)).setText("M1 1AE");
        // Lets pending UI work run so the toolbar reflects the edits before Save is looked up.
        settle();
        viewWithText(toolbar, "Save").performClick();
        // Saving is asynchronous; the toast is the sign that the request has completed.
        waitFor("the update", () -> "Your account details have been updated".equals(ShadowToast.getTextOfLatestToast()));

        ProfileActivity again = openAccount();
        assertEquals("Renamed", text(again, R.id.text_username));
        assertTrue(((CompoundButton) again.findViewById(R.id.option_male)).isChecked());
        assertEquals("M1 1AE", text(again, R.id.text_postcode));
        // Read from the server, not the screen: the code set at the start must survive the save.
        assertEquals("UK", call("GET", "profile", null).getString("country_code"));
    }

    @Test
    public void logOutReturnsToLoginAndTheNextLaunchStartsThere() throws Exception {
        signUpAndLogIn();
        ProfileActivity account = openAccount();
        // Log out finishes the screen and opens LoginActivity. A fresh MainActivity then also
        // finishes and forwards to login, so the logged-out state persists beyond the finished
        // screen.
        viewWithText(account.getWindow().getDecorView(), "Log out").performClick();
        assertTrue(account.isFinishing());
        next(account, LoginActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        next(main, LoginActivity.class);
    }

    @Test
    public void leavingAsksFirstThenRequestsTheDeletion() throws Exception {
        signUpAndLogIn();
        ProfileActivity account = openAccount();
        viewWithText(account.getWindow().getDecorView(), "Want to leave Letyano? Tap here.").performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you would like to leave Letyano?", shadowOf(confirm).getMessage().toString());
        // Nothing is requested until the positive button; the toast after it tells the user to
        // follow the emailed steps.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the email notice", () -> "You will receive an email with steps to delete your account, please follow the steps"
                .equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void expiredSessionGoesToLoginWithInvalidToken() throws Exception {
        signUpAndLogIn();
        // Replaces the stored token with one the server rejects, so the first request MainActivity
        // makes fails.
        User.setApiKey(app, "expired");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the login screen", main::isFinishing);
        assertEquals("Invalid token, please login", ShadowToast.getTextOfLatestToast());
        next(main, LoginActivity.class);
        // The stored user id is reset to 0 as well as the screen being changed.
        assertEquals(0, User.getUserId(app));
    }

    /** The launcher, logged in: the More tab's first row opens the Account screen, filled from the backend. */
    private ProfileActivity openAccount() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(3);
        settle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MoreFragment) ((ListView) f.getView()).performItemClick(null, 1, 1);
        }
        ProfileActivity account = next(main, ProfileActivity.class);
        // The screen is filled once the profile request returns, and a non-empty postcode marks
        // that point.
        waitFor("the profile", () -> text(account, R.id.text_postcode).length() > 0);
        return account;
    }

    private static String text(ProfileActivity account, int id) {
        return ((TextView) account.findViewById(id)).getText().toString();
    }
}
