/*
 * Shows one survey's rewards, terms, a favourite toggle and venue details as a list of row models,
 * and reloads the survey from the server as the user's location changes or on pull to refresh.
 * onCreate reads the SurveyMaster from the intent, wires the toolbar, swipe layout, start button
 * and list, then updateView builds the rows from the current survey. onResume starts location
 * updates, and locationUpdate calls getSurvey, which posts the survey id and coordinates, replaces
 * the survey field with the response, relabels the favourite row and shows the start button. The
 * start button launches DoSurveyActivity for a result, and a RESULT_OK result is handed back to
 * this activity's caller before it finishes.
 */
package uk.co.calreno.letyano;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.calreno.letyano.lib.Constants;
import uk.co.calreno.letyano.lib.CreateaResponseHandler;
import uk.co.calreno.letyano.lib.ListAdapter;
import uk.co.calreno.letyano.lib.RestClient;
import uk.co.calreno.letyano.models.ListModels.ButtonRow;
import uk.co.calreno.letyano.models.ListModels.DescriptionRow;
import uk.co.calreno.letyano.models.ListModels.ExpandableDescriptionRow;
import uk.co.calreno.letyano.models.ListModels.ImageRow;
import uk.co.calreno.letyano.models.ListModels.ListModel;
import uk.co.calreno.letyano.models.ListModels.MapRow;
import uk.co.calreno.letyano.models.ListModels.OpeningTimesRow;
import uk.co.calreno.letyano.models.ListModels.SubTitleRow;
import uk.co.calreno.letyano.models.ListModels.TitleRow;
import uk.co.calreno.letyano.models.SurveyModels.AppSurveyReward;
import uk.co.calreno.letyano.models.SurveyModels.Reward;
import uk.co.calreno.letyano.models.SurveyModels.SurveyMaster;

public class SurveyDetailActivity extends LocationActivity {

    /**
     * Key under which getIntent stores the SurveyMaster and onCreate reads it back;
     * onSaveInstanceState also writes the current survey under it.
     */
    public static final String ARG_SURVEY = "survey";

    private ListView listView;
    private ListAdapter adapter;
    private ArrayList<ListModel> listModels;
    private SwipeRefreshLayout swipe_layout;
    private SurveyMaster survey;
    private Button button_start_survey;
    /**
     * Position at the last accepted update; it is null until the first fix, so the first fix
     * always triggers getSurvey.
     */
    private Location lastLocation;
    /**
     * Kept as a field so updateFavouriteRow can relabel this row in place without rebuilding the
     * list.
     */
    private ButtonRow favouriteRow;
    /**
     * Set by pull to refresh so the next successful getSurvey rebuilds every row through
     * updateView; it is cleared once that rebuild runs.
     */
    private boolean forceUpdate;

    /**
     * The survey travels as a Serializable extra, so SurveyMaster must be serializable, and
     * onCreate casts it back from the same key.
     */
    public static Intent getIntent(Context c, SurveyMaster survey) {

        Intent i = new Intent(c, SurveyDetailActivity.class);
        i.putExtra(ARG_SURVEY, survey);

        return i;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The cast assumes the intent came from getIntent; survey is used straight away for
        // analytics and the title.
        survey = (SurveyMaster) getIntent().getSerializableExtra(ARG_SURVEY);
        Constants.addAnalyticsHit(this, "Survey", "Viewed", String.valueOf(survey.id));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView text_toolbar_title = findViewById(R.id.text_toolbar_title);
        text_toolbar_title.setText(survey.getRewardTitle());

        swipe_layout = findViewById(R.id.swipe_layout);
        swipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh empties the adapter, marks forceUpdate and refetches; the spinner is
                // stopped only in getSurvey's success handler.
                swipe_layout.setRefreshing(true);
                adapter.updateData(null);
                forceUpdate = true;
                getSurvey();
            }
        });

        button_start_survey = findViewById(R.id.button_start_survey);
        // Stays hidden until the first successful getSurvey calls setupDoSurveyButton, so its text
        // and colour always come from server data.
        button_start_survey.setVisibility(View.GONE);
        button_start_survey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When allow_survey is false the button is still visible with the server message,
                // but a click does nothing.
                if (survey.allow_survey) {
                    Constants.addAnalyticsHit(SurveyDetailActivity.this, "Survey", "Viewed", String.valueOf(survey.id));
                    // The request code must match the check in onActivityResult.
                    startActivityForResult(DoSurveyActivity.createIntent(SurveyDetailActivity.this, survey), DoSurveyActivity.ARG_RESULT);
                }
            }
        });

        listView = findViewById(R.id.list_view);
        adapter = new ListAdapter(this, R.layout.row_item, listModels);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The click position indexes listModels directly, so the adapter must be showing
                // this same list with no extra header rows.
                listModels.get(position).onItemClick(SurveyDetailActivity.this);
            }
        });

        updateView();
    }

    /**
     * Rebuilds every row from the current survey and hands the new list to the adapter, in a fixed
     * order: image, reward heading, one subtitle per reward with an optional description, optional
     * terms, the favourite section, then venue name, address, description, opening times, map and
     * directions.
     */
    private void updateView() {
        listModels = new ArrayList<>();

        favouriteRow = new ButtonRow(R.drawable.favourite, "Favourite this Venue") {
            @Override
            public void onItemClick(Context c) {
                // Reads the survey field at click time, so after getSurvey swaps in a new object
                // the toggle acts on the latest one.
                favouriteVenue(survey);
            }
        };

        // Runs before the row is added, so its title already matches survey.favourite_venue.
        updateFavouriteRow();

        listModels.add(new ImageRow(getSupportFragmentManager(), survey.photos, survey.getRewardTitle(), survey.venue_name, survey.venue_logo));

        // For example, a survey with several rewards gets the heading "REWARDS", and a single
        // reward gets "REWARD".
        listModels.add(new TitleRow("REWARD" + (survey.hasMultipleRewards() ? "S" : "")));

        for (AppSurveyReward appSurveyReward : survey.app_survey_rewards) {

            Reward reward = appSurveyReward.reward;

            listModels.add(new SubTitleRow(R.drawable.reward, reward.name));

            // A description row is added only when the reward has a non-null, non-empty
            // description.
            if (reward.description != null && reward.description.length() > 0) {
                listModels.add(new DescriptionRow(R.drawable.description, "Description", reward.description));
            }
        }

        if (survey.terms_conditions != null && survey.terms_conditions.length() > 0)
            listModels.add(new ExpandableDescriptionRow(R.drawable.terms, "Terms", survey.terms_conditions));

        listModels.add(new TitleRow("FAVOURITE"));
        listModels.add(favouriteRow);

        listModels.add(new TitleRow("VENUE"));
        listModels.add(new DescriptionRow(R.drawable.venue, "Venue", survey.venue_name));
        listModels.add(new DescriptionRow(R.drawable.pin, "Address", survey.venue.address));
        listModels.add(new DescriptionRow(R.drawable.description, "Description", survey.venue.description, true, new DescriptionRow.OnDescriptionExpandedListener() {
            @Override
            public void onDescriptionExpanded(boolean expanded) {
                if (expanded)
                    Constants.addAnalyticsHit(SurveyDetailActivity.this, "Venue", "Read Description", String.valueOf(survey.id));
            }
        }));

        listModels.add(new OpeningTimesRow(R.drawable.clock, "Opening Times", survey.venue.opening_times, new OpeningTimesRow.OnExpandOpeningTimes() {
            @Override
            public void onExpandOpeningTimes(boolean expanded) {
                if (expanded)
                    Constants.addAnalyticsHit(SurveyDetailActivity.this, "Venue", "Viewed Opening Times", String.valueOf(survey.id));
            }
        }));

        listModels.add(new MapRow(survey.venue.getLocation(), survey.getLogoForMap()) {
            @Override
            public void onItemClick(Context c) {
                Constants.addAnalyticsHit(SurveyDetailActivity.this, "Venue", "Viewed On Map", String.valueOf(survey.id));

                // When the venue has no small logo, the survey's map logos are copied onto the
                // venue so MapActivity has a marker image; this changes the venue object held by
                // survey.
                if (survey.venue.logo_50 == null || survey.venue.logo_50.length() == 0) {
                    survey.venue.logo_50 = survey.getLogoForMap();
                    survey.venue.logo_100 = survey.getLargeLogoForMap();
                }

                // The map is opened with the user's last known position from LocationActivity, not
                // the venue's.
                startActivity(MapActivity.createIntent(SurveyDetailActivity.this, survey.venue, getLastLocation().getLatitude(), getLastLocation().getLongitude()));
            }
        });


        listModels.add(new ButtonRow(R.drawable.directions, "Get Directions") {
            @Override
            public void onItemClick(Context c) {
                Constants.addAnalyticsHit(SurveyDetailActivity.this, "Venue", "Got Directions", String.valueOf(survey.id));
                // Create a Uri from an intent string. Use the result to create an Intent.
                Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + survey.venue.latitude + "," + survey.venue.longitude + " (" + Uri.encode(survey.venue.name, " ,") + ")");

                // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Make the Intent explicit by setting the Google Maps package
                mapIntent.setPackage("com.google.android.apps.maps");

                // The query is the venue latitude and longitude followed by the name in
                // parentheses as a label, with spaces and commas in the name left unescaped; for
                // example 51.5, -0.1 and "Cafe" give geo:0,0?q=51.5,-0.1 (Cafe).
                startActivity(mapIntent);
            }
        });

        // From here on, the listModels field refers to this new list, which the click listener
        // indexes.
        adapter.updateData(listModels);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Location fixes arrive in locationUpdate, which is what drives getSurvey.
        startGettingLocation();
    }

    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        // Saves the current survey, including any server refresh and favourite toggle.
        b.putSerializable(ARG_SURVEY, survey);
    }

    /**
     * The reference point moves only when a requery happens, so small moves add up. For example,
     * after a 6 m move and then another 6 m in the same direction, the second fix is 12 m from
     * lastLocation and triggers a requery.
     */
    @Override
    public void locationUpdate(Location newLocation) {

        // Requery if moved by more than 10m
        if (lastLocation == null || lastLocation.distanceTo(newLocation) > 10) {

            lastLocation = newLocation;
            getSurvey();
        }
    }

    /**
     * Flips the flag and relabels the row before the request is sent, then picks the endpoint from
     * the new value; for example false becomes true, and a PUT goes to favourite-venue/ followed
     * by venue_id. The analytics hit is sent only on success.
     */
    private void favouriteVenue(final SurveyMaster survey) {

        survey.favourite_venue = !survey.favourite_venue;

        updateFavouriteRow();
        adapter.notifyDataSetChanged();

        CreateaResponseHandler handler = new CreateaResponseHandler(this) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                super.onSuccess(jsonObject);

                Constants.addAnalyticsHit(SurveyDetailActivity.this, "Venue", (survey.favourite_venue ? "Favourite" : "Unfavourite"), String.valueOf(survey.venue_id));
            }
        };

        // Sent empty; the action and venue are carried by the path.
        RequestParams params = new RequestParams();

        RestClient.put(this, (survey.favourite_venue ? "favourite-venue/" : "unfavourite-venue/") + survey.venue_id, params, handler);


    }

    private void updateFavouriteRow() {
                // Only the title depends on favourite_venue; the image is set to the same drawable
                // in both states.
                favouriteRow.imageId = R.drawable.favourite;
                favouriteRow.title = survey.favourite_venue ? "Unfavourite this venue" : "Favourite this Venue";
    }

    /**
     * Posts id, lat and lng to the survey endpoint. On success it swaps in the parsed survey,
     * relabels the favourite row, rebuilds all rows if forceUpdate is set, and shows the start
     * button. Parse errors are printed, and the previous survey is kept.
     */
    private void getSurvey() {

        try {
            JSONObject bodyData = new JSONObject();

            bodyData.put("id", survey.id);
            bodyData.put("lat", getLastLocation().getLatitude());
            bodyData.put("lng", getLastLocation().getLongitude());

            RestClient.postJSON(SurveyDetailActivity.this, "survey", bodyData, new CreateaResponseHandler(SurveyDetailActivity.this) {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    super.onSuccess(jsonObject);

                    swipe_layout.setRefreshing(false);

                    try {
                        // Rows built earlier read the survey field when clicked, so they act on
                        // this new object; the favourite row's label is refreshed to match it.
                        survey = new SurveyMaster(jsonObject);
                        updateFavouriteRow();
                        // The row object was changed in place, so the adapter only needs to be
                        // told to redraw.
                        adapter.notifyDataSetChanged();

                        // Only a pull to refresh rebuilds; a location-triggered load leaves the
                        // other rows showing text built from the earlier survey.
                        if (forceUpdate) {
                            forceUpdate = false;
                            updateView();
                        }

                        setupDoSurveyButton();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both states show the server's message and clear any drawables; only the background colour
     * differs, the available colour versus the not-available colour.
     */
    private void setupDoSurveyButton() {

        if (survey.allow_survey) {
            button_start_survey.setText(survey.message);
            button_start_survey.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            button_start_survey.setBackgroundColor(getResources().getColor(R.color.survey_available));
        } else {
            button_start_survey.setText(survey.message);
            button_start_survey.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            button_start_survey.setBackgroundColor(getResources().getColor(R.color.survey_not_available));
        }

        button_start_survey.setVisibility(View.VISIBLE);
    }





    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes the survey result on to this activity's caller and closes, so a completed survey
        // also returns past this screen.
        if (requestCode == DoSurveyActivity.ARG_RESULT && resultCode == RESULT_OK) {

            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the activity; true is returned for every item, including unhandled
        // ones.
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            default:
                break;
        }
        return true;
    }

}
