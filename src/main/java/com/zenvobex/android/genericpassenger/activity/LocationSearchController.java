/*
 * Callback that receives an address the user searched for.
 */
package com.zenvobex.android.genericpassenger.activity;

public interface LocationSearchController {
	public void onAddressSearched(String address);
}
