/*
 * Screen logic for MainActivity on top of ChooseAddressActivityController: it chooses the map's
 * starting point from the device's position or the login's stored company position, and it clears
 * MainActivity's running flag when the screen stops.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.location.Location;

import com.zenvobex.backend.model.passenger.RTaxiLocation;
import com.zenvobex.backend.service.PassengerService;
import com.google.android.gms.maps.model.LatLng;

public class MainActivityController extends ChooseAddressActivityController {

	public MainActivityController(MainActivity activity, PassengerService service) {
		super(activity, service);
	}

	/**
	 * Where the map starts: the device's last known position, else the company's position that
	 * the login stored, else null.
	 */
	public LatLng getLastPosition() {
		Location location = getLastKnownLocation();
		if (location != null) {
			return new LatLng(location.getLatitude(), location.getLongitude());
		}
		// Used only when neither provider has a last known position; both coordinates must be
		// present, since a half-filled location gives null.
		RTaxiLocation companyLocation = mUserService.rTaxiLocation();
		if (companyLocation != null && companyLocation.lat != null && companyLocation.lng != null) {
			return new LatLng(companyLocation.lat, companyLocation.lng);
		}
		return null;
	}

	/**
	 * MainActivity.running is a static flag, so clearing it here is visible to any code that reads
	 * it.
	 */
	public void onStop() {
		MainActivity.running = false;
	}

}
