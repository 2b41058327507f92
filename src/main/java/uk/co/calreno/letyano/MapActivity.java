/*
 * Shows venues as markers on a Google map: one venue passed in, a list passed in, or a list
 * fetched from the "surveys-map" endpoint when neither arrives. onCreate reads the intent extras,
 * and the map-loaded callback then chooses the title and starts marker placement. addMarkers loads
 * each venue's logo on its own worker thread, hands the finished marker back to the UI thread and
 * frames the camera on the venues. Location updates are ignored; the my-location layer shows the
 * user's position instead.
 */
package uk.co.calreno.letyano;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.calreno.letyano.lib.Constants;
import uk.co.calreno.letyano.lib.CreateaResponseHandler;
import uk.co.calreno.letyano.lib.RestClient;
import uk.co.calreno.letyano.models.SurveyModels.Venue;

public class MapActivity extends LocationActivity {

    public static final String ARG_LAT = "arg_lat";
    public static final String ARG_LNG = "arg_lng";
    public static final String ARG_ITEM = "arg_item";

    public static final String ARG_ITEMS = "arg_items";

    private double latitude;
    private double longitude;

    private GoogleMap map;

    private Venue item;

    private ArrayList<Venue> data;

    private ArrayList<Marker> markers;

    private boolean singleItem = false;

    /**
     * Builds the intent for one venue; the ARG_ITEM extra makes onCreate set singleItem, so the
     * title shows that venue's name and the camera zooms onto it.
     */
    public static Intent createIntent(Context c, Venue item, double latitude, double longitude) {

        Intent i = new Intent(c, MapActivity.class);
        i.putExtra(ARG_LAT, latitude);
        i.putExtra(ARG_LNG, longitude);
        i.putExtra(ARG_ITEM, item);

        return i;
    }

    /**
     * Builds the intent for a list of venues; an empty list still takes the list path and ends in
     * the "No points to map" toast rather than a server fetch.
     */
    public static Intent createIntent(Context c, ArrayList<Venue> items) {

        Intent i = new Intent(c, MapActivity.class);
        i.putExtra(ARG_ITEMS, items);

        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final TextView text_toolbar_title = findViewById(R.id.text_toolbar_title);

        map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();

        map.setMyLocationEnabled(true);

        // Starting camera at a fixed centre and zoom 5; addMarkers or centreMap replaces it once
        // venues are known.
        CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(54.597, -4.218)).zoom(5f).build();

        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        Bundle extras = getIntent().getExtras();

        // With no extras, singleItem stays false and data stays null, so the map-loaded callback
        // fetches venues from the server.
        if (extras != null) {
            // getDouble returns 0.0 for an absent key, which is what the list intent gives here.
            latitude = extras.getDouble(ARG_LAT);
            longitude = extras.getDouble(ARG_LNG);

            if (extras.containsKey(ARG_ITEM)) {
                singleItem = true;
                item = (Venue) extras.getSerializable(ARG_ITEM);
            }

            if (extras.containsKey(ARG_ITEMS)) {
                data = (ArrayList<Venue>) extras.getSerializable(ARG_ITEMS);
            }

        }

        map.getUiSettings().setMapToolbarEnabled(true);

        // Marker and camera work waits until the map has loaded, because newLatLngBounds in
        // centreMap needs the map view to have been laid out.
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {

                if (singleItem) {
                    text_toolbar_title.setText(item.getName());

                    // Wrapping the single venue in a one-item list lets addMarkers treat it like
                    // any list, which takes its zoom-15 branch.
                    data = new ArrayList<Venue>();
                    data.add(item);

                    addMarkers();
                }else {

                    text_toolbar_title.setText("Venue Map");

                    if (data == null) {
                        getItems();
                    }else {

                        // The first venue's name replaces "Venue Map" as the title; an empty list
                        // keeps "Venue Map".
                        if (data.size() > 0) {
                            text_toolbar_title.setText(data.get(0).getName());
                        }

                        addMarkers();
                    }
                }
            }
        });

    }

    @Override
    public void locationUpdate(Location newLocation) {

    }

    private void getItems() {

        RequestParams params = new RequestParams();

        // Posts empty params; if any array element fails to parse, addMarkers is skipped and data
        // keeps only the venues parsed before it.
        RestClient.post(this, "surveys-map", params, new CreateaResponseHandler(this) {

            @Override
            public void onSuccess(JSONArray jsonArray) {
                super.onSuccess(jsonArray);

                try {

                    data = new ArrayList<Venue>();

                    JSONObject obj;

                    int j = jsonArray.length();
                    for (int i = 0; i < j; i++) {

                        obj = jsonArray.getJSONObject(i);

                        data.add(new Venue(obj));
                    }

                    addMarkers();
                    centreMap();

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    public void addMarkers() {
        // Collects the Marker handles as each one is added on the UI thread.
        markers = new ArrayList<Marker>();

        if (data != null && data.size() != 0) {

            // Filled from the loader threads, so the list is synchronized.
            final List<MarkerOptions> markerOptions = Collections.synchronizedList(new ArrayList<MarkerOptions>());

            // add a marker for each venue, loading its logo off the UI thread
            for(final Venue item : data) {

                // One thread per venue, so markers appear in the order their logos finish loading,
                // not in list order.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // The logo fetch runs on this worker thread so the UI thread is not held
                        // up.
                        Bitmap bmp = Constants.getMapBitmap(item.getLargeLogoForMap());

                        final MarkerOptions option = new MarkerOptions()
                                .position(new LatLng(item.latitude, item.longitude))
                                .icon(BitmapDescriptorFactory.fromBitmap(bmp))
                                .title(item.name);

                        markerOptions.add(option);

                        // GoogleMap calls must run on the UI thread, so only the finished options
                        // are passed back there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                markers.add(map.addMarker(option));
                            }
                        });
                    }
                });

                thread.start();
            }

            // move the camera to show the venues

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs without waiting for the logo threads, since framing needs only
                    // coordinates; one venue centres on it at zoom 15, two or more are fitted
                    // within bounds.
                    if (data.size() == 1) {

                        CameraPosition cameraPosition = new CameraPosition.Builder().target(
                                new LatLng(data.get(0).latitude, data.get(0).longitude)).zoom(15).build();
                        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    } else {
                        centreMap();
                    }
                }
            });

        }else {

            // Reached when data is null or empty.
            Toast.makeText(this, "No points to map", Toast.LENGTH_SHORT).show();
        }
    }

    private void centreMap() {

        // LatLngBounds.Builder.build throws when nothing was included, so an empty list leaves the
        // camera as it was.
        if (data.size() > 0) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            for (Venue venue : data) {
                builder.include(new LatLng(venue.latitude, venue.longitude));
            }

            LatLngBounds bounds = builder.build();

            // A 50-pixel margin keeps markers at the edge of the bounds from sitting on the map
            // border.
            int padding = 50;
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

            map.moveCamera(cu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            // The toolbar's up arrow closes the map and returns to the calling screen.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }
}
