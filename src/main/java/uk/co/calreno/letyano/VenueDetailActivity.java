/*
 * Shows one venue with a row for each survey it offers, followed by address, description, opening
 * times, map and directions rows. The rows are built once in onCreate from the Venue passed in the
 * intent, and nothing is fetched from a server: the swipe layout is disabled and the start button
 * hidden. Tapping a survey row opens SurveyDetailActivity for that survey; every other row handles
 * its own click. The toolbar title comes from the venue name through getToolbarTitle.
 */
package uk.co.calreno.letyano;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import uk.co.calreno.letyano.lib.Constants;
import uk.co.calreno.letyano.lib.ListAdapter;
import uk.co.calreno.letyano.lib.ToolbarNamedActivity;
import uk.co.calreno.letyano.models.ListModels.ButtonRow;
import uk.co.calreno.letyano.models.ListModels.DescriptionRow;
import uk.co.calreno.letyano.models.ListModels.ImageRow;
import uk.co.calreno.letyano.models.ListModels.ListModel;
import uk.co.calreno.letyano.models.ListModels.MapRow;
import uk.co.calreno.letyano.models.ListModels.OpeningTimesRow;
import uk.co.calreno.letyano.models.ListModels.SurveyListRow;
import uk.co.calreno.letyano.models.ListModels.TitleRow;
import uk.co.calreno.letyano.models.SurveyModels.SurveyMaster;
import uk.co.calreno.letyano.models.SurveyModels.Venue;

public class VenueDetailActivity extends ToolbarNamedActivity {


    /**
     * The extra under this key holds the Venue.
     */
    public static final String ARG_VENUE = "survey";

    private ListView listView;
    private ListAdapter adapter;
    private ArrayList<ListModel> listModels;
    private SwipeRefreshLayout swipe_layout;
    private Venue venue;
    private Button button_start_survey;
    private ButtonRow favouriteRow;

    /**
     * The venue travels as a Serializable extra under ARG_VENUE, and onCreate casts it back.
     */
    public static Intent getIntent(Context c, Venue venue) {

        Intent i = new Intent(c, VenueDetailActivity.class);
        i.putExtra(ARG_VENUE, venue);

        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the survey detail layout, so the swipe layout and start button exist here but are
        // switched off below.
        setContentView(R.layout.activity_survey_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        swipe_layout = findViewById(R.id.swipe_layout);
        // Disabled because this screen never reloads its data.
        swipe_layout.setEnabled(false);

        // The intent must carry a Venue under ARG_VENUE, as built by getIntent.
        venue = (Venue) getIntent().getSerializableExtra(ARG_VENUE);
        Constants.addAnalyticsHit(this, "Venue", "Viewed", String.valueOf(venue.id));

        button_start_survey = findViewById(R.id.button_start_survey);
        button_start_survey.setVisibility(View.GONE);

        listModels = new ArrayList<>();

        // The title is passed as null, unlike the survey screen, which passes the reward title.
        listModels.add(new ImageRow(getSupportFragmentManager(), venue.photos, null, venue.venue_name, venue.venue_logo));


        listModels.add(new TitleRow("SURVEYS"));
        // Adds one row per survey in venue.app_surveys; an empty list leaves the SURVEYS heading
        // with no rows beneath it.
        for (SurveyMaster survey : venue.app_surveys) {
            listModels.add(new SurveyListRow(R.drawable.description, survey));
        }

        listModels.add(new TitleRow("VENUE"));

        listModels.add(new DescriptionRow(R.drawable.address, "Address", venue.address));
        listModels.add(new DescriptionRow(R.drawable.description, "Description", venue.description, true, new DescriptionRow.OnDescriptionExpandedListener() {
            @Override
            public void onDescriptionExpanded(boolean expanded) {
                if (expanded)
                    Constants.addAnalyticsHit(VenueDetailActivity.this, "Venue", "Read Description", String.valueOf(venue.id));
            }
        }));
        listModels.add(new OpeningTimesRow(R.drawable.clock, "Opening Times", venue.opening_times, new OpeningTimesRow.OnExpandOpeningTimes() {
            @Override
            public void onExpandOpeningTimes(boolean expanded) {
                if (expanded)
                    Constants.addAnalyticsHit(VenueDetailActivity.this, "Venue", "Viewed Opening Times", String.valueOf(venue.id));
            }
        }));

        listModels.add(new MapRow(venue.getLocation(), venue.getLogoForMap()) {
            @Override
            public void onItemClick(Context c) {
                Constants.addAnalyticsHit(VenueDetailActivity.this, "Venue", "Viewed On Map", String.valueOf(venue.id));
                // Passes the venue's own coordinates as the position, where the survey screen
                // passes the user's last location.
                startActivity(MapActivity.createIntent(VenueDetailActivity.this, venue, venue.latitude, venue.longitude));
            }
        });

        listModels.add(new ButtonRow(R.drawable.directions, "Get Directions") {
            @Override
            public void onItemClick(Context c) {
                Constants.addAnalyticsHit(VenueDetailActivity.this, "Venue", "Got Directions", String.valueOf(venue.id));
                // Create a Uri from an intent string. Use the result to create an Intent.
                Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + venue.latitude + "," + venue.longitude + " (" + Uri.encode(venue.venue_name, " ,") + ")");

                // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Make the Intent explicit by setting the Google Maps package
                mapIntent.setPackage("com.google.android.apps.maps");

                // Builds the same geo URI as the survey screen, but labels it with venue_name.
                startActivity(mapIntent);
            }
        });

        listView = findViewById(R.id.list_view);
        adapter = new ListAdapter(this, R.layout.row_item, listModels);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Survey rows are handled here instead of by the row itself: the analytics hit
                // uses the nested survey id, and the row's SurveyMaster is passed to
                // SurveyDetailActivity.
                if (listModels.get(i) instanceof SurveyListRow) {
                    SurveyListRow surveyListRow = (SurveyListRow) listModels.get(i);

                    Constants.addAnalyticsHit(VenueDetailActivity.this, "Survey", "Viewed", String.valueOf(surveyListRow.surveyMaster.survey.id));
                    startActivity(SurveyDetailActivity.getIntent(VenueDetailActivity.this, surveyListRow.surveyMaster));
                } else {
                    listModels.get(i).onItemClick(VenueDetailActivity.this);
                }
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the activity; true is returned for every item.
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            default:
                break;
        }
        return true;
    }

    @Override
    public String getToolbarTitle() {
        // venue is null until onCreate reads the extra, so this returns a name only after that
        // point.
        return venue.venue_name;
    }
}
