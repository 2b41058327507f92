/*
 * Read-only detail screen for a reward that has already been redeemed or has expired, chosen by
 * the type extra. onCreate reads the Reward and its type and turns the bottom button into a green
 * status label. It then builds a fixed list of rows once; there is no server request or location
 * tracking.
 */
package uk.co.calreno.letyano;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.calreno.letyano.lib.ListAdapter;
import uk.co.calreno.letyano.models.ListModels.DescriptionRow;
import uk.co.calreno.letyano.models.ListModels.ImageRow;
import uk.co.calreno.letyano.models.ListModels.ListModel;
import uk.co.calreno.letyano.models.ListModels.SubTitleRow;
import uk.co.calreno.letyano.models.ListModels.SurveyListRow;
import uk.co.calreno.letyano.models.ListModels.TitleRow;
import uk.co.calreno.letyano.models.SurveyModels.Reward;

public class RewardRedeemedActivity extends AppCompatActivity {

    /* ARGS */
    public static final String ARG_REWARD = "reward";
    /**
     * Carries a view id, R.id.option_redeemed or R.id.option_expired, which onCreate compares
     * directly.
     */
    public static final String ARG_TYPE = "reward_type";
    ////////////////

    private Reward reward;
    private Reward rewardDetail;

    private ListView listView;
    private ArrayList<ListModel> listModels;
    private ListAdapter adapter;

    /**
     * The type extra is stored here and decides both the button label and which branch builds the
     * rows.
     */
    private int rewardType; /* Redeemed or Expired */

    private Button button_start_survey;
    private Location lastLocation;

    /**
     * The type must be one of the two option ids compared in onCreate; the reward travels as a
     * serializable extra.
     */
    public static Intent getIntent(Context c, Reward reward, int type) {
        Intent i = new Intent(c, RewardRedeemedActivity.class);
        i.putExtra(ARG_REWARD, reward);
        i.putExtra(ARG_TYPE, type);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        reward = (Reward)getIntent().getSerializableExtra(ARG_REWARD);
        // When no type is passed, the screen treats the reward as redeemed.
        rewardType = getIntent().getIntExtra(ARG_TYPE, R.id.option_redeemed);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView text_toolbar_title = findViewById(R.id.text_toolbar_title);
        text_toolbar_title.setText(reward.name);


        button_start_survey = findViewById(R.id.button_start_survey);

        // show whether the reward expired or was redeemed
        button_start_survey.setText(
                rewardType==R.id.option_expired ? "Expired" : "Redeemed"
        );

        // The button only shows the status here; no click listener is set on it.
        button_start_survey.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        button_start_survey.setBackgroundColor(getResources().getColor(R.color.green));

        listModels = new ArrayList<ListModel>();

        // set up image viewpager with reward details
        String venueName = reward.redeemed_at_venue.getName();

        // Both branches below also read redeemed_at_venue, so the Reward must carry it even when
        // it has expired.
        listModels.add(new ImageRow(getSupportFragmentManager(), reward.photos, reward.name, venueName, reward.logo));

        // Add title
        listModels.add(new TitleRow("REWARD"));

        // add title
        listModels.add(new SubTitleRow(R.drawable.reward, reward.name));

        // Any type other than option_redeemed, including an unknown id, takes the expired branch;
        // it shows the expiry date under "CREDITED AT", and the button reads "Redeemed" unless the
        // id is option_expired.
        if(rewardType == R.id.option_redeemed) {
            // Add redeemed date
            listModels.add(new DescriptionRow(R.drawable.calendar, "Date Redeemed", reward.getRedeemedDateFormatted()));

            // Add redeem venue details
            listModels.add(new TitleRow("REDEEMED AT"));
            listModels.add(new DescriptionRow(R.drawable.venue, "Name", reward.redeemed_at_venue.name));
            listModels.add(new DescriptionRow(R.drawable.pin, "Address", reward.redeemed_at_venue.address));
        } else {
            // Add expiry date
            listModels.add(new DescriptionRow(R.drawable.calendar, "Date Expired", reward.getExpiryDateFormatted()));

            // Add redeem venue details
            listModels.add(new TitleRow("CREDITED AT"));
            listModels.add(new DescriptionRow(R.drawable.venue, "Name", reward.redeemed_at_venue.name));
            listModels.add(new DescriptionRow(R.drawable.pin, "Address", reward.redeemed_at_venue.address));
        }

        listView = findViewById(R.id.list_view);

        // The list is complete before the adapter is built, so it is never updated afterwards.
        adapter = new ListAdapter(this, R.layout.row_item, listModels);
        listView.setAdapter(adapter);

        // On click of list
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Survey rows open the survey detail screen, and other rows handle their own taps.
                if(listModels.get(i) instanceof SurveyListRow) {
                    // if it is a survey row
                    SurveyListRow surveyListRow = (SurveyListRow)listModels.get(i);
                    startActivity(SurveyDetailActivity.getIntent(RewardRedeemedActivity.this, surveyListRow.surveyMaster));
                } else {
                    // normal list row
                    listModels.get(i).onItemClick(RewardRedeemedActivity.this);
                }
            }
        });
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
}
