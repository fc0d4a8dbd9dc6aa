/*
 * First rating screen. It reads the operation id from the launching intent and lets the user mark
 * the experience as good or bad. It stores the choice as GOOD or BAD in the local trip database,
 * then opens the second rating step with the score and id and closes itself.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;

import me.android.tools.reflect.Inject;

public class CalificationActivity extends UserFragmentActivity {

	@Inject.Content
	public Button goodExp;

	@Inject.Content
	public Button badExp;

	private TripDataSource datasource = new TripDataSource(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PassengerMessageHandler.instance().setActivity(this);
		setContentView(R.layout.calification);

		Intent passedIntent = getIntent();
		Bundle extras = passedIntent.getExtras();
		// getExtras must not be null, so this screen cannot be launched without extras.
		mOpId = extras.getLong("opId");
		// Runs after setContentView, so the layout the annotated buttons refer to is already
		// inflated.
		Inject.into(this);

		mActivityTitleId = R.string.sherlock__calification;
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Inject.Listener
	public void goodExp_OnClick(View v) {

		updateRating(5);
		startRatingActivity(5);
	}

	@Inject.Listener
	public void badExp_OnClick(View v) {
		updateRating(1);
		startRatingActivity(1);
	}

	private void startRatingActivity(Integer experience) {
		Intent intent = new Intent(this, CalificationStep2Activity.class);
		intent.putExtra("experience", experience);
		intent.putExtra("opId", mOpId);
		startActivity(intent);
		// Finishing removes this screen from the back stack, so Back from step two does not return
		// here.
		finish();
	}

	private void updateRating(Integer exp) {
		datasource.open();
		// Only 1 and 5 are stored; any other value still opens and closes the data source but
		// writes nothing.
		switch (exp) {
		case 1:
			datasource.updateRating(String.valueOf(mOpId), "BAD");

			break;

		case 5:
			datasource.updateRating(String.valueOf(mOpId), "GOOD");
			break;
		default:
			break;
		}

		datasource.close();
	}

}
