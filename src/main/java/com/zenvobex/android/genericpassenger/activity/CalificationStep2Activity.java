/*
 * Second rating step. It picks a bad or good layout from the experience value passed in and reads
 * the checked radio button as a number from 1 to 4. It maps that number onto one combined scale
 * and sends it with the operation id to the service. It then returns to the main screen whether
 * the call succeeds or fails.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.android.genericpassenger.notifications.AppRater;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

public class CalificationStep2Activity extends UserFragmentActivity {

	private Integer exp;
	private RadioGroup options;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PassengerMessageHandler.instance().setActivity(this);

		Intent passedIntent = getIntent();
		Bundle extras = passedIntent.getExtras();
		exp = extras.getInt("experience");
		mOpId = extras.getLong("opId");

		// Any value other than 1, such as the 5 sent for a good trip, shows the good layout and
		// may prompt for an app rating.
		if (exp == 1) {
			setContentView(R.layout.bad_experience);
		} else {
			setContentView(R.layout.good_experience);
			AppRater.attemptShowingRater(this);
		}
		options = (RadioGroup) findViewById(R.id.options);

		Inject.into(this);
		mActivityTitleId = R.string.sherlock__calification;
	}

	/**
	 * With no button checked, getCheckedRadioButtonId returns -1, which matches no branch, so
	 * nothing is sent.
	 */
	public void sendRating(View view) {
		int rating = 0;
		// Check which radio button is checked
		int radioButtonID = options.getCheckedRadioButtonId();

		if (radioButtonID == R.id.radio1) {
			rating = 1;
			calificate(rating);
		} else if (radioButtonID == R.id.radio2) {
			rating = 2;
			calificate(rating);

		} else if (radioButtonID == R.id.radio3) {
			rating = 3;
			calificate(rating);

		} else if (radioButtonID == R.id.radio4) {
			rating = 4;
			calificate(rating);

		}
	}

	private void calificate(Integer rating) {
		if (exp == 1) {

			experienceReview(mOpId, rating);

		} else {
			// Good experiences are shifted up by four: radio3 gives 3 + 4 = 7. Good scores
			// therefore span 5 to 8, and bad ones 1 to 4.
			int result = rating + 4;

			experienceReview(mOpId, result);

		}
	}

	public void experienceReview(Long opId, Integer rating) {
		showSpinner();
		dS.calificateUser(opId, rating, new Async.Observer<Void>() {

			@Override
			public void onError(Throwable err) {
				// The error itself is not shown; the user is still sent back to the main screen.
				hideSpinner();
				goToMyMain();
			}

			@Override
			public void onResult(Void result) {
				hideSpinner();
				showMessage(getString(R.string.thanks_for_rating));
				goToMyMain();
			}
		});

	}

	private void goToMyMain() {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

}
