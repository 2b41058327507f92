// Stand-in for Google Maps (Play services): the framework fragment that shows a GoogleMap (see
// GoogleMap for what its view is). It can be placed with a layout <fragment> tag.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map = new GoogleMap(getActivity());
        return map.view;
    }

    public GoogleMap getMap() {
        return map;
    }
}
