/*
 * Lets the user pick an origin or destination from a list of Address objects, either passed in the
 * intent or found by a search. Tapping a row copies that address into the Trip's from or to
 * address. It then sends the address to MainActivity with a flag for which step it was, and
 * finishes. Searches from the action bar arrive through onNewIntent and go to the controller. The
 * controller geocodes the query and calls showPossibleAddresses to rebuild the list.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.backend.model.passenger.Trip;
import com.zenvobex.backend.model.passenger.TripAddress;

import java.util.ArrayList;
import java.util.List;

public class ChooseAddressActivity extends UserFragmentActivity implements AddressDisplayer {

	/**
	 * True when the pick fills the trip's destination; false when it fills the origin.
	 */
	private boolean mIsChoosingDestination;
	/**
	 * Backs the list, and row positions index straight into it, so replacing it must be followed
	 * by showAddresses.
	 */
	ArrayList<Address> mAddresses;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.address_chooser);

		Bundle extras = getIntent().getExtras();
		mIsChoosingDestination = extras.getBoolean("is_choosing_destination");
		mAddresses = getAddresses(extras);

		showAddresses();
		mController = new ChooseAddressActivityController(this, dS);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replacing the stored intent makes later getIntent calls return this one and its extras.
		setIntent(intent);

		Bundle extras = getIntent().getExtras();

		// A search intent carries only the query; any other new intent is read as carrying a fresh
		// addresses list.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getExtras().getString(SearchManager.QUERY);
			getMyController().onAddressSearched(query);
		} else {
			mAddresses = getAddresses(extras);
			showAddresses();
		}
	}

	private ArrayList<Address> getAddresses(Bundle from) {
		// getSerializable returns null when the key is absent.
		return (ArrayList<Address>) from.getSerializable("addresses");
	}

	private void showAddresses() {
		// Each call sets a new adapter over the current mAddresses reference instead of updating
		// the old one.
		ListView listview = (ListView) findViewById(R.id.listview);
		final StableArrayAdapter adapter = new StableArrayAdapter(this, mAddresses);
		listview.setAdapter(adapter);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				Address address = mAddresses.get(position);
				saveTripData(address);

				Intent intent = new Intent(ChooseAddressActivity.this, MainActivity.class);
				intent.putExtra("address", address);
				// Sends which end of the trip was chosen along with the address itself.
				intent.putExtra("second_step", mIsChoosingDestination);
				intent.setAction("show");
				startActivity(intent);
				finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_action_bar, menu);

		initAddressSearcher(menu);

		return super.onCreateOptionsMenu(menu);
	}

	private void initAddressSearcher(Menu menu) {
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		MenuItem searchItem = menu.findItem(R.id.action_search);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
	}

	private ChooseAddressActivityController getMyController() {
		return (ChooseAddressActivityController) mController;
	}

	@Override
	public void showPossibleAddresses(ArrayList<Address> result) {
		mAddresses = result;
		showAddresses();
	}

	private class StableArrayAdapter extends ArrayAdapter<Address> {

		private Context mContext;

		public StableArrayAdapter(Context context, List<Address> objects) {
			super(context, R.layout.address_adapter, objects);
			mContext = context;
		}

		// inflates a new row view for each position
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.address_adapter, parent, false);
			TextView firstLine = (TextView) rowView.findViewById(R.id.firstLine);
			TextView secondLine = (TextView) rowView.findViewById(R.id.secondLine);

			firstLine.setText(getItem(position).getAddressLine(0));
			secondLine.setText(getItem(position).getAddressLine(1));

			return rowView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}
	}

	public void saveTripData(Address result) {
		Trip trip = Trip.getInstance();

		TripAddress addr = null;
		// The chosen from or to object must already exist, since its setters are called directly.
		if (mIsChoosingDestination)
			addr = trip.getAddressTo();
		else
			addr = trip.getAddressFrom();

		// The whole first address line becomes the street and the number is blanked, so any house
		// number stays inside the street text.
		addr.setStreet(result.getAddressLine(0));
		addr.setStreetNumber("");
		// The administrative area, such as a state or province, is stored as the city code.
		addr.setCityCode(result.getAdminArea());
		addr.setCountryCode(result.getCountryCode());
		addr.setCountryName(result.getCountryName());
		addr.setLatitude(result.getLatitude());
		addr.setLongitude(result.getLongitude());
		addr.setAddress(result);
	}

}
