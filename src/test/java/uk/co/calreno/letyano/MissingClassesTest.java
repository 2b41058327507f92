/*
 * Covers the About, Contact Us and survey-detail photo screens through the paths a user takes to
 * reach them, and the rules by which a Reward model is filled from JSON. Screens are built with
 * Robolectric and those they start are opened with next; outside apps are checked only through the
 * Intent handed to them. The photo test waits on the backend's survey list and the asynchronous
 * image load, and the model test needs no screen at all.
 */
package uk.co.calreno.letyano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import uk.co.calreno.letyano.fragments.ImagePagerFragment;
import uk.co.calreno.letyano.models.SurveyModels.Reward;

/** The jobs the app's once-missing classes serve (issue 4), and hydrate's rules. */
@RunWith(RobolectricTestRunner.class)
public class MissingClassesTest extends AppTestBase {

    @Test
    public void aboutsTermsButtonOpensTheTermsInAWebViewAndUpCloses() {
        // About is built directly, with no user signed in.
        AboutAppActivity about = Robolectric.buildActivity(AboutAppActivity.class).setup().get();
        assertTrue(texts(about.getWindow().getDecorView()).contains("About App"));
        about.findViewById(R.id.button_terms).performClick();
        WebViewActivity web = next(about, WebViewActivity.class);
        // The shadow WebView records the last URL it was asked to load, here the terms page.
        assertEquals("http://terms.example/user-ts-cs/", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        // The Up item handed straight to onOptionsItemSelected finishes the About screen.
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
        tapRow(viewWithText(root, "Contact Us"));
        ContactActivity contact = next(main, ContactActivity.class);
        assertTrue(texts(contact.getWindow().getDecorView()).contains("Contact Us"));
        contact.findViewById(R.id.button_email).performClick();
        Intent mail = shadowOf(contact).getNextStartedActivity();
        // The mail app receives ACTION_SENDTO with a mailto URI for the contact address.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:contact@app.example", mail.getDataString());
    }

    @Test
    public void surveyDetailShowsItsPhotosInThePager() throws Exception {
        signUpAndLogIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = main.getWindow().getDecorView();
        // The Surveys tab loads its list from the backend near the device's location before a row
        // can be tapped.
        waitFor("the surveys list", () -> viewWithText(root, "Free pastry") != null);
        tapRow(viewWithText(root, "Free pastry"));
        SurveyDetailActivity detail = next(main, SurveyDetailActivity.class);
        waitFor("the photo pager", () -> detail.findViewById(R.id.photo_pager) != null);
        ViewPager pager = detail.findViewById(R.id.photo_pager);
        assertEquals(2, pager.getAdapter().getCount());
        // The pager's pages are ImagePagerFragments, and their photos load asynchronously, so the
        // test waits until some attached page's ImageView holds a drawable.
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
        // The JSON mixes fitting values, a JSON null, an absent key, values of the wrong kind and
        // a nested object.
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
        // JSON null and an absent key both leave their fields null; 1 for allow_redemption and an
        // unparseable string for current_venue_id are skipped too, while the nested object becomes
        // a venue model whose latitude string "51.5" is read as the number 51.5.
        assertNull(reward.allow_redemption);
        assertNull(reward.current_venue_id);
        assertEquals("Cafe", reward.redeemed_at_venue.name);
        assertEquals(51.5, reward.redeemed_at_venue.latitude, 0);
    }
}
