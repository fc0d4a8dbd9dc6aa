/*
 * Forwards taxi position messages to the waiting screen: each message's lat, lng and driverNumber
 * become a refreshDriverMarker call, and a parse failure is logged and dropped.
 */
package com.zenvobex.android.genericpassenger.activity;

import com.zenvobex.backend.service.PassengerService;
import com.google.android.gms.maps.model.LatLng;
import com.splunk.mint.Mint;

import org.json.JSONException;
import org.json.JSONObject;

public class WaitingForDriverController extends PassengerActivityController {

	public WaitingForDriverController(UserFragmentActivity activity, PassengerService service) {
		super(activity, service);

	}

	@Override
	public void onTaxiPositionUpdated(JSONObject respObject) {
		super.onTaxiPositionUpdated(respObject);

		double lat;
		double lng;
		try {
			lat = respObject.getDouble("lat");
			lng = respObject.getDouble("lng");
			String taxi_id = respObject.getString("driverNumber");
			showTaxiAt(taxi_id,lat,lng);
		} catch (JSONException e) {
			Mint.logException(e);
			e.printStackTrace();
		}
	}


    /**
     * Casts the held activity, so this controller only works for a WaitingForDriver.
     */
    private void showTaxiAt(String taxi_id,double lat, double lng) {
		final LatLng position = new LatLng(lat, lng);
		((WaitingForDriver)mActivity).refreshDriverMarker(taxi_id, position);
	}
	
}
