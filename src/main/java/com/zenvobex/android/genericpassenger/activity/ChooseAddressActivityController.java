/*
 * Geocodes search text in the activity's current locale and keeps at most five matches. It hands
 * them to the activity as an AddressDisplayer. An I/O failure goes to the activity's error display
 * instead.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.location.Address;
import android.location.Geocoder;

import com.zenvobex.backend.service.PassengerService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ChooseAddressActivityController extends PassengerActivityController implements LocationSearchController {

	/**
	 * Field initializers run after the super constructor call, so the base class must already have
	 * set mActivity.
	 */
	private Geocoder mAddressGeocoder = new Geocoder(mActivity, mActivity.getResources().getConfiguration().locale);

	public ChooseAddressActivityController(UserFragmentActivity activity, PassengerService newService) {
		super(activity, newService);
	}

	@Override
	public void onAddressSearched(String newAddress) {
		try {
			ArrayList<Address> result = new ArrayList<Address>();

			List<Address> addresses = mAddressGeocoder.getFromLocationName(newAddress, 5);
			result.addAll(addresses);

			((AddressDisplayer) mActivity).showPossibleAddresses(result);
		} catch (IOException e) {
			mActivity.showError(e);
		}
	}

}
