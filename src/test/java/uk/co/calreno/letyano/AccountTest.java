/*
 * Robolectric tests that start from a logged-out MainActivity, which forwards to LoginActivity,
 * and drive its fragments through sign-up, sign-in and password reset. Each test checks the toasts
 * shown and then the account as the server stores it. launch, screen and fillSignUp2 move through
 * the login screen's fragment container, and screen waits for each fragment before the test
 * touches it. post and getProfile query the server directly. The login field is set by launch, so
 * launch must run before screen is used.
 */
package uk.co.calreno.letyano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import uk.co.calreno.letyano.fragments.SignInFragment;
import uk.co.calreno.letyano.fragments.SignUp2Fragment;
import uk.co.calreno.letyano.fragments.SignUp3Fragment;
import uk.co.calreno.letyano.fragments.SignUp4Fragment;
import uk.co.calreno.letyano.fragments.SignUpCompleteFragment;
import uk.co.calreno.letyano.fragments.SignUpFragment;
import uk.co.calreno.letyano.models.RequestError;
import uk.co.calreno.letyano.models.User;

/** Sign-up, sign-in and the forgotten password by email, from the app's launch. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestBase {

    /**
     * Set by launch; screen and the permission steps read it.
     */
    private LoginActivity login;

    @Test
    public void signUpByEmailThroughEveryStepToTheTabs() throws Exception {
        String email = newEmail();
        // Each later screen call waits until a click has swapped the next step's fragment into the
        // container.
        View step1 = launch(R.id.button_email, SignUpFragment.class);
        type(step1, R.id.text_email, email);
        type(step1, R.id.text_password, "secret1");
        step1.findViewById(R.id.button_signup).performClick();

        // A birth year far above the age limit; the under-age case with year 0 is in the next
        // test.
        fillSignUp2(screen(SignUp2Fragment.class), 1990);
        screen(SignUp3Fragment.class).findViewById(R.id.button_signup).performClick();
        // Denied with a rationale to show, so the fourth step reaches the runtime request instead
        // of finding the permission already granted.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        screen(SignUp4Fragment.class).findViewById(R.id.button_signup).performClick();
        // The code is taken from LoginActivity's last request, so the test doesn't depend on the
        // value the app uses.
        int requestCode = shadowOf(login).getLastRequestedPermission().requestCode;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric doesn't deliver a permission result by itself: granting first and then
        // calling the callback with the same code simulates the user tapping Allow, and 0 is
        // PERMISSION_GRANTED.
        login.onRequestPermissionsResult(requestCode, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {0});
        screen(SignUpCompleteFragment.class).findViewById(R.id.button_signup).performClick();

        assertTrue(login.isFinishing());
        // MainActivity stays open because a user is now stored.
        MainActivity main = next(login, MainActivity.class);
        assertFalse(main.isFinishing());
        JSONObject profile = getProfile();
        assertEquals(email, profile.getString("email"));
        // All five fields are joined with | so one assertion reports every mismatch together; GB
        // is the code for the United Kingdom row picked in fillSignUp2.
        assertEquals("Tina|F|5/3/1990|GB|SW1A 1AA", profile.getString("name") + "|" + profile.getString("sex") + "|"
                + profile.getString("dob") + "|" + profile.getString("country_code") + "|" + profile.getString("postcode"));
        // Signing in with the same credentials returns the id the app stored at sign-up.
        assertEquals(post("signin", "email", email, "password", "secret1").getInt("id"), User.getUserId(app));
    }

    @Test
    public void signUpRefusesATakenEmailAndAnAgeUnder13() throws Exception {
        String taken = newEmail();
        // Registered on the server beforehand, so the app's availability check has to refuse the
        // address.
        post("signup", "email", taken, "password", "other", "name", "Old", "registration_method", "letyano");
        View step1 = launch(R.id.button_email, SignUpFragment.class);
        type(step1, R.id.text_email, taken);
        type(step1, R.id.text_password, "secret1");
        step1.findViewById(R.id.button_signup).performClick();
        waitFor("the taken toast", () -> "This email address is already taken".equals(ShadowToast.getTextOfLatestToast()));
        // The same view is still current: the refusal kept the flow on step one.
        assertEquals(step1, screen(SignUpFragment.class));

        String young = newEmail();
        // Only the email changes; the password typed earlier stays in its field.
        type(step1, R.id.text_email, young);
        step1.findViewById(R.id.button_signup).performClick();
        View step2 = screen(SignUp2Fragment.class);
        // Year 0 makes fillSignUp2 pick five years before the picker's current year, below the
        // minimum age of 13.
        fillSignUp2(step2, 0);
        assertEquals("You must be 13 years of age to use Letyano", ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(step2, screen(SignUp2Fragment.class));
        // The young address is still available on the server, so the age check stopped sign-up
        // before any account was created.
        assertEquals("true", post("email-available", "email", young, "password", "secret1").getString("email_available"));
    }

    @Test
    public void signInByEmailRefusesAWrongPasswordThenOpensTheTabs() throws Exception {
        String email = newEmail();
        int id = post("signup", "email", email, "password", "secret1", "name", "Tina", "registration_method", "letyano").getInt("id");
        View form = launch(R.id.button_signin, SignInFragment.class);
        type(form, R.id.text_email, email);
        type(form, R.id.text_password, "wrong");
        form.findViewById(R.id.button_signin).performClick();
        waitFor("the refusal", () -> "No user found. Please check your email and password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        List<Object> shown = new ArrayList<>();
        // Toast texts are collected, and equal set and list sizes mean that no message appeared
        // twice.
        for (Toast toast : shadowOf(app).getShownToasts()) shown.add(ReflectionHelpers.getField(shadowOf(toast), "text"));
        assertEquals(new HashSet<>(shown).size(), shown.size());

        type(form, R.id.text_password, "secret1");
        form.findViewById(R.id.button_signin).performClick();
        // The corrected password on the same form succeeds, and success finishes LoginActivity.
        waitFor("the sign-in", () -> login.isFinishing());
        assertEquals("You're now logged in", ShadowToast.getTextOfLatestToast());
        assertFalse(next(login, MainActivity.class).isFinishing());
        // The locally stored id is the one the server returned at sign-up.
        assertEquals(id, User.getUserId(app));
    }

    @Test
    public void forgottenPasswordMailsAKnownEmailAndRefusesAnUnknownOne() throws Exception {
        String email = newEmail();
        post("signup", "email", email, "password", "secret1", "name", "Tina", "registration_method", "letyano");
        launch(R.id.button_signin, SignInFragment.class).findViewById(R.id.button_forgot).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();

        type(dialog.findViewById(android.R.id.content), R.id.text_email, "nobody@mail.example");
        dialog.findViewById(R.id.button_send).performClick();
        waitFor("the refusal", () -> "Email address not found".equals(ShadowToast.getTextOfLatestToast()));
        // A refused address leaves the dialog open for another try.
        assertTrue(dialog.isShowing());

        type(dialog.findViewById(android.R.id.content), R.id.text_email, email);
        dialog.findViewById(R.id.button_send).performClick();
        // On success the dialog closes itself before the toast explains the mail.
        waitFor("the mail", () -> !dialog.isShowing());
        assertEquals("You got mail! Please follow the steps in the email to reset your password", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aServerErrorWithoutOfflineMessageShowsNoBlankToast() throws Exception {
        // Built straight from a 400 body holding only code and error: exactly one toast, with the
        // error text, must appear.
        new RequestError(app, 400, new JSONObject().put("code", 1001).put("error", "Refused")).showToasts(app);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Refused", ShadowToast.getTextOfLatestToast());
    }

    /** Launches the app logged out, taps the login screen's button and returns the fragment it opens. */
    private View launch(int button, Class<? extends Fragment> opens) {
        // With no stored user, MainActivity forwards to LoginActivity; next returns that started
        // activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        login = next(main, LoginActivity.class);
        login.findViewById(button).performClick();
        return screen(opens);
    }

    /** The view of the login screen's current fragment, once it is of this class. */
    private View screen(Class<? extends Fragment> fragment) {
        // Fragment swaps happen later, so the class check is polled until the container holds the
        // wanted fragment.
        waitFor(fragment.getSimpleName(), () -> fragment.isInstance(login.getSupportFragmentManager().findFragmentById(R.id.fragment)));
        return login.getSupportFragmentManager().findFragmentById(R.id.fragment).getView();
    }

    /** Name, gender, date of birth (5 March of the year, or 5 years ago for 0), country and postcode, then Sign up. */
    private void fillSignUp2(View form, int year) {
        type(form, R.id.text_username, "Tina");
        form.findViewById(R.id.option_female).performClick();
        form.findViewById(R.id.button_dob).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 2 is March; for year 0, five years before the
        // picker's current year gives a five-year-old.
        date.updateDate(year > 0 ? year : date.getDatePicker().getYear() - 5, 2, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the date callback posted to the main looper before the next button is
        // touched.
        ShadowLooper.idleMainLooper();
        form.findViewById(R.id.button_country).performClick();
        ListView countries = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        for (int i = 0; i < countries.getCount(); i++) {
            // Rows are matched by toString, which for Country is its display name.
            if (countries.getItemAtPosition(i).toString().equals("United Kingdom")) countries.performItemClick(null, i, i);
        }
        type(form, R.id.text_postcode, "SW1A 1AA");
        form.findViewById(R.id.button_signup).performClick();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static String newEmail() {
        // Eight characters of a random UUID keep each run's address unique, so sign-up never
        // collides with accounts left by earlier runs.
        return "user" + UUID.randomUUID().toString().substring(0, 8) + "@mail.example";
    }

    /** GET profile as the stored user, straight from the backend replacement. */
    private JSONObject getProfile() throws Exception {
        // The base URL comes from a system property set for the test run and must end with a
        // slash, since profile is appended to it.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("letyano.base_url") + "profile").openConnection();
        // Sends the id and token the app stored, so the profile returned is that of the app's own
        // user.
        c.setRequestProperty("Auth-Id", String.valueOf(User.getUserId(app)));
        c.setRequestProperty("Auth-Token", User.getApiKey(app));
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
