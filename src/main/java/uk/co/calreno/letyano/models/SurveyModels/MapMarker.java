/*
 * Holds a logo, a title and a position for one map pin, and lets the pin be saved through Java
 * serialization. getCenterPoint gives the position as a "latitude,longitude" string, for example
 * "51.5,-0.12".
 */
package uk.co.calreno.letyano.models.SurveyModels;

import android.location.Location;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class MapMarker implements Serializable {
    public String logo;
    public String title;
    // Location is not Serializable: its coordinates are written in its place.
    public transient Location location;

    public MapMarker(Location mapLocation, String mapLogo, String mapTitle) {
        location = mapLocation;
        logo = mapLogo;
        title = mapTitle;
    }

    public String getCenterPoint() {
        return String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude());
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // Latitude is written first, then longitude, after the default fields; readObject must
        // read them back in this same order.
        out.writeDouble(location.getLatitude());
        out.writeDouble(location.getLongitude());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Only the coordinates were written, so the rebuilt Location carries nothing but latitude
        // and longitude.
        location = new Location("");
        location.setLatitude(in.readDouble());
        location.setLongitude(in.readDouble());
    }
}
