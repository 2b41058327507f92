package uk.co.calreno.letyano.models.SurveyModels;

import android.location.Location;

import java.io.Serializable;

public class MapMarker implements Serializable {
    public String logo;
    public String title;
    public Location location;

    public MapMarker(Location mapLocation, String mapLogo, String mapTitle) {
        location = mapLocation;
        logo = mapLogo;
        title = mapTitle;
    }

    public String getCenterPoint() {
        return String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude());
    }
}
