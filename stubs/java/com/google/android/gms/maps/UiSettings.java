// Stand-in for Google Maps (Play services): keeps the map's UI settings.
package com.google.android.gms.maps;

public class UiSettings {

    private boolean mapToolbarEnabled;

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
