/*
 * Email and password login form. It validates input locally and builds Credentials with the
 * company's rtaxi value. It then logs in through dS and, on success, opens MainActivity on a
 * cleared stack. A forgot-password dialog sends a recovery request for the typed email. Both
 * requests show a spinner before the call and hide it in each callback.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.Settings;
import com.zenvobex.backend.model.passenger.Credentials;
import com.zenvobex.backend.service.UserProtocol;
import com.splunk.mint.Mint;
import com.oblania.common.application.CommonSettings;
import com.oblania.common.users.Session;
import com.oblania.common.view.EditTextWithTextView;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

public class LoginStep2Activity extends UserFragmentActivity {

	@Inject.Content
	public EditTextWithTextView mEmail;
	@Inject.Content
	public EditTextWithTextView mPassword;
	@Inject.Content
	public Button login;
	@Inject.Content
	public Button forgotPassword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_step2_passager);
		Inject.into(this);
		mEmail.setText(getOwnerEmail());
	}

	@Inject.Listener
	public void login_OnClick(View v) {
		if (mEmail.getText().toString().length() == 0) {
			mEmail.setError(getString(R.string.form_error_empty_email));
			mEmail.requestFocus();
		} else if (!mEmail.getText().toString()
				.matches("^[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+$")) {
			mEmail.setError(getString(R.string.form_error_invalid_email));
			mEmail.requestFocus();
		} else if (mPassword.getText().toString().length() < 5) {
			// A password of four or fewer characters is rejected here.
			mPassword
					.setError(getString(R.string.login_step2_passager_error_empty_email));
			mPassword.requestFocus();
		} else {
			final String email = mEmail.getText().toString();
			final Credentials cred = new Credentials(email, mPassword.getText()
					.toString(), Settings.COMPANY.getRtaxi(this));

			showSpinner(getString(R.string.spinner_message));
			// The spinner stays up until one of the two callbacks hides it.
			dS.login(cred, new Async.Observer<UserProtocol.SessionIDResponse>() {

				@Override
				public void onResult(UserProtocol.SessionIDResponse result) {
					Mint.logEvent(CommonSettings.MintEventsAndTransactions.LOGIN);
					hideSpinner();
					Intent intent = new Intent(LoginStep2Activity.this, MainActivity.class);
					// NEW_TASK with CLEAR_TOP removes activities above an existing MainActivity,
					// and finish drops this form from the stack.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}

				@Override
				public void onError(Throwable error) {
					hideSpinner();
					showError(error);
				}
			});
		}
	}

	@Inject.Listener
	public void forgotPassword_OnClick(View v) {
		showChoice(
				getString(R.string.login_step2_passager_btn_tittle),
				getString(R.string.login_step2_passager_dialog_message)
						.replace("##EMAIL##", mEmail.getText().toString()),
				getString(R.string.login_step2_passager_dialog_positive_btn),
				getString(R.string.login_step2_passager_dialog_negative_btn),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Only a choice id of 1 sends the recovery request; any other id does
						// nothing here.
						if (id == 1) {
							showSpinner(getString(R.string.spinner_message));

							// This uses the field's current text, the same text that replaced
							// ##EMAIL## in the dialog message.
							dS.forgotPassword(mEmail.getText().toString(),
									Settings.COMPANY.getRtaxi(LoginStep2Activity.this),
									new Async.Observer<Session>() {
										@Override
										public void onResult(Session session) {
											hideSpinner();
											showInfo(getString(R.string.login_step2_passager_dialog_success_recover));
										}

										@Override
										public void onError(Throwable ex) {
											hideSpinner();
											showError(ex);
										}
									});
						}
					}
				});
	}
}
