/*
 * Describes a list row that shows a static map image with one or more markers. buildView assembles
 * the request URL from the markers and loads the image through the shared ImageLoader.
 */
package uk.co.calreno.letyano.models.ListModels;

import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import uk.co.calreno.letyano.R;
import uk.co.calreno.letyano.models.SurveyModels.MapMarker;

public class MapRow extends ListModel {

    public ArrayList<MapMarker> markers;

    /**
     * Wraps a single point and logo into a one-element marker list, passing an empty string as the
     * third value.
     */
    public MapRow(Location centerPointIn, String logoIn) {
        markers = new ArrayList<MapMarker>();
        markers.add(new MapMarker(centerPointIn, logoIn, ""));
        viewId = R.layout.row_map;
    }

    public MapRow(ArrayList<MapMarker> markersIn) {
        markers = markersIn;
        viewId = R.layout.row_map;
    }

    public void buildView(Context c, View convertView) {

        ImageView image_map = convertView.findViewById(R.id.image_map);

        String pipe = "%7C";

        String url = "https://maps.googleapis.com/maps/api/staticmap?&size=800x300&key=YOUR_API_KEY";

        // Each marker adds one markers parameter made of the icon, a URL-encoded pipe (%7C) and
        // the marker's location. Two markers therefore give two markers parameters.
        for (MapMarker marker : markers) {
            url += "&markers=icon:" + marker.logo + pipe + marker.getCenterPoint();
        }

        // keep the API key out of the log
        Log.d("LetYaNo", "Map URL: " + url.replaceFirst("key=[^&]*", "key=***"));

        ImageLoader.getInstance().displayImage(url, image_map);

    }
}
