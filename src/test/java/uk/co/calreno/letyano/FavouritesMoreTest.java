/*
 * Tests the Favourites tab and two rows of the More tab against the backend replacement, each with
 * a freshly signed-up user and a MainActivity opened on a given tab by openTab. The favourite is
 * set straight at the backend before the screen is built, then followed through venue detail,
 * survey detail, map and directions, taken off with the star, and checked at the backend again.
 * Screens the app starts are opened with next, which asserts their class, while outside apps are
 * checked only through the Intent they were handed.
 */
package uk.co.calreno.letyano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;

import uk.co.calreno.letyano.fragments.mainfragments.FavouritesFragment;

/** The Favourites tab and the More tab's Recommend a Venue and Website rows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp") // tall enough for every row of the venue detail to be laid out
public class FavouritesMoreTest extends AppTestBase {

    @Test
    public void favouriteVenueOpensItsDetailAndItsStarTakesItOffTheList() throws Exception {
        signUpAndLogIn();
        // The favourite is set at the backend with no body before MainActivity is built, so the
        // tab's first load already includes it.
        call("PUT", "favourite-venue/1", null);
        MainActivity main = openTab(2);
        // The Favourites tab's fragment view; get() throws if no FavouritesFragment is attached.
        View tab = main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof FavouritesFragment).findFirst().get().getView();
        waitFor("the favourite venue", () -> viewWithText(tab, "Trafalgar Corner Cafe") != null);

        tapRow(viewWithText(tab, "Trafalgar Corner Cafe"));
        VenueDetailActivity venue = next(main, VenueDetailActivity.class);
        View root = venue.getWindow().getDecorView();
        assertEquals("Trafalgar Corner Cafe", ((TextView) venue.findViewById(R.id.text_toolbar_title)).getText().toString());
        assertEquals(2, ((ViewPager) root.findViewById(R.id.photo_pager)).getAdapter().getCount());
        assertTrue(texts(root).containsAll(List.of("SURVEYS", "Free coffee & 10% off your next visit", "Free pastry", "VENUE",
                "Address", "2 Duncannon Street, London WC2N 4JF", "Description", "Opening Times", "Get Directions")));
        tapRow(viewWithText(root, "Free pastry"));
        assertTrue(texts(next(venue, SurveyDetailActivity.class).getWindow().getDecorView()).contains("Free pastry"));
        // The map image sits in a list row, so tapRow climbs to that row; the map screen's markers
        // appear as texts under its map view, and the test waits until the venue's name is the
        // only one.
        tapRow(root.findViewById(R.id.image_map));
        MapActivity map = next(venue, MapActivity.class);
        waitFor("the venue's marker", () -> texts(map.findViewById(R.id.map)).equals(List.of("Trafalgar Corner Cafe")));
        tapRow(viewWithText(root, "Get Directions"));
        Intent maps = shadowOf(venue).getNextStartedActivity();
        // Directions go to the maps app's package as a geo URI holding the venue's coordinates and
        // its name in brackets.
        assertEquals("com.google.android.apps.maps", maps.getPackage());
        assertEquals("geo:0,0?q=51.5077,-0.1275 (Trafalgar Corner Cafe)", maps.getData().toString());

        // With the venue screen closed, the star in the tab's row takes the venue off the list,
        // and the backend's own favourites list confirms it is empty.
        venue.finish();
        tab.findViewById(R.id.button_favourite).performClick();
        waitFor("the empty list", () -> viewWithText(tab, "You have no favourite venues yet. Tap the star on a survey to add its venue.") != null);
        assertEquals(0, call("GET", "favourite-venues", null).getJSONArray("venues").length());
    }

    @Test
    public void recommendAVenueSendsThePickedPlaceWithNotesAndThanks() throws Exception {
        signUpAndLogIn();
        MainActivity main = openTab(3);
        tapRow(viewWithText(main.getWindow().getDecorView(), "Recommend a Venue"));
        // The picker is started for a result; the test answers with a result intent carrying a
        // name, address and LatLng, and MainActivity then starts the recommend screen filled with
        // the name and address.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
                PlacePicker.createResultIntent("Borough Deli", "8 Southwark Street, London SE1 1TL", new LatLng(51.5055, -0.0910)));
        RecommendVenueActivity recommend = next(main, RecommendVenueActivity.class);
        assertEquals("Borough Deli", ((TextView) recommend.findViewById(R.id.venue_name)).getText().toString());
        assertEquals("8 Southwark Street, London SE1 1TL", ((EditText) recommend.findViewById(R.id.venue_address)).getText().toString());
        ((EditText) recommend.findViewById(R.id.text_message)).setText("Great sandwiches");
        recommend.findViewById(R.id.button_send).performClick();
        // The send is asynchronous, so the test waits until the screen finishes, then checks the
        // start of the thank-you toast.
        waitFor("the screen to close", recommend::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Thank you for your recommendation"));
    }

    @Test
    public void websiteRowOpensTheSiteInTheBrowser() throws Exception {
        signUpAndLogIn();
        MainActivity main = openTab(3);
        tapRow(viewWithText(main.getWindow().getDecorView(), "Website"));
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The Website row starts a plain ACTION_VIEW of the site's address for the browser.
        assertEquals("http://www.venueapp.example", browser.getDataString());
    }

    /**
     * Tab positions follow the order LaunchTest checks, so 2 is Favourites and 3 is More; the idle
     * lets the selected tab's fragment build its views.
     */
    private MainActivity openTab(int position) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(position).select();
        shadowOf(getMainLooper()).idle();
        return main;
    }
}
