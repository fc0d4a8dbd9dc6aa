/*
 * Stand-in for Google Maps' com.google.android.gms.maps.MapFragment (a platform
 * android.app.Fragment). Its view is a plain grey FrameLayout in place of the rendered map;
 * getMap() gives the fragment's one GoogleMap, which takes its size from that view.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {

    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(GoogleMap.PLACEHOLDER_COLOR);
        getMap().attachTo(view);
        return view;
    }

    public GoogleMap getMap() {
        if (mMap == null) {
            mMap = new GoogleMap();
        }
        return mMap;
    }
}
