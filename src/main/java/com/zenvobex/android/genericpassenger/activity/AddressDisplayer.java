/*
 * Implemented by a screen that shows a list of candidate addresses.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.location.Address;

import java.util.ArrayList;

public interface AddressDisplayer {

	public void showPossibleAddresses(ArrayList<Address> result);
	
}
