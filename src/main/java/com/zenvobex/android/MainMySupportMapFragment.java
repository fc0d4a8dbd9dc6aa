/*
 * Wraps the map view that SupportMapFragment builds inside a MainTouchableWrapper and returns the
 * wrapper, so the wrapper is the view the fragment places on screen.
 */
package com.zenvobex.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

public class MainMySupportMapFragment extends SupportMapFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mapView = super.onCreateView(inflater, container, savedInstanceState);
		MainTouchableWrapper touchView = new MainTouchableWrapper(getActivity());
		// The map's view becomes the wrapper's child and keeps its own content and state.
		touchView.addView(mapView);
		return touchView;
	}

}
