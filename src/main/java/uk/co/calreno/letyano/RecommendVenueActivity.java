/*
 * Lets the user suggest a venue to the service. Callers start it with the Intent from buildIntent,
 * whose extras onCreate copies into the name and address views and the lat and lng fields. Tapping
 * send posts the form to "suggest-venue"; on success it records an analytics hit, shows a
 * thank-you toast and closes the screen.
 */
package uk.co.calreno.letyano;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

import uk.co.calreno.letyano.lib.Constants;
import uk.co.calreno.letyano.lib.CreateaResponseHandler;
import uk.co.calreno.letyano.lib.RestClient;
import uk.co.calreno.letyano.lib.ToolbarNamedActivity;

public class RecommendVenueActivity extends ToolbarNamedActivity {

    private TextView venue_name;
    private EditText venue_address;
    private EditText text_message;
    private Button button_send;

    /**
     * These stay at 0 when the activity starts without extras, and are then sent as "0.0".
     */
    private double lat = 0;
    private double lng = 0;

    public static final String ARG_NAME = "arg_name";
    public static final String ARG_ADDRESS = "arg_address";
    public static final String ARG_LAT = "arg_lat";
    public static final String ARG_LNG = "arg_lng";

    /**
     * Puts each value under the ARG_ keys that onCreate reads back.
     */
    public static Intent buildIntent(Context c, String venueName, String venueAddress, double lat, double lng) {
        Intent i = new Intent(c, RecommendVenueActivity.class);

        i.putExtra(ARG_NAME, venueName);
        i.putExtra(ARG_ADDRESS, venueAddress);
        i.putExtra(ARG_LAT, lat);
        i.putExtra(ARG_LNG, lng);

        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_venue_recommend);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Constants.addAnalyticsHit(this, "Actions", "Button Press", "Recommend a Venue");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        venue_name = findViewById(R.id.venue_name);
        venue_address = findViewById(R.id.venue_address);
        text_message = findViewById(R.id.text_message);
        button_send = findViewById(R.id.button_send);

        // getExtras returns null when the Intent has no extras, and then the views and coordinates
        // keep their defaults.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            venue_name.setText(b.getString(ARG_NAME));
            venue_address.setText(b.getString(ARG_ADDRESS));
            lat = b.getDouble(ARG_LAT);
            lng = b.getDouble(ARG_LNG);
        }

        button_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The values are read when the button is tapped, so edits to the address and
                // message are included; the coordinates are sent as text, for example 51.5 becomes
                // "51.5".
                RequestParams params = new RequestParams();

                params.put("name", venue_name.getText().toString());
                params.put("address", venue_address.getText().toString());
                params.put("latitude", String.valueOf(lat));
                params.put("longitude", String.valueOf(lng));
                params.put("notes", text_message.getText().toString());

                RestClient.post(RecommendVenueActivity.this, "suggest-venue", params, new CreateaResponseHandler(RecommendVenueActivity.this) {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        super.onSuccess(jsonObject);

                        Constants.addAnalyticsHit(RecommendVenueActivity.this, "Account", "Venue Recommended");

                        Toast.makeText(RecommendVenueActivity.this, "Thank you for your recommendation, your recommendation will be reviewed by a member of the Letyano team.", Toast.LENGTH_LONG).show();
                        // The screen closes only after a successful response.
                        RecommendVenueActivity.this.finish();
                    }
                });

            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so no menu item reaches the superclass.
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
        return "Recommend a Venue";
    }
}
