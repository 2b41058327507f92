// Stand-in for Google Maps (Play services): receives the map once its view exists.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
