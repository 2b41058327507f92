package uk.co.calreno.letyano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import uk.co.calreno.letyano.fragments.ImagePagerFragment;
import uk.co.calreno.letyano.fragments.SignUp2Fragment;
import uk.co.calreno.letyano.fragments.SignUp3Fragment;
import uk.co.calreno.letyano.fragments.SignUp4Fragment;
import uk.co.calreno.letyano.fragments.SignUpCompleteFragment;
import uk.co.calreno.letyano.models.SurveyModels.Reward;
import uk.co.calreno.letyano.models.User;

/** The jobs the app's once-missing classes serve (issue 4), and hydrate's rules. */
@RunWith(RobolectricTestRunner.class)
public class MissingClassesTest extends AppTestBase {

    @After
    public void clearProperties() {
        for (String p : new String[] {"google.account.id", "google.account.email"}) {
            System.clearProperty(p);
        }
    }

    @Test
    public void surveysLoadOnceTheDeviceReportsALocation() throws Exception {
        signUpAndLogIn();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : lm.getAllProviders()) shadowOf(lm).setLastKnownLocation(provider, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = main.getWindow().getDecorView();
        waitFor("the waiting message", () -> texts(root).contains(
                "We can't find your current location, surveys will be loaded when this becomes available"));
        setDeviceLocation(LAT, LNG);
        waitFor("the surveys list", () -> texts(root).contains("Free coffee & 10% off your next visit"));
        assertTrue(texts(root).contains("Free pastry"));
    }

    @Test
    public void signUpRunsThroughTheLocationStepAndCompletionToTheMainScreen() throws Exception {
        LoginActivity login = next(Robolectric.buildActivity(MainActivity.class).setup().get(), LoginActivity.class);
        String email = "user" + UUID.randomUUID().toString().substring(0, 8) + "@mail.example";
        login.clickSignUp1(email, "secret1");
        waitFor("sign-up step 2", () -> shown(login) instanceof SignUp2Fragment);
        login.clickSignUp2("Tester", "", false, "5/3/1990", "GB", "SW1A 1AA", "");
        waitFor("sign-up step 3", () -> shown(login) instanceof SignUp3Fragment);

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shown(login).getView().findViewById(R.id.button_signup).performClick();
        waitFor("the location step", () -> shown(login) instanceof SignUp4Fragment);
        assertTrue(texts(shown(login).getView()).contains(
                "Letyano uses your location to show you the surveys and rewards at venues near you"));
        shown(login).getView().findViewById(R.id.button_signup).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(login).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        login.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        waitFor("the completed step", () -> shown(login) instanceof SignUpCompleteFragment);
        ImageView image = shown(login).getView().findViewById(R.id.image_signed_up);
        waitFor("the signed-up image", () -> image.getDrawable() != null);
        shown(login).getView().findViewById(R.id.button_signup).performClick();
        assertTrue(login.isFinishing());
        next(login, MainActivity.class);
        assertEquals(email, User.getUsername(app));
    }

    @Test
    public void googleSignInOfAKnownAccountOpensTheMainScreen() throws Exception {
        String id = "g" + UUID.randomUUID().toString().substring(0, 8), email = id + "@mail.example";
        JSONObject account = post("signup", "email", email, "password", id, "name", "G", "registration_method", "google", "google_id", id);
        System.setProperty("google.account.id", id);
        System.setProperty("google.account.email", email);
        LoginActivity login = next(Robolectric.buildActivity(MainActivity.class).setup().get(), LoginActivity.class);
        login.findViewById(R.id.button_google).performClick();
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, signIn);
        waitFor("the sign-in reply", login::isFinishing);
        next(login, MainActivity.class);
        assertEquals(account.getInt("id"), User.getUserId(app));
    }

    @Test
    public void aboutsTermsButtonOpensTheTermsInAWebViewAndUpCloses() {
        AboutAppActivity about = Robolectric.buildActivity(AboutAppActivity.class).setup().get();
        assertTrue(texts(about.getWindow().getDecorView()).contains("About App"));
        about.findViewById(R.id.button_terms).performClick();
        WebViewActivity web = next(about, WebViewActivity.class);
        assertEquals("http://terms.example/user-ts-cs/", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.isFinishing());
    }

    @Test
    public void contactUsHandsAMailtoIntentToTheMailApp() throws Exception {
        signUpAndLogIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = main.getWindow().getDecorView();
        ((View) viewWithText(root, "More").getParent()).performClick();
        waitFor("the More tab", () -> viewWithText(root, "Contact Us") != null);
        clickRow(viewWithText(root, "Contact Us"));
        ContactActivity contact = next(main, ContactActivity.class);
        assertTrue(texts(contact.getWindow().getDecorView()).contains("Contact Us"));
        contact.findViewById(R.id.button_email).performClick();
        Intent mail = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:contact@app.example", mail.getDataString());
    }

    @Test
    public void surveyDetailShowsItsPhotosInThePager() throws Exception {
        signUpAndLogIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = main.getWindow().getDecorView();
        waitFor("the surveys list", () -> viewWithText(root, "Free pastry") != null);
        clickRow(viewWithText(root, "Free pastry"));
        SurveyDetailActivity detail = next(main, SurveyDetailActivity.class);
        waitFor("the photo pager", () -> detail.findViewById(R.id.photo_pager) != null);
        ViewPager pager = detail.findViewById(R.id.photo_pager);
        assertEquals(2, pager.getAdapter().getCount());
        waitFor("the first photo", () -> {
            for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
                if (f instanceof ImagePagerFragment && f.getView() != null
                        && ((ImageView) f.getView().findViewById(R.id.image_photo)).getDrawable() != null) return true;
            }
            return false;
        });
    }

    @Test
    public void hydrateSetsFittingValuesBuildsNestedModelsAndSkipsTheRest() throws Exception {
        Reward reward = new Reward(new JSONObject()
                .put("id", 7).put("name", "Free coffee").put("timestamp_expires", 1700000000000L)
                .put("description", JSONObject.NULL)
                .put("allow_redemption", 1).put("current_venue_id", "not a number")
                .put("redeemed_at_venue", new JSONObject().put("id", 3).put("name", "Cafe").put("latitude", "51.5").put("longitude", "-0.12")));
        assertEquals(Integer.valueOf(7), reward.id);
        assertEquals("Free coffee", reward.name);
        assertEquals(Long.valueOf(1700000000000L), reward.timestamp_expires);
        assertNull(reward.description);
        assertNull(reward.terms_conditions);
        assertNull(reward.allow_redemption);
        assertNull(reward.current_venue_id);
        assertEquals("Cafe", reward.redeemed_at_venue.name);
        assertEquals(51.5, reward.redeemed_at_venue.latitude, 0);
    }

    /** The fragment LoginActivity shows. */
    private static Fragment shown(LoginActivity login) {
        return login.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    /** Taps the list row holding this view, as a finger would. */
    private static void clickRow(View inRow) {
        View row = inRow;
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        ListView list = (ListView) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
    }
}
