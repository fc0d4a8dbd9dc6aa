/*
 * Drives the in-trip passenger screen. It sends SMS codes over the passenger socket and passes
 * received SMS codes and driver positions to the activity. It also places phone calls and ends the
 * trip once payment finishes. The trip response given to the constructor is kept so that position
 * updates can be matched against the assigned driver's number. Activity calls go through a cast of
 * the shared mActivity, so that activity has to be an InTransactionOperationActivity.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.content.Intent;
import android.net.Uri;

import com.zenvobex.android.genericpassenger.socket.PassengerSocketMessageSender;
import com.zenvobex.backend.service.PassengerService;
import com.zenvobex.backend.service.UserProtocol;
import com.splunk.mint.Mint;
import com.oblania.common.trip.SmsType;
import com.oblania.common.trip.TypeOperation;

import org.json.JSONException;
import org.json.JSONObject;

public class InTransactionOperationActivityController extends
		PassengerActivityController {
	public UserProtocol.TripResponse mTrip;

	public InTransactionOperationActivityController(UserFragmentActivity mUserFragmentActivity, PassengerService userService, UserProtocol.TripResponse trip) {
		super(mUserFragmentActivity, userService);
		this.mTrip = trip;
	}

	protected InTransactionOperationActivity getActivity() {
		return (InTransactionOperationActivity) mActivity;
	}

	@Override
	protected void onEndPayment(int opid, String paymentReference) {
		super.onEndPayment(opid, paymentReference);
		// finishTrip runs only after the superclass has handled the end of the payment.
		getActivity().finishTrip();

	}

	public void sendSms(Long mOpId, SmsType sms) {
		// The type follows the activity's trip state: while the taxi travels to the origin the SMS
		// goes as HOLDINGUSER, and in every other state as INTRANSACTION.
		TypeOperation type = getActivity().mTripState == InTransactionOperationActivity.State.travelingToOrigin ? TypeOperation.HOLDINGUSER : TypeOperation.INTRANSACTION;
		PassengerSocketMessageSender.getInstance(mUserService).sendSms(mOpId, type, sms);
	}

	@Override
	public void showSms(JSONObject object) throws JSONException {
		getActivity().showSms(object.getString("SMS_code"));
	}

	public void callCompany() {
		call(mActivity.getAppPhone());

	}

	public void call(String phone) {
		Intent callIntent = new Intent(Intent.ACTION_CALL);
		// ACTION_CALL places the call directly rather than opening the dialer, which on Android
		// requires the CALL_PHONE permission.
		callIntent.setData(Uri.parse("tel:" + phone));
		mActivity.startActivity(callIntent);
	}

	@Override
	public void onTaxiPositionUpdated(JSONObject respObject) {
		super.onTaxiPositionUpdated(respObject);
		try {
			double lat = respObject.getDouble("lat");
			double lng = respObject.getDouble("lng");
			String taxiId =  respObject.getString("driverNumber");
			// Updates for other drivers are ignored, as are any that arrive while no driver is
			// assigned, so only this trip's driver is drawn.
			if (mTrip.taxista != null && taxiId.equals(mTrip.taxista.numeroMovil)) {
				((InTransactionOperationActivity) mActivity).showDriverAt(lat, lng);
			}
		} catch (JSONException e) {
			// A message missing a field is logged to Mint and its position is dropped, though the
			// superclass handler has already run.
			Mint.logException(e);
			e.printStackTrace();
		}
	}
}
