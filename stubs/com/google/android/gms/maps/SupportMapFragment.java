/*
 * Stand-in for Google Maps' com.google.android.gms.maps.SupportMapFragment (a support-library
 * Fragment). Its view is a plain grey FrameLayout in place of the rendered map; getMap() gives the
 * fragment's one GoogleMap, which takes its size from that view. Subclasses may override
 * onCreateView and wrap the view that super.onCreateView returns.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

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
