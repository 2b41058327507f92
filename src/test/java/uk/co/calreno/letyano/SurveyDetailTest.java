/*
 * Signs up, opens the tabs, and taps rows of the surveys list to open detail screens, then checks
 * what each screen shows. It checks that the start button leads to the survey only at the venue,
 * that the favourite row follows the backend's state across screens, and where directions and the
 * map lead. open() must run first because it sets the main and list fields that detail() taps.
 */
package uk.co.calreno.letyano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SurveyDetailTest extends AppTestBase {

    private MainActivity main;
    private ListView list;

    @Test
    public void detailShowsTheSurveyAndStartsItOnlyAtTheVenue() throws Exception {
        open();
        SurveyDetailActivity detail = detail(0);
        List<String> rows = rows(detail);
        // These texts come from row 0's survey and venue and can sit in any row, so they are
        // checked by membership, not by position.
        for (String s : new String[] {"REWARDS", "Free coffee", "Any regular coffee on the house.", "10% off your next visit", "Terms",
                "Trafalgar Corner Cafe", "2 Duncannon Street, London WC2N 4JF", "Opening Times", "Get Directions"}) {
            assertTrue(s + " in " + rows, rows.contains(s));
        }
        ListView detailList = detail.findViewById(R.id.list_view);
        // The first row of the detail list holds the photo pager, and this venue has two photos.
        assertEquals(2, ((ViewPager) detailList.getChildAt(0).findViewById(R.id.photo_pager)).getAdapter().getCount());
        Button start = detail.findViewById(R.id.button_start_survey);
        waitFor("the start button", () -> start.getVisibility() == View.VISIBLE);
        assertEquals("Start survey", start.getText().toString());
        assertEquals(0xFF2E7D32, ((ColorDrawable) start.getBackground()).getColor());
        start.performClick();
        assertEquals(DoSurveyActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        // Row 3's venue is more than 100 m from the device, so the button shows the distance
        // message in the other colour and a tap starts nothing.
        SurveyDetailActivity far = detail(3);
        Button farStart = far.findViewById(R.id.button_start_survey);
        waitFor("the start button", () -> farStart.getVisibility() == View.VISIBLE);
        assertEquals("Get within 100m of Covent Garden Noodle Bar to take this survey", farStart.getText().toString());
        assertEquals(0xFFC62828, ((ColorDrawable) farStart.getBackground()).getColor());
        farStart.performClick();
        assertNull(shadowOf(far).getNextStartedActivity());
    }

    @Test
    public void favouriteRowFollowsTheBackendsState() throws Exception {
        open();
        SurveyDetailActivity detail = detail(0);
        // The visible start button marks that the screen has refetched its data, so the favourite
        // row is final before it is tapped.
        waitFor("the refetch", () -> detail.findViewById(R.id.button_start_survey).getVisibility() == View.VISIBLE);
        clickRow(detail.findViewById(R.id.list_view), "Favourite this Venue");
        // The row's text changes as soon as it is tapped, before the backend replies; its
        // capitalisation differs between the two states.
        assertTrue(rows(detail).contains("Unfavourite this venue"));
        // The progress dialog closing marks the backend's reply, which must land before the screen
        // finishes.
        waitFor("the backend's reply", () -> !ShadowDialog.getLatestDialog().isShowing());
        detail.finish();
        // the list's row for the venue's other survey still says "not a favourite"; the backend says it is
        SurveyDetailActivity other = detail(1);
        waitFor("the backend's state", () -> rows(other).contains("Unfavourite this venue"));
        clickRow(other.findViewById(R.id.list_view), "Unfavourite this venue");
        assertTrue(rows(other).contains("Favourite this Venue"));
        waitFor("the backend's reply", () -> !ShadowDialog.getLatestDialog().isShowing());
        SurveyDetailActivity again = detail(0);
        waitFor("the refetch", () -> again.findViewById(R.id.button_start_survey).getVisibility() == View.VISIBLE);
        // Rows 0 and 1 share one venue, so unfavouriting it from row 1 must show up on row 0's
        // screen too.
        assertTrue(rows(again).contains("Favourite this Venue"));
    }

    @Test
    public void mapRowShowsTheVenueAndDirectionsGoToTheMapsApp() throws Exception {
        open();
        SurveyDetailActivity detail = detail(0);
        clickRow(detail.findViewById(R.id.list_view), "Get Directions");
        Intent geo = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        // The geo URI centres nowhere (0,0) and queries the venue's coordinates with its name in
        // parentheses.
        assertEquals("geo:0,0?q=51.5077,-0.1275 (Trafalgar Corner Cafe)", geo.getData().toString());
        assertEquals("com.google.android.apps.maps", geo.getPackage());
        ListView detailList = detail.findViewById(R.id.list_view);
        // Each row's view is built fresh to find the map image, and every row that has one is
        // clicked; the next started activity must then be the map.
        for (int i = 0; i < detailList.getAdapter().getCount(); i++) {
            if (detailList.getAdapter().getView(i, null, detailList).findViewById(R.id.image_map) != null) {
                detailList.performItemClick(null, i, i);
            }
        }
        MapActivity map = next(detail, MapActivity.class);
        View root = map.getWindow().getDecorView();
        // The map's only texts must be the venue name, twice.
        waitFor("the venue's marker", () -> texts(root).equals(List.of("Trafalgar Corner Cafe", "Trafalgar Corner Cafe")));
    }

    private void open() throws Exception {
        signUpAndLogIn();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = main.findViewById(R.id.list_view);
        // The list must hold more than one survey, since the tests use rows 0, 1 and 3.
        waitFor("the surveys near me", () -> list.getAdapter().getCount() > 1);
    }

    private SurveyDetailActivity detail(int row) {
        // The row's own view is passed in so that the click handler gets a real row.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        SurveyDetailActivity detail = next(main, SurveyDetailActivity.class);
        setDeviceLocation(LAT, LNG); // the device's next fix, which the screen waits for
        return detail;
    }

    private static List<String> rows(SurveyDetailActivity detail) {
        ListView l = detail.findViewById(R.id.list_view);
        List<String> out = new ArrayList<>();
        // Building every row with getView also reaches rows that are off screen, which a walk over
        // the ListView's children would miss.
        for (int i = 0; i < l.getAdapter().getCount(); i++) out.addAll(texts(l.getAdapter().getView(i, null, l)));
        return out;
    }
}
