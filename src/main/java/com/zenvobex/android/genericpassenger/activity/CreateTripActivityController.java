/*
 * Drives the trip-creation screen. It fills the Trip from Trip.getInstance(), either as it is or
 * rebuilt from a locally stored trip whose id comes in the intent, shows it, and asks the service
 * for a cost once both ends are known. Form edits reach the Trip only through saveData, so
 * saveData must run before isTripDataComplete or createTrip can see them. createTrip opens the
 * passenger websocket if needed, then gives the Trip to TripBooker as an immediate order or a
 * scheduled trip, depending on whether it has a programmed date. onEndPayment repeats that booking
 * with a payment reference.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDto;
import com.zenvobex.android.genericpassenger.trips.OperationStatus;
import com.zenvobex.android.genericpassenger.trips.TripBooker;
import com.zenvobex.backend.model.passenger.Trip;
import com.zenvobex.backend.model.passenger.TripAddress;
import com.zenvobex.backend.service.PassengerService;
import com.zenvobex.backend.service.QueryString;
import com.splunk.mint.Mint;
import com.oblania.common.application.CommonSettings;

import de.tavendo.autobahn.WebSocketException;

import me.android.tools.reflect.Async;

public class CreateTripActivityController extends PassengerActivityController {
    private static final String TAG = "CreateTripActivity";
    private Trip mTrip;
    /**
     * Stays null until the service returns a positive cost; after that it mirrors the amount
     * written into mTrip.
     */
    private Double mTripCost = null;
    private TripBooker mBooker;

    public CreateTripActivityController(UserFragmentActivity activity, PassengerService user_service) {
        super(activity, user_service);
        mBooker = new TripBooker(user_service);
    }

    CreateTripActivity getActivity() {
        return (CreateTripActivity)mActivity;
    }

    /**
     * Copies the floor, apartment, comments and origin field text into mTrip; the origin text is
     * stored as the origin's sub-thoroughfare, not its street.
     */
    public void saveData() {
        mTrip.getAddressFrom().setFloor(getActivity().piso.getText().toString());
        mTrip.getAddressFrom().setAppartment(getActivity().dto.getText().toString());
        mTrip.setComments(getActivity().comments.getText().toString());
        mTrip.getAddressFrom().getAddress().setSubThoroughfare(getActivity().addressFrom.getText().toString());
    }

    public void loadData(Intent intent) {
        Bundle extras = intent.getExtras();
        Long tripId = null;
        
        // getLong returns 0 for a missing key, so tripId stays null only when reading fails, for
        // example when there are no extras; both cases start a new trip below.
        try {
            tripId = extras.getLong("opId");
        } catch (Exception e) {
            Mint.logException(e);
        }
        
        // Example: opId 42 loads stored trip "42"; no opId gives 0 and keeps whatever
        // Trip.getInstance() returns, without clearing it first.
        if (tripId == null || tripId == 0) {
            mTrip = Trip.getInstance();
        } else {
            TripDataSource tripDS = new TripDataSource(mActivity);
            tripDS.open();
            TripDto tripDTO = tripDS.getTripDtoById(String.valueOf(tripId));
            // Trip.clear() runs before getInstance(), so the stored record is written into the
            // instance returned after clearing.
            Trip.clear();
            mTrip = Trip.getInstance();
            mTrip.setComments(tripDTO.getComments());
            mTrip.setOptions(tripDTO.getOptionsMessaging(), tripDTO.getOptionsPet(), tripDTO.getOptionsAirConditioning(), tripDTO.getOptionsSmoker(),
                    tripDTO.getOptionsSpecialAssistant(), tripDTO.getOptionsLuggage(), tripDTO.getOptionsAirport(), tripDTO.getOptionsInvoice(),
                    tripDTO.getOptionsVIP());
            
            TripAddress tripAddressFrom = new TripAddress();
            tripAddressFrom.setStreet(tripDTO.getPlaceFrom());
            tripAddressFrom.setStreetNumber(tripDTO.getPlaceFromStreetNumber());
            tripAddressFrom.setFloor(tripDTO.getPlaceFromFloor());
            tripAddressFrom.setAppartment(tripDTO.getPlaceFromApt());
            tripAddressFrom.setCityCode(tripDTO.getCityCode());
            tripAddressFrom.setCountryCode(tripDTO.getCountryCode());
            tripAddressFrom.setCountryName(tripDTO.getCountryName());
            tripAddressFrom.setLatitude(Double.valueOf(tripDTO.getPlaceFromLatitude()));
            tripAddressFrom.setLongitude(Double.valueOf(tripDTO.getPlaceFromLongitude()));
            mTrip.setAddressFrom(tripAddressFrom);
            
            // The destination gets only street, number and coordinates; floor, apartment and city
            // data are set for the origin alone.
            TripAddress tripAddressTo = new TripAddress();
            tripAddressTo.setStreet(tripDTO.getPlaceTo());
            tripAddressTo.setStreetNumber(tripDTO.getPlaceToStreetNumber());
            tripAddressTo.setLatitude(Double.valueOf(tripDTO.getPlaceToLatitude()));
            tripAddressTo.setLongitude(Double.valueOf(tripDTO.getPlaceToLongitude()));
            mTrip.setAddressTo(tripAddressTo);
            
            tripDS.close();

        }
        getActivity().updateTripText(mTrip);

        // The cost request needs both ends, so if either fullAddress() is empty no request is made
        // and the cost display is left as it was.
        if (mTrip.getAddressFrom().fullAddress().length() > 0 && mTrip.getAddressTo().fullAddress().length() > 0) {
            updateTripCost();
        }
    }

    /**
     * Sends both points as "lat,lng" strings; for example, -34.6 and -58.4 become "-34.6,-58.4".
     */
    private void updateTripCost() {
        String originLatLng = mTrip.getAddressFrom().getLatitude() + "," + mTrip.getAddressFrom().getLongitude();
        String destinationLatLng = mTrip.getAddressTo().getLatitude() + "," + mTrip.getAddressTo().getLongitude();

        mUserService.calculateCost(originLatLng, destinationLatLng, new Async.Observer<Double>() {

            @Override
            public void onResult(Double cost) {
                // A null, zero or negative cost is ignored and the previous amount and text stay.
                // Example: currency "ARS" and cost 125.5 display as "ARS125.5", with no separator.
                if (cost != null && cost > 0) {
                    mTripCost = cost;
                    mTrip.setAmount(mTripCost);
                    getActivity().costDisplay.setText(getActivity().dS.credentials().currency + String.valueOf(mTripCost));
                }
            }

            @Override
            public void onError(Throwable error) {
                // A failed estimate only hides the spinner; the trip amount is left untouched.
                getActivity().hideSpinner();
            }
        });
    }

    /**
     * The websocket connect comes first; a connection failure is only logged, so booking goes
     * ahead either way.
     */
    public void createTrip() {
        connectToWebsocket();

        // On failure the trip is cleared and the spinner hidden; no success callback is passed.
        Runnable onErrorCreateTrip = new Runnable() {
            @Override
            public void run() {
                Trip.clear();
                getActivity().hideSpinner();
            }
        };

        // No programmed date means an immediate order; any date makes it a scheduled trip. The
        // null argument is where onEndPayment passes its payment reference.
        if (mTrip.getProgrammedDate() == null) {
            mBooker.createTripOrder(mActivity, mTrip, null, onErrorCreateTrip);
        } else {
            mBooker.programTrip(mActivity, mTrip, null, onErrorCreateTrip);
        }
    }

    /**
     * Reads mTrip rather than the form, flags only the first missing field, and returns false. The
     * origin is always required. With messaging on, the destination and then the comments are
     * required. Otherwise the destination is required only when userHasDestinationRequired() is
     * true. Example: messaging on, destination set and comments empty gives the comments error.
     */
    public boolean isTripDataComplete() {
        boolean result = true;
        if (mTrip.getAddressFrom().fullAddress().length() == 0) {
            requireOrigin();
            result = false;
        } else {
            if (mTrip.getMessaging()) {
                if (mTrip.getAddressTo().fullAddress().length() == 0) {
                    requireDestination();
                    result = false;
                } else if (mTrip.getComments().length() == 0) {
                    getActivity().comments.setError(getString(R.string.form_error_empty_comments_to_with_messaging));
                    getActivity().comments.requestFocus();
                    result = false;
                }
            }
            if (result) {
                if (userHasDestinationRequired() && mTrip.getAddressTo().fullAddress().length() == 0) {
                    requireDestination();
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * The field is made focusable first because requestFocus() does nothing on a view that cannot
     * take focus.
     */
    private void requireOrigin() {
        getActivity().addressFrom.setFocusable(true);
        getActivity().addressFrom.setFocusableInTouchMode(true);
        getActivity().addressFrom.setError(getString(R.string.form_error_empty_address_from));
        getActivity().addressFrom.requestFocus();
    }

    private void requireDestination() {
        getActivity().addressTo.setFocusable(true);
        getActivity().addressTo.setFocusableInTouchMode(true);
        // When messaging is on, the messaging branch is what flagged the destination, so that
        // branch's text is used.
        getActivity().addressTo
                .setError(mTrip.getMessaging() ? getString(R.string.form_error_empty_address_to_with_messaging)
                        : getString(R.string.form_error_empty_address_to));
        getActivity().addressTo.requestFocus();
    }

    /**
     * Connects only when not already connected. The URI is HOST_SOCKET plus "/passenger?" plus id,
     * rtaxi, token and email from the credentials and session, and
     * PassengerMessageHandler.instance() receives the socket events.
     */
    private void connectToWebsocket(){
        if(!PassengerMessageHandler.mConnection.isConnected()){
            String wsuri = CommonSettings.API.HOST_SOCKET;
            QueryString qs = new QueryString("id", mUserService.credentials().id);
            qs.add("rtaxi", mUserService.credentials().rtaxiId);
            qs.add("token",mUserService.session().token);
            qs.add("email", mUserService.credentials().email);
            try {
                PassengerMessageHandler.mConnection.connect(wsuri + "/passenger?" + qs.toString(), PassengerMessageHandler.instance());
            } catch (WebSocketException e) {
                Mint.logException(e);
                Log.d(TAG, e.toString());
            }
        }
    }

    /**
     * Opens the card payment screen with the amount, the operation id under "opid", and the trip
     * itself as extras.
     */
    public void goToCreditCardPayments(double cost, int opId){
        Intent intent = new Intent(mActivity , ProcessCreditCardActivity.class);
        intent.putExtra("amount",cost);
        intent.putExtra("opid",opId);
        intent.putExtra("trip", mTrip);
        mActivity.startActivity(intent);
    }
    
    /**
     * Shows the payment spinner for every opId but books only when opId equals BEFORE_OPERATION's
     * id, passing the payment reference to TripBooker. Its error callback hides the spinner
     * without clearing the trip.
     */
    @Override
    protected void onEndPayment(int opId, String reference) {
        mActivity.showSpinner(getString(R.string.processing_payment));
        
        if (opId == OperationStatus.BEFORE_OPERATION.id()) {
            if (mTrip.getProgrammedDate() == null) {
                mBooker.createTripOrder(mActivity, mTrip, reference, new Runnable() {
                    @Override
                    public void run() {
                        getActivity().hideSpinner();
                    }
                });
            } else {
                mBooker.programTrip(mActivity, mTrip, reference, new Runnable() {
                    @Override
                    public void run() {
                        getActivity().hideSpinner();
                    }
                });
            }
        }
    }

}
