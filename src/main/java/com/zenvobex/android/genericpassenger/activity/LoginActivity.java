/*
 * Entry screen for login. With stored email and password it jumps straight to MainActivity and
 * finishes. Otherwise it offers buttons that lead to the credential form or to account creation.
 * It registers itself with the PassengerMessageHandler singleton on create and clears that link on
 * stop. It also shows any push notification message carried in its intent.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.backend.model.passenger.Credentials;

import me.android.tools.reflect.Inject;

public class LoginActivity extends UserFragmentActivity {

	@Inject.Content
	public Button login;
	@Inject.Content
	public Button createAccount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PassengerMessageHandler.instance().setActivity(this);
		setContentView(R.layout.login_passager);
		Inject.into(this);
		Credentials credenciales = dS.credentials();
		// Email and password must both be present, so partial stored credentials keep this screen.
		if (credenciales != null && credenciales.email != null
				&& credenciales.password != null) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
		// This still runs when finish was called above, because finish does not return from
		// onCreate.
		String msg = (String) getIntent().getSerializableExtra(MainActivity.PUSH_NOTIFICATION_MESSAGE);
		if(msg != null && !msg.equals("")){
			this.showInfo(msg);
		}

		mActivityTitleId = R.string.sherlock_menu_tittle;

	}

	@Override
	public void onStop() {
		super.onStop();
		// Clearing the reference stops the handler from targeting this activity once it is
		// stopped.
		PassengerMessageHandler.instance().setActivity(null);
	}

	@Inject.Listener
	public void login_OnClick(View view) {
		startActivity(new Intent(this, LoginStep2Activity.class));
	}

	@Inject.Listener
	public void createAccount_OnClick(View view) {
		startActivity(new Intent(this, CreateAccountActivity.class));
	}
}
