// Stand-in for Google Maps (Play services): makes camera moves. A zoom of z shows 180/2^z degrees
// of latitude and 360/2^z of longitude (see Projection); the padding of a bounds move is ignored.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdateFactory {

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(new CameraPosition.Builder().target(latLng).zoom(zoom).build());
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        LatLng sw = bounds.southwest, ne = bounds.northeast;
        LatLng centre = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
        double scale = Math.min(180 / (ne.latitude - sw.latitude), 360 / (ne.longitude - sw.longitude));
        return newLatLngZoom(centre, (float) (Math.log(scale) / Math.log(2)));
    }
}
