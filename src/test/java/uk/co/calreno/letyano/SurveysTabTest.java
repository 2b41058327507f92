/*
 * Runs the main screen's surveys tab under Robolectric against the backend and checks what the
 * list shows, as one text per row, for paging, missing location, a failed page, recreation,
 * pull-to-refresh, search, filters, the map and favourites. Each test starts with open(), which
 * signs up, builds MainActivity and waits for page 1. The fields it fills are read by the helpers.
 * Checks wait on conditions through waitFor rather than asserting at once, because the list fills
 * only when the backend's reply has come back.
 */
package uk.co.calreno.letyano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import uk.co.calreno.letyano.fragments.mainfragments.SurveysFragment;

@RunWith(RobolectricTestRunner.class)
public class SurveysTabTest extends AppTestBase {

    /**
     * open() fills these. After controller.recreate() or a move to a distant tab, main, tab and
     * list may refer to discarded objects, which is why several tests assign them again.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private View tab;
    private ListView list;

    @Test
    public void browseNearestFirstAndScrollForTheNextPage() throws Exception {
        open();
        // Page 1 holds five rows, nearest first, which is the order used when no other order is
        // chosen.
        assertEquals(Arrays.asList("Free coffee & 10% off your next visit, Trafalgar Corner Cafe, 39.3m", "Free pastry, Trafalgar Corner Cafe, 39.3m",
                "Free orange juice, Strand Breakfast Club, 71.0m", "Free spring rolls, Covent Garden Noodle Bar, 0.5km",
                "Half-price cocktail, Soho Social, 0.7km"), rows());
        View first = list.getChildAt(0);
        // Images arrive separately from the row text, so both drawables of the first row are
        // awaited before scrolling.
        waitFor("the row's photo and logo", () -> ((ImageView) first.findViewById(R.id.image)).getDrawable() != null
                && ((ImageView) first.findViewById(R.id.venue_logo)).getDrawable() != null);
        // Selecting the fifth and last row scrolls to the end of the list. That asks for page 2,
        // and while it loads the list shows an extra row whose text is "".
        list.setSelection(4);
        // 8 is the 5 rows of page 1 plus the 3 of page 2. The "" check makes sure the loading row
        // has gone.
        waitFor("page 2", () -> rows().size() == 8 && !rows().contains(""));
        // 262 km still counts as near, because BackendServer keeps every survey within NEAR_KM,
        // 500 km, of the device.
        assertEquals("Free flat white, Northern Quarter Coffee, 262.0km", rows().get(7));
    }

    @Test
    public void withoutLocationTheSnackbarWaitsThenFarAwayShowsNoResults() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With no last known location on any provider, the app has no position, so it shows the
        // waiting snackbar instead of loading.
        for (String p : lm.getAllProviders()) shadowOf(lm).setLastKnownLocation(p, null);
        signUpAndLogIn();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View decor = main.getWindow().getDecorView();
        String waiting = "We can't find your current location, surveys will be loaded when this becomes available";
        waitFor("the snackbar", () -> viewWithText(decor, waiting) != null);
        // The backend sends this text only when no survey is left after the distance cut and the
        // request had no search text or filter. This position must therefore be more than NEAR_KM
        // from every venue.
        setDeviceLocation(0, -30);
        // Read only now. The no-results text shows as the list's single row.
        tab = surveys().getView();
        list = tab.findViewById(R.id.list_view);
        waitFor("the reply", () -> rows().equals(Arrays.asList("There are no surveys near you yet")));
        waitFor("the snackbar gone", () -> viewWithText(decor, waiting) == null);
    }

    @Test
    public void aNextPageThatFailsTakesItsLoadingRowAway() throws Exception {
        open();
        // The property is set only after page 1 has loaded. BackendServer reads backend.offline on
        // every /v1/ request and, when it is 1, closes the connection without a reply, so only the
        // page-2 request fails.
        System.setProperty("backend.offline", "1");
        try {
            list.setSelection(4);
            // This first wait proves page 2 was asked for. Without it, the next condition could
            // already hold before the request.
            waitFor("page 2 asked for", () -> rows().contains(""));
            waitFor("page 2 failed", () -> rows().size() == 5 && !rows().contains(""));
        } finally {
            // System properties are shared by the whole JVM. Clearing this one in finally keeps
            // later tests online even when a wait above fails.
            System.clearProperty("backend.offline");
        }
    }

    @Test
    public void afterRecreationOrShowMapTheTabsReachTheirFragments() throws Exception {
        open();
        controller.recreate();
        // recreate() builds a new MainActivity instance, so main must be taken again from the
        // controller.
        main = controller.get();
        // The result is delivered to the recreated activity with ARG_TAB_TO_SHOW set to 4422. The
        // assertion below requires the pager to stay on item 0.
        main.onActivityResult(8888, Activity.RESULT_OK, new Intent().putExtra(DoSurveyActivity.ARG_TAB_TO_SHOW, 4422));
        assertEquals(0, ((ViewPager) main.findViewById(R.id.container)).getCurrentItem());
        // Recreation also rebuilds the surveys fragment and its view, so tab and list are looked
        // up again and the reload is awaited.
        tab = surveys().getView();
        list = tab.findViewById(R.id.list_view);
        waitFor("the surveys reloaded", () -> rows().size() == 5 && !rows().contains(""));
        main.onShowMap();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        assertEquals(View.GONE, surveys().getView().findViewById(R.id.map_container).getVisibility());
    }

    @Test
    public void pullToRefreshReloadsPageOne() throws Exception {
        open();
        // Moving the device alone does not reload the list. After settle(), the first row is still
        // the nearest survey of the old place.
        setDeviceLocation(53.4840, -2.2361);
        settle();
        assertTrue(rows().get(0).startsWith("Free coffee"));
        pullToRefresh();
        // The refresh asks again for page 1 with the new position. There the flat white survey,
        // 262 km away in the first test, comes first.
        waitFor("page 1 for the new place", () -> rows().size() == 5 && rows().get(0).startsWith("Free flat white"));
    }

    @Test
    public void searchListsMatchesAndClosingBringsAllBack() throws Exception {
        open();
        EditText box = tab.findViewById(R.id.edit_search);
        tab.findViewById(R.id.btn_search).performClick();
        assertEquals(View.VISIBLE, box.getVisibility());
        box.setText("noodle");
        // This is the keyboard's search key as the box receives it.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // BackendServer matches the lower-cased text against the venue's name and address, the
        // reward names and the survey name. "noodle" therefore leaves a single row.
        waitFor("the matches", () -> rows().equals(Arrays.asList("Free spring rolls, Covent Garden Noodle Bar, 0.5km")));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.view_filter_on).getVisibility());
        // A second click on the search button hides the box and drops the search, which brings all
        // five rows back.
        tab.findViewById(R.id.btn_search).performClick();
        assertEquals(View.GONE, box.getVisibility());
        waitFor("the full list", () -> rows().size() == 5 && !rows().contains(""));
    }

    @Test
    public void filterSortsAndNarrowsAndResetClears() throws Exception {
        open();
        View filterOn = tab.findViewById(R.id.view_filter_on);
        assertEquals(View.GONE, filterOn.getVisibility());
        Dialog dialog = openFilter();
        ListView options = dialog.findViewById(R.id.list_view);
        viewWithText(options, "Popular").performClick();
        // Choosing an option alone changes nothing. The row with the text "Filter" applies the
        // choice and closes the dialog.
        clickRow(options, "Filter");
        assertTrue(!dialog.isShowing());
        // Popular sorts by completion count, most first, and breaks ties by distance. So a row
        // that was further down the distance order can come first.
        waitFor("by popularity", () -> rows().size() == 5 && rows().get(0).startsWith("Half-price cocktail, Soho Social"));
        assertEquals(View.VISIBLE, filterOn.getVisibility());

        dialog = openFilter();
        options = dialog.findViewById(R.id.list_view);
        viewWithText(options, "Reward").performClick();
        ((SeekBar) options.findViewById(R.id.distance_seek_bar)).setProgress(1);
        clickRow(options, "Cafe");
        clickRow(options, "Filter");
        // venues() compares only the first text of each row, here the reward names.
        waitFor("cafes within 1 km by value", () -> venues().equals(Arrays.asList("Free coffee & 10% off your next visit", "Free pastry", "Free orange juice")));

        dialog = openFilter();
        // Reset clears order, distance and type together. The list returns to distance order and
        // the filter indicator hides.
        dialog.findViewById(R.id.btn_reset).performClick();
        waitFor("all by distance", () -> rows().size() == 5 && !rows().contains("") && rows().get(0).startsWith("Free coffee"));
        assertEquals(View.GONE, filterOn.getVisibility());
    }

    @Test
    public void mapShowsVenuesAndAMarkerOpensItsVenueAndATabChangeGoesBack() throws Exception {
        open();
        View search = tab.findViewById(R.id.btn_search);
        tab.findViewById(R.id.btn_map).performClick();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.map_container).getVisibility());
        assertEquals(View.GONE, search.getVisibility());
        SupportMapFragment mapFragment = (SupportMapFragment) surveys().getChildFragmentManager().findFragmentById(R.id.map);
        ViewGroup map = (ViewGroup) mapFragment.getView();
        // Each marker puts one text in the map's view tree, so five texts means five venues.
        waitFor("the venues around", () -> texts(map).size() == 5);
        assertNull(viewWithText(map, "Camden Lock Tap"));
        // the user pans north to Camden: its venue joins the markers already shown
        mapFragment.getMapAsync(m -> m.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(51.5413, -0.1460), 13)));
        waitFor("Camden", () -> viewWithText(map, "Camden Lock Tap") != null);
        settle();
        // settle() first lets any further replies land. Exactly 6 then shows that no venue got a
        // second marker.
        assertEquals("one marker a venue", 6, texts(map).size());
        viewWithText(map, "Trafalgar Corner Cafe").performClick();
        // The info window opened by the marker click is the map view's last child.
        View info = map.getChildAt(map.getChildCount() - 1);
        assertTrue(texts(info).contains("Trafalgar Corner Cafe"));
        info.performClick();
        VenueDetailActivity venue = next(main, VenueDetailActivity.class);
        assertTrue(texts(venue.getWindow().getDecorView()).contains("Trafalgar Corner Cafe"));

        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(0).select();
        // Leaving the tab and coming back must close the map and show the search button again.
        assertEquals(View.GONE, tab.findViewById(R.id.map_container).getVisibility());
        assertEquals(View.VISIBLE, search.getVisibility());
    }

    @Test
    public void starOnARowFavouritesTheVenueAndAgainUnfavourites() throws Exception {
        open();
        TabLayout tabs = main.findViewById(R.id.tabs);
        // The first row is the nearest survey, at Trafalgar Corner Cafe, so its star favourites
        // that venue.
        ImageView star = list.getChildAt(0).findViewById(R.id.button_favourite);
        star.performClick();
        waitForReply();
        // getCreatedFromResId tells which drawable resource the star now shows.
        assertEquals(R.drawable.starfilled, shadowOf(star.getDrawable()).getCreatedFromResId());
        tabs.getTabAt(2).select();
        waitFor("the Favourites tab lists it", () -> viewWithText(main.findViewById(R.id.container), "Trafalgar Corner Cafe") != null);
        tabs.getTabAt(0).select();
        // With ViewPager's default offscreen limit of one, moving two tabs away may destroy the
        // surveys tab's view. So tab and list are read again.
        tab = surveys().getView();
        list = tab.findViewById(R.id.list_view);
        waitFor("the list again", () -> rows().size() == 5 && !rows().contains(""));
        ImageView again = list.getChildAt(0).findViewById(R.id.button_favourite);
        // This star belongs to a row rebuilt from the reloaded list, so it reflects the backend's
        // favourite flag rather than the earlier click.
        assertEquals(R.drawable.starfilled, shadowOf(again.getDrawable()).getCreatedFromResId());
        again.performClick();
        waitForReply();
        assertEquals(R.drawable.staroutline, shadowOf(again.getDrawable()).getCreatedFromResId());
        tabs.getTabAt(2).select();
        waitFor("no favourites", () -> viewWithText(main.findViewById(R.id.container), "You have no favourite venues yet. Tap the star on a survey to add its venue.") != null);
    }

    private static void waitForReply() {
        // This assumes the newest dialog is the one shown while the request runs. If an older
        // dialog is the latest and already closed, the wait ends at once.
        waitFor("the backend's reply", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private void open() throws Exception {
        signUpAndLogIn();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        tab = surveys().getView();
        list = tab.findViewById(R.id.list_view);
        // It waits for more than one row because a single row can be a message such as the
        // no-results text. The "" check excludes the loading row.
        waitFor("the surveys near me", () -> rows().size() > 1 && !rows().contains(""));
    }

    private SurveysFragment surveys() {
        // The fragment is searched for on each call because recreation replaces the
        // SurveysFragment instance. The method returns null when none is attached.
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SurveysFragment) return (SurveysFragment) f;
        }
        return null;
    }

    private Dialog openFilter() {
        tab.findViewById(R.id.btn_filter).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // settle() lets the dialog's list lay out its rows, so the options can be found by text
        // afterwards.
        settle();
        return dialog;
    }

    /** What the pull gesture ends in (its spinner animation doesn't run here): the layout's refresh listener. */
    private void pullToRefresh() throws Exception {
        // This reads a private field of the support library's SwipeRefreshLayout. If that field
        // were named differently, getDeclaredField would throw NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(tab.findViewById(R.id.swipe_layout))).onRefresh();
    }

    /** The texts of each row the list shows ("" for a loading row). */
    private List<String> rows() {
        List<String> out = new ArrayList<>();
        // Passing null as the convertView builds a fresh view for every position, so rows scrolled
        // off screen are included too. For example, texts "Free pastry", "Trafalgar Corner Cafe"
        // and "39.3m" give "Free pastry, Trafalgar Corner Cafe, 39.3m".
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(String.join(", ", texts(list.getAdapter().getView(i, null, list))));
        return out;
    }

    private List<String> venues() {
        List<String> out = new ArrayList<>();
        // Only the part before the first ", " is kept. "Free pastry, Trafalgar Corner Cafe, 39.3m"
        // gives "Free pastry".
        for (String row : rows()) out.add(row.split(", ")[0]);
        return out;
    }
}
