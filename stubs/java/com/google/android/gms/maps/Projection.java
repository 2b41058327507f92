// Stand-in for Google Maps (Play services): the region in view around the camera's target, 180/2^zoom
// degrees of latitude by 360/2^zoom of longitude.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public class Projection {

    private final CameraPosition camera;

    Projection(CameraPosition camera) {
        this.camera = camera;
    }

    public VisibleRegion getVisibleRegion() {
        double lat = 90 / Math.pow(2, camera.zoom), lng = 2 * lat;
        LatLng target = camera.target;
        return new VisibleRegion(new LatLngBounds(new LatLng(target.latitude - lat, target.longitude - lng),
                new LatLng(target.latitude + lat, target.longitude + lng)));
    }
}
