package com.zenvobex.android.genericpassenger.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.Settings;
import com.zenvobex.android.genericpassenger.socket.PassengerSocketMessageSender;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDto;
import com.zenvobex.android.genericpassenger.trips.OperationStatus;
import com.zenvobex.backend.Geo;
import com.zenvobex.backend.Utils;
import com.zenvobex.backend.model.passenger.Credentials;
import com.zenvobex.backend.service.PassengerService;
import com.zenvobex.backend.service.UserProtocol;
import com.splunk.mint.Mint;
import com.oblania.common.application.CommonSettings;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import me.android.tools.reflect.Async;

import org.json.JSONException;
import org.json.JSONObject;

public class PassengerActivityController {

    private static final List<String> ASSIGNED_STATUSES = Arrays.asList(
            Settings.STATUS.assignedTaxi, Settings.STATUS.assignedRadioTaxi, Settings.STATUS.holdingUser,
            Settings.STATUS.inTransaction, Settings.STATUS.inTransactionTaxi);

    protected UserFragmentActivity mActivity;
    protected PassengerService mUserService;

    public PassengerActivityController(UserFragmentActivity activity, PassengerService service) {
        mActivity = activity;
        mUserService = service;
    }

    protected String getString(int resId) {
        return mActivity.getString(resId);
    }

    protected boolean userHasDestinationRequired() {
        Credentials credentials = mUserService.credentials();
        return credentials != null && credentials.hasDestinationRequired;
    }

    /**
     * Called once the fare is settled (cash, no mobile payments, or an authorised card payment,
     * then reference is the payment's reference). Screens that go on from there override it.
     */
    protected void onEndPayment(int opid, String reference) {
        mActivity.hideSpinner();
    }

    public void processRecurringPayment(final double amount, final int opid, final String recurringReference, String cvc) {
        mActivity.showSpinner(getString(R.string.processing_payment));
        Credentials credentials = mUserService.credentials();
        mUserService.processPaymentRecurring(credentials.currency, minorUnits(amount), getString(R.string.adyen_merchant),
                newPaymentReference(opid), credentials.email, credentials.id, recurringReference, cvc,
                new Async.Observer<UserProtocol.PaymentResponse>() {

            @Override
            public void onResult(UserProtocol.PaymentResponse result) {
                mActivity.hideSpinner();
                if (isAuthorised(result)) {
                    onPaymentAuthorised(opid, amount, result);
                } else if (isRefused(result)) {
                    mActivity.onPaymentRefused(result.refusalReason, opid, amount, recurringReference);
                } else {
                    mActivity.onPaymentError();
                }
            }

            @Override
            public void onError(Throwable error) {
                mActivity.hideSpinner();
                mActivity.onPaymentError();
            }
        });
    }

    /** An authorised card payment: the server hears of it when it pays a trip, then the passenger sees it. */
    void onPaymentAuthorised(int opid, double amount, UserProtocol.PaymentResponse result) {
        if (opid != OperationStatus.BEFORE_OPERATION.id()) {
            PassengerSocketMessageSender.getInstance(mUserService).notifyCreditTransactionFinished(opid, amount, result.resultCode, null);
        }
        mActivity.onPaymentAuthorised(opid, result.pspReference);
    }

    static boolean isAuthorised(UserProtocol.PaymentResponse result) {
        return result != null && "Authorised".equalsIgnoreCase(result.resultCode);
    }

    static boolean isRefused(UserProtocol.PaymentResponse result) {
        return result != null && "Refused".equalsIgnoreCase(result.resultCode);
    }

    /** Payment amounts travel in the currency's minor units (cents). */
    static long minorUnits(double amount) {
        return Math.round(amount * 100);
    }

    /** The merchant reference of a payment: user, operation (-1 before it exists) and time. */
    String newPaymentReference(int opid) {
        return mUserService.credentials().id + "-" + opid + "-" + System.currentTimeMillis();
    }

    /** A driver's position (PULLING_TRIPS); the screens with a map show it. */
    public void onTaxiPositionUpdated(JSONObject respObject) {
    }

    /** A driver's SMS (SEND_SMS); the trip screen shows it. */
    public void showSms(JSONObject object) throws JSONException {
    }

    /**
     * The server's answer to getOperation, sent each time the socket opens: the passenger's trip
     * in progress (opid, status, addressFrom and addressTo in the form the app sends them,
     * comments, and once a driver took it the driver's fields as in AcceptTrip), or no opid when
     * there is none. A pending trip goes on in WaitingForDriver, an assigned or running one in
     * InTransactionOperationActivity.
     */
    public void onGetOperation(JSONObject operation) throws JSONException {
        if (!operation.has("opid") || operation.isNull("opid") || mActivity instanceof ProcessCreditCardActivity) {
            return;
        }
        String opid = operation.getString("opid");
        String status = operation.optString("status");
        boolean pending = Settings.STATUS.pending.equals(status);
        boolean assigned = ASSIGNED_STATUSES.contains(status);
        if ((!pending && !assigned)
                || (pending && mActivity instanceof WaitingForDriver)
                || (assigned && mActivity instanceof InTransactionOperationActivity)) {
            return;
        }

        if (!storeTrip(opid, status, operation)) {
            return;
        }

        Intent intent = new Intent(mActivity, pending ? WaitingForDriver.class : InTransactionOperationActivity.class);
        intent.putExtra("opId", opid);
        if (assigned) {
            intent.putExtra("status", status);
        }
        mActivity.startActivity(intent);
        mActivity.finish();
    }

    // The trip screens read the trip from the local database: add it when this device doesn't
    // hold it, and fill in the driver when this device missed the driver's acceptance. A trip that
    // this device already finished (paid, to be rated) is left alone: false.
    private boolean storeTrip(String opid, String status, JSONObject operation) {
        TripDto received = new TripDto();
        received.setId(Long.valueOf(opid));
        received.setStatus(status);
        received.setCreationDate(Utils.convertDateToString(new Date()));
        received.setComments(text(operation, "comments"));
        JSONObject from = operation.optJSONObject("addressFrom");
        if (from != null) {
            received.setPlaceFrom(text(from, "street"));
            received.setPlaceFromStreetNumber(text(from, "number"));
            received.setPlaceFromFloor(text(from, "floor"));
            received.setPlaceFromApt(text(from, "apartment"));
            received.setPlaceFromLatitude(text(from, "lat"));
            received.setPlaceFromLongitude(text(from, "lng"));
        }
        JSONObject to = operation.optJSONObject("addressTo");
        if (to != null) {
            received.setPlaceTo(text(to, "street"));
            received.setPlaceToStreetNumber(text(to, "number"));
            received.setPlaceToLatitude(text(to, "lat"));
            received.setPlaceToLongitude(text(to, "lng"));
        }
        if (operation.has("driverNumber")) {
            String name = text(operation, "firstName");
            String lastname = text(operation, "lastName");
            received.setDriverName(name.length() > 0 || lastname.length() > 0 ? (name + " " + lastname).trim() : "");
            received.setCompanyName(getString(R.string.app_name));
            received.setCarNumber(text(operation, "driverNumber"));
            received.setPlateNumber(text(operation, "plate"));
            received.setTimeTravel(text(operation, "timeEstimated"));
            received.setCompanyPhone(mActivity.getAppPhone());
            received.setDriverLatitude(text(operation, "taxiLat"));
            received.setDriverLongitude(text(operation, "taxiLng"));
            received.setDriverEmail(text(operation, "email"));
            received.setPhoneToCall(text(operation, "phone_to_call"));
        } else {
            received.setDriverName("");
        }

        TripDataSource datasource = new TripDataSource(mActivity);
        datasource.open();
        try {
            TripDto stored = datasource.getTripDtoById(opid);
            if (stored == null) {
                datasource.createTrip(received);
            } else if (Settings.STATUS.completed.equals(stored.getStatus())) {
                return false;
            } else {
                if (stored.getDriverName() == null || stored.getDriverName().length() == 0) {
                    datasource.updateTripMessage(received);
                }
                datasource.updateStatus(opid, status);
            }
        } finally {
            datasource.close();
        }
        return true;
    }

    // A value as text; absent values, and the text "null" that the app writes for them, give ""
    private static String text(JSONObject object, String name) {
        String value = object.isNull(name) ? "" : object.optString(name);
        return "null".equals(value) ? "" : value;
    }

    /** The server checks that the passenger is there: answer with the device's position. */
    public void onPong(JSONObject pong) {
        double lat = 0;
        double lng = 0;
        Location location = getLastKnownLocation();
        if (location != null) {
            lat = location.getLatitude();
            lng = location.getLongitude();
        }
        String token = pong.optString("token", null);
        if (token == null && mUserService.session() != null) {
            token = mUserService.session().token;
        }
        PassengerSocketMessageSender.getInstance(mUserService).pong(token, lat, lng);
    }

    /** The device's last known position from its network and GPS providers, or null. */
    protected Location getLastKnownLocation() {
        Location best = null;
        try {
            LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
                if (locationManager.isProviderEnabled(provider)) {
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null) {
                        best = Geo.pickBest(location, best, CommonSettings.GEO.SIG_TIME_DELTA_MS, CommonSettings.GEO.SIG_ACC_DELTA_MTS);
                    }
                }
            }
        } catch (Exception e) {
            Mint.logException(e);
        }
        return best;
    }
}
