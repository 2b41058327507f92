/*
 * Shows one reward as a list of rows built from the Reward in the launch intent, then fetches the
 * person's current view of it from the server as the device moves. onCreate wires up the list, the
 * pull-to-refresh and the bottom button, and setupView fills listModels from the current reward.
 * locationUpdate calls getReward whenever the device has moved more than 10 metres, posting the
 * reward id and coordinates to the "reward" endpoint. Each reply replaces rewardDetail and reward,
 * rebuilds the rows only after a pull-to-refresh, and styles and shows the button through
 * setupDoRewardButton. A tap on the button, when redemption is allowed, opens RewardRedeemActivity
 * with request code 8888, and a RESULT_OK from it is passed on to this screen's caller.
 */
package uk.co.calreno.letyano;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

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
import uk.co.calreno.letyano.models.ListModels.OpeningRedeemableTimesRow;
import uk.co.calreno.letyano.models.ListModels.SubTitleRow;
import uk.co.calreno.letyano.models.ListModels.SurveyListRow;
import uk.co.calreno.letyano.models.ListModels.TitleRow;
import uk.co.calreno.letyano.models.SurveyModels.MapMarker;
import uk.co.calreno.letyano.models.SurveyModels.Reward;
import uk.co.calreno.letyano.models.SurveyModels.SurveyCompleteModel;
import uk.co.calreno.letyano.models.SurveyModels.Venue;

public class RewardDetailActivity extends LocationActivity {

    /* ARGS */
    public static final String ARG_REWARD = "reward";
    ////////////////

    private Reward reward;
    /**
     * Null until the first server reply arrives; its first person_rewards entry decides the
     * button's text, colour and whether a tap does anything.
     */
    private SurveyCompleteModel rewardDetail;

    private ListView listView;
    /**
     * Rows in display order; the click listener looks rows up here by position, so it must stay
     * the same list that setupView hands to the adapter.
     */
    private ArrayList<ListModel> listModels;
    private ListAdapter adapter;


    private Button button_start_survey;
    /**
     * Location used for the last fetch, the baseline that each new fix is measured against so
     * small drifts do not trigger a request.
     */
    private Location lastLocation;

    /**
     * Set only by pull-to-refresh, so only the next successful reply rebuilds the rows; replies
     * triggered by location changes only restyle the button.
     */
    private boolean forceUpdate;
    private SwipeRefreshLayout swipe_layout;

    /**
     * Launch intent for this screen, carrying the reward as a serializable extra under ARG_REWARD,
     * which onCreate reads back.
     */
    public static Intent getIntent(Context c, Reward reward) {
        Intent i = new Intent(c, RewardDetailActivity.class);
        i.putExtra(ARG_REWARD, reward);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        swipe_layout = findViewById(R.id.swipe_layout);
        swipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clears the rows and marks the next reply as a forced rebuild; the spinner stays
                // on until onSuccess switches it off.
                swipe_layout.setRefreshing(true);

                adapter.updateData(null);

                forceUpdate = true;
                getReward();
            }
        });

        // Must be read before the title is set and before setupView runs, as both use it.
        reward = (Reward)getIntent().getSerializableExtra(ARG_REWARD);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView text_toolbar_title = findViewById(R.id.text_toolbar_title);
        text_toolbar_title.setText(reward.name);

        button_start_survey = findViewById(R.id.button_start_survey);
        // Hidden until setupDoRewardButton runs after the first server reply.
        button_start_survey.setVisibility(View.GONE);

        listView = findViewById(R.id.list_view);

        // listModels is still null here because setupView assigns it later; setupView passes the
        // filled list in through updateData.
        adapter = new ListAdapter(this, R.layout.row_item, listModels);
        listView.setAdapter(adapter);

        // On click of list
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Rows other than survey rows handle their own taps, such as the MapRow and
                // ButtonRow overrides that setupView adds.
                if(listModels.get(i) instanceof SurveyListRow) {
                    // if it is a survey row
                    SurveyListRow surveyListRow = (SurveyListRow)listModels.get(i);
                    startActivity(SurveyDetailActivity.getIntent(RewardDetailActivity.this, surveyListRow.surveyMaster));
                } else {
                    // normal list row
                    listModels.get(i).onItemClick(RewardDetailActivity.this);
                }
            }
        });

        button_start_survey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks allow_redemption again, so a tap on the button does nothing while
                // redemption is not allowed; 8888 is the request code that onActivityResult
                // matches.
                if(rewardDetail.person_rewards.get(0).allow_redemption == true) {
                    startActivityForResult(RewardRedeemActivity.getIntent(RewardDetailActivity.this, rewardDetail, false), 8888);
                }
            }
        });

        // setup the view
        setupView();
    }

    /**
     * Rebuilds the whole row list from the current reward: image, headers, expiry, an optional
     * description, terms, three rows per venue, then map and directions. It runs from onCreate and
     * after a forced refresh. For example, two venues give six venue rows and two map markers. The
     * image row reads redeemable_venues.get(0), so the reward needs at least one venue.
     */
    private void setupView() {

        listModels = new ArrayList<ListModel>();

        // set up image viewpager with reward details
        listModels.add(new ImageRow(getSupportFragmentManager(), reward.photos, reward.name, reward.redeemable_venues.get(0).name, reward.logo));

        // Add title
        listModels.add(new TitleRow("REWARD"));

        // add title
        listModels.add(new SubTitleRow(R.drawable.reward, reward.name));

        // Add expiry date
        listModels.add(new DescriptionRow(R.drawable.calendar, "Expires", reward.getExpiryDateFormatted()));

        // The description row is left out when the text is null or empty.
        if(reward.description != null && reward.description.length() > 0)
            listModels.add(new DescriptionRow(R.drawable.description, "Description", reward.description));

        // Terms always get a row, even when terms_conditions is empty.
        listModels.add(new ExpandableDescriptionRow(R.drawable.terms, "Terms", reward.terms_conditions));

        // Add title
        listModels.add(new TitleRow("REDEEMABLE AT"));

        // One marker per venue, in the same order as redeemable_venues. It is final so that the
        // directions row can read it when tapped later.
        final ArrayList<MapMarker> markers = new ArrayList<MapMarker>();

        // loop venues for details
        for(Venue venue : reward.redeemable_venues) {
            listModels.add(new DescriptionRow(R.drawable.venue, "Name", venue.name));

            listModels.add(new DescriptionRow(R.drawable.description, "Address", venue.address));

            // The callback fires on each expand or collapse of the row, but only an expansion is
            // reported.
            listModels.add(new OpeningRedeemableTimesRow(R.drawable.clock, "Opening & Redemption Times", venue.opening_times, reward.redeemable_times, new OpeningRedeemableTimesRow.OnRedeemedTimesExpanded() {
                @Override
                public void onRedemmedTimesExpanded(boolean expanded) {
                    if(expanded == true) {
                        Constants.addAnalyticsHit(RewardDetailActivity.this, "Venue", "Viewed Opening Times", String.valueOf(reward.id));
                    }
                }
            }));

            // add a map marker for the venue
            markers.add(new MapMarker(venue.getLocation(), venue.getLogoForMap(), venue.address));
        }

        // Add the map with the venue location stuff
        listModels.add(new MapRow(markers) {
            @Override
            public void onItemClick(Context c) {
                // Reports the event through Constants.addAnalyticsHit, then opens MapActivity with
                // every redeemable venue rather than only the markers.
                Constants.addAnalyticsHit(RewardDetailActivity.this, "Venue", "Viewed On Map", String.valueOf(reward.id));

                // start the activity with the venues
                startActivity(MapActivity.createIntent(RewardDetailActivity.this, reward.redeemable_venues));
            }
        });

        // Directions
        listModels.add(new ButtonRow(
                R.drawable.directions,
                "Get Directions") {
            @Override
            public void onItemClick(Context c) {

                // Dialog labels are the marker titles, which are the venue addresses, in marker
                // order.
                final String[] items = new String[markers.size()];
                int i=0;
                for(MapMarker marker : markers) {
                    items[i++] = marker.title;
                }

                // With more than one venue a chooser is shown. `which` indexes markers directly
                // because items was built in the same order.
                if(markers.size() > 1) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(RewardDetailActivity.this);
                    builder.setTitle("Please choose a venue")
                            .setItems(items, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    showDirections(markers.get(which));
                                }
                            });
                    builder.create().show();

                    return;
                }

                // With a single venue no chooser appears and directions open at once.
                showDirections(markers.get(0));
            }
        });

        adapter.updateData(listModels);
    }

    /**
     * Builds a geo: URI that queries the marker's centre point with its title as the label. The
     * title is encoded except for spaces and commas, and the intent is limited to the maps app
     * package named here.
     */
    private void showDirections(MapMarker marker) {
        Constants.addAnalyticsHit(RewardDetailActivity.this, "Venue", "Got Directions", String.valueOf(reward.id));

        Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + marker.getCenterPoint() + " ("+Uri.encode(marker.title, " ,")+")");
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        startActivity(mapIntent);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Location tracking restarts on every resume; the results arrive in locationUpdate.
        startGettingLocation();
    }

    @Override
    public void locationUpdate(Location newLocation) {
        // The first fix always fetches; after that, a fix fetches only if it is more than 10
        // metres from the last fetched one (distanceTo returns metres). For example, an 8 m drift
        // is ignored, while a 12 m move fetches and becomes the new baseline.
        if(
                lastLocation == null ||
                        lastLocation.distanceTo(newLocation) > 10) {
            lastLocation = newLocation;

            getReward();
        }
    }

    /**
     * Posts {id, lat, lng} to "reward", taking the coordinates from the inherited getLastLocation.
     * If building the body throws, nothing is sent and a running refresh spinner is not stopped.
     */
    private void getReward() {
        try {

            // add some json
            JSONObject bodyData = new JSONObject();
            bodyData.put("id", reward.id);
            bodyData.put("lat", getLastLocation().getLatitude());
            bodyData.put("lng", getLastLocation().getLongitude());

            // Post json to endpoint
            RestClient.postJSON(RewardDetailActivity.this, "reward", bodyData, new CreateaResponseHandler(RewardDetailActivity.this) {

                @Override
                public void onSuccess(JSONObject jsonObject) {
                    super.onSuccess(jsonObject);

                    // The spinner stops before parsing, so it also stops when the reply cannot be
                    // interpreted.
                    swipe_layout.setRefreshing(false);

                    // Interpret the reward response
                    try {
                        rewardDetail = new SurveyCompleteModel(jsonObject, true);

                        // The reply's first person reward replaces the intent's copy, so a later
                        // setupView shows server data.
                        reward = rewardDetail.person_rewards.get(0);

                        if(forceUpdate == true) {
                            // Reset before the rebuild so that later location-triggered replies
                            // leave the rows alone.
                            forceUpdate = false;
                            setupView();
                        }

                        Log.d("LetYaNo", "Reward location: " + reward.redeemable_venues.get(0).latitude + ", " + reward.redeemable_venues.get(0).longitude);

                        setupDoRewardButton();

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
     * The button text always comes from msg_redeemability. The survey_available colour is used
     * only when redemption is allowed, and survey_not_available is used otherwise, whether or not
     * the person is at a venue.
     */
    private void setupDoRewardButton() {

        if(rewardDetail.person_rewards.get(0).allow_redemption == true) {
            // redemption allowed here
            button_start_survey.setText(rewardDetail.person_rewards.get(0).msg_redeemability);
            button_start_survey.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            button_start_survey.setBackgroundColor(getResources().getColor(R.color.survey_available));
        }
        else {
            // A current_venue_id of 0 means the person is at no venue.
            if(rewardDetail.person_rewards.get(0).current_venue_id==0)  {
                // not at any location
                button_start_survey.setText(rewardDetail.person_rewards.get(0).msg_redeemability);
                button_start_survey.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                button_start_survey.setBackgroundColor(getResources().getColor(R.color.survey_not_available));
            } else {
                button_start_survey.setText(rewardDetail.person_rewards.get(0).msg_redeemability);
                button_start_survey.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                button_start_survey.setBackgroundColor(getResources().getColor(R.color.survey_not_available));
            }
        }

        // The button becomes visible only here, once a reply has been handled.
        button_start_survey.setVisibility(View.VISIBLE);
    }

    /* ACTION BAR */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();

                break;
        }
        // Returns true for every item, so all menu selections count as handled.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A completed redemption (RESULT_OK) is passed straight to this screen's caller, and this
        // screen closes.
        super.onActivityResult(requestCode, resultCode, data);

        // coming back from the redeem screen
        if(requestCode == 8888 && resultCode == RESULT_OK) {
            // pass the result on
            setResult(resultCode, data);

            // The detail screen closes together with the redeem screen, so the caller sees the
            // result directly.
            finish();
        }
    }
}
