/*
 * Declares the passenger operations on top of UserService: trip creation and scheduling, cost and
 * geocoding lookups, payments, photos, ratings and account recovery. Most methods take an
 * Async.Observer typed like their return value. The rest read or replace held state: credentials,
 * settings, session, registration and the notification flag.
 */
package com.zenvobex.backend.service;

import android.graphics.Bitmap;

import com.zenvobex.backend.model.passenger.Credentials;
import com.zenvobex.backend.model.passenger.RTaxiLocation;
import com.zenvobex.backend.model.passenger.UserSettings;
import com.oblania.common.users.Session;
import com.oblania.common.users.UserService;

import me.android.tools.reflect.Async;

import org.json.JSONObject;

public interface PassengerService extends UserService {

	/**
	 * The overload without a payment reference; the one below takes it explicitly.
	 */
	UserProtocol.IdResponse createTrip(UserProtocol.TripCustomerRequest request, Async.Observer<UserProtocol.IdResponse> observer);

	Credentials credentials();
	
	RTaxiLocation rTaxiLocation();
	
	Double calculateCost(String from, String to, Async.Observer<Double> observer);

	UserProtocol.IdResponse createTrip(UserProtocol.TripCustomerRequest trip, String paymentReference, Async.Observer<UserProtocol.IdResponse> observer);

	UserProtocol.AddressGoogleResponse geocodeGoogle(String lat, String lng, Async.Observer<UserProtocol.AddressGoogleResponse> observer);

	/**
	 * Takes no environment argument, unlike the request maker's method of the same name.
	 */
	UserProtocol.PaymentResponse processPaymentEncrypted(String currency, int amount, String merchantAccount, String reference, String cardData, String shopperEmail, String shopperId, boolean isRecurring, Async.Observer<UserProtocol.PaymentResponse> observer);

	UserProtocol.PaymentResponse processPaymentRecurring(String currency, double amount, String merchantAccount, String reference, String shopperEmail, String shopperId, String creditCardAlias, String cvc, Async.Observer<UserProtocol.PaymentResponse> observer);
	
	Bitmap getDriverPhoto(String email, Async.Observer<Bitmap> observer);

	Session forgotPassword(String email, String rtaxi, Async.Observer<Session> observer);

	/**
	 * Takes the same opId and rating as the request maker's calificateTrip.
	 */
	void calificateUser(Long opId, Integer rating, Async.Observer<Void> observer);

	void createTripWithOtherTrip(long tripId, Async.Observer<Void> observer);
	
	void confirmAmount(int tripId, Integer confirmAmount, Async.Observer<Void> observer);
	
	UserProtocol.DriverStatusInfoResponse getInfoForTransaction(Long opId, Async.Observer<UserProtocol.DriverStatusInfoResponse> observer);
	
	UserProtocol.MilesResponse getMiles(Async.Observer<UserProtocol.MilesResponse> observer);

	/**
	 * Takes an email and an optional-looking rtaxi, the same pair isAvailable sends.
	 */
	Session checkMail(String mail, String rtaxi, Async.Observer<Session> observer);
	
	UserProtocol.RecurringPaymentsResponse retrieveRecurringDetails(String merchantAccount, String shopperEmail,
			String shopperId, Async.Observer<UserProtocol.RecurringPaymentsResponse> observer);

	UserProtocol.IdResponse programmedTrip(UserProtocol.TripCustomerRequest trip, String paymentReference,Async.Observer<UserProtocol.IdResponse> observer);

	JSONObject getOperationHistory(String page, Async.Observer<JSONObject> observer);

	JSONObject getScheduledOperations(String page,Async.Observer<JSONObject> observer);

	void uploadPhoto(Bitmap bitmap, Async.Observer<Void> observer);

	Bitmap getPhoto(Async.Observer<Bitmap> observer);

	void editSettings(String firstName, String lastName, String phone, Async.Observer<Void> observer);
	
	/**
	 * saveSession, clearSession and restoreSession act on the held session and take no observer.
	 */
	void saveSession();
	
	void clearSession();

	void restoreSession();

	void setRegistration(String registration);
	
	UserSettings settings();
	
	void setSettings(UserSettings setting);
	
	void setCredentials(Credentials credentials);
		
	void setShowNotification(Boolean notification);

	Session signup(UserProtocol.SignupRequest request, Async.Observer<Session> observer);

	/**
	 * Takes Credentials, the type also set through setCredentials.
	 */
	UserProtocol.SessionIDResponse login(Credentials credentials, Async.Observer<UserProtocol.SessionIDResponse> observer);
	
}
