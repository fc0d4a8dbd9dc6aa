/*
 * Keeps the passenger's login state and calls the backend on its behalf. Credentials, session
 * token, profile settings, city, taxi base location, push registration key and a notification flag
 * live in the fields of one shared instance and are mirrored to a private SharedPreferences file.
 * restoreSession loads them, every setter and login path writes them all back through saveSession,
 * and clearSession drops them. Calls that need a token first go through requireSession, send the
 * request through the request maker and check the JSON status in handleResponse; those that catch
 * status 1 log in again and retry once. Payment calls skip the session and judge the HTTP status
 * and a query-string body instead.
 */
package com.zenvobex.backend.service;

import static com.elvavo.Format.fromJSON;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.backend.model.passenger.Credentials;
import com.zenvobex.backend.model.passenger.DeviceRequestInfo;
import com.zenvobex.backend.model.passenger.RTaxiLocation;
import com.zenvobex.backend.model.passenger.UserSettings;
import com.zenvobex.backend.service.UserProtocol.AddressGoogleResponse;
import com.zenvobex.backend.service.UserProtocol.BodyResponse;
import com.zenvobex.backend.service.UserProtocol.CityResponse;
import com.zenvobex.backend.service.UserProtocol.DriverStatusInfoResponse;
import com.zenvobex.backend.service.UserProtocol.IdResponse;
import com.zenvobex.backend.service.UserProtocol.LoginRequest;
import com.zenvobex.backend.service.UserProtocol.MilesResponse;
import com.zenvobex.backend.service.UserProtocol.PaymentResponse;
import com.zenvobex.backend.service.UserProtocol.RecurringPaymentsResponse;
import com.zenvobex.backend.service.UserProtocol.Response;
import com.zenvobex.backend.service.UserProtocol.SessionIDResponse;
import com.zenvobex.backend.service.UserProtocol.SessionResponse;
import com.zenvobex.backend.service.UserProtocol.SessionWithPassResponse;
import com.zenvobex.backend.service.UserProtocol.SignupRequest;
import com.zenvobex.backend.service.UserProtocol.TripCustomerRequest;
import com.elvavo.Exceptions.NotLoggedInException;
import com.elvavo.Exceptions.ResponseStatusException;
import com.elvavo.Exceptions.ServiceException;
import com.splunk.mint.Mint;
import com.oblania.common.application.CommonSettings;
import com.oblania.common.application.TRApplication;
import com.oblania.common.users.Session;
import com.oblania.common.users.UserInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import me.android.tools.Quick;
import me.android.tools.reflect.Async.Observer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PassengerServiceImpl implements PassengerService {
	/**
	 * Preference keys for the session file; PREFS_ID, the class's full name, is the file name.
	 * FIRSTNAME, LASTNAME and PHONE are written by both the credentials and the settings blocks of
	 * saveSession.
	 */
	interface STORAGE {
		String PREFS_ID = PassengerServiceImpl.class.getName();
		String FIRSTNAME = "firstName";
		String LASTNAME = "lastName";
		String NOTIFICATION_SSD = "isToShowNotification";
		String EMAIL = "email";
		String PASSWORD = "password";
		String RTAXI = "rtaxi";
		String RTAXIID = "rtaxiId";
		String ID = "id";
		String TOKEN = "token";
		String PHONE = "phone";
		String CITY_NAME = "cityName";
		String CITY_VALUE = "cityValue";
		String RTAXI_LAT = "lat";
		String RTAXI_LNG = "lng";
		String REGISTRATION_KEY = "registrationKey";
		String MOBILE_PAYMENT = "mobilePayments";
		String REQUIRES_DESTINATION = "dest";
		String IS_CC = "is_cc";
		String LANG = "lang";
		String TIMEZONE = "timeZone";
		String ADMINCODE = "adminCode";
		String USEADMINCODE = "useAdminCode";
		String COUNTRYCODE = "countryCode";
		String COUNTRY = "country";
		String CURRENCY = "currency";
	}

	/**
	 * Volatile so each assignment is seen by other threads; whole-session reads and writes are
	 * serialized by the synchronized restore, save and clear methods.
	 */
	volatile UserSettings settings;
	volatile Session currentSession;
	volatile Credentials currentCredentials;
	volatile Boolean isToShowNotification;
	volatile String registrationKey;
	volatile CityResponse currentCity;
	/**
	 * Taxi base location; it is stored as two floats, so a restored value carries float precision
	 * only.
	 */
	private RTaxiLocation rtaxiLocation;

	/**
	 * Single instance, created lazily by getInstance.
	 */
	static PassengerServiceImpl instance;
	static final String UNDEFINED = "";

	/**
	 * Builds and sends the HTTP requests; each method here passes the reply to handleResponse, a
	 * payment parser or its own status check.
	 */
	final PassengerRequestMaker wrm = new PassengerRequestMaker();
	final Context ctx;

	/**
	 * Keeps only the application context, so the long-lived singleton does not hold on to the
	 * component that asked for it. It also loads any saved session at once, so the getters are
	 * filled before any server call.
	 */
	private PassengerServiceImpl(final Context ctx) {
		super();
		this.ctx = ctx.getApplicationContext();
		restoreSession();
	}

	/**
	 * Synchronized so two first callers cannot build two instances; the context of the first call
	 * is the one kept and later ones are ignored.
	 */
	public synchronized static PassengerServiceImpl getInstance(final Context ctx) {
		if (instance != null)
			return instance;
		return instance = new PassengerServiceImpl(ctx);
	}

	/**
	 * Getters return the live fields without reloading; requireSession is what refreshes them from
	 * disk.
	 */
	public RTaxiLocation rTaxiLocation() {
		return rtaxiLocation;
	}

	public Session session() {
		return currentSession;
	}

	public Credentials credentials() {
		return currentCredentials;
	}

	@Override
	public UserInfo userInfo() {
		return currentCredentials;
	}

	public UserSettings settings() {
		return settings;
	}

	/**
	 * Each setter replaces one field and then rewrites the whole preference file through
	 * saveSession, so every key is rewritten on each change.
	 */
	public void setSettings(final UserSettings set) {
		settings = set;
		saveSession();
	}

	public CityResponse city() {
		return currentCity;
	}

	public void setRTaxiLocation(RTaxiLocation rtaxiLocation) {
		this.rtaxiLocation = rtaxiLocation;
		saveSession();
	}

	public void setCity(final CityResponse city) {
		currentCity = city;
		saveSession();
	}

	public String registrationKey() {
		return registrationKey;
	}

	public void setRegistration(final String key) {
		registrationKey = key;
		saveSession();
	}

	public void setCredentials(final Credentials set) {
		currentCredentials = set;
		saveSession();
	}

	/**
	 * Opens the private session file. requireSession calls this before each request, so stored
	 * values replace whatever the fields held in memory.
	 */
	public void restoreSession() {
		restoreSession(ctx.getSharedPreferences(STORAGE.PREFS_ID, Context.MODE_PRIVATE));
	}

	/**
	 * Each field is rebuilt only when its marker key exists, otherwise it becomes null: EMAIL
	 * marks credentials, TOKEN the session, PHONE the settings, CITY_NAME the city and RTAXI_LAT
	 * the location. A missing notification key gives false and a missing registration key gives
	 * UNDEFINED, so those two are not null after a restore.
	 */
	synchronized void restoreSession(final SharedPreferences sp) {
		currentCredentials = sp.contains(STORAGE.EMAIL) ? new Credentials(sp.getString(STORAGE.EMAIL, UNDEFINED), sp.getString(STORAGE.PASSWORD, UNDEFINED),
				sp.getString(STORAGE.RTAXI, UNDEFINED), sp.getString(STORAGE.ID, UNDEFINED), sp.getString(STORAGE.RTAXIID, UNDEFINED), sp.getBoolean(
						STORAGE.IS_CC, false), sp.getBoolean(STORAGE.REQUIRES_DESTINATION, false), sp.getBoolean(STORAGE.MOBILE_PAYMENT, false),
				sp.getString(STORAGE.LANG, UNDEFINED), sp.getString(STORAGE.TIMEZONE, UNDEFINED), sp.getString(STORAGE.ADMINCODE, UNDEFINED), sp
						.getString(STORAGE.COUNTRYCODE, UNDEFINED), sp.getString(STORAGE.COUNTRY, UNDEFINED), sp.getString(STORAGE.CURRENCY, UNDEFINED),
				sp.getBoolean(STORAGE.USEADMINCODE, false)) : null;

		isToShowNotification = sp.contains(STORAGE.NOTIFICATION_SSD) ? sp.getBoolean(STORAGE.NOTIFICATION_SSD, false) : false;

		currentSession = sp.contains(STORAGE.TOKEN) ? new Session(sp.getString(STORAGE.TOKEN, UNDEFINED)) : null;

		settings = sp.contains(STORAGE.PHONE) ? new UserSettings(sp.getString(STORAGE.FIRSTNAME, UNDEFINED), sp.getString(STORAGE.LASTNAME, UNDEFINED),
				sp.getString(STORAGE.PHONE, UNDEFINED)) : null;

		registrationKey = sp.contains(STORAGE.REGISTRATION_KEY) ? sp.getString(STORAGE.REGISTRATION_KEY, "") : UNDEFINED;

		currentCity = sp.contains(STORAGE.CITY_NAME) ? new CityResponse(sp.getString(STORAGE.CITY_NAME, UNDEFINED), sp.getString(STORAGE.CITY_VALUE,
				UNDEFINED)) : null;

		// The location was saved with putFloat, so it is read back as float and widened to double.
		rtaxiLocation = sp.contains(STORAGE.RTAXI_LAT) ? new RTaxiLocation((double) sp.getFloat(STORAGE.RTAXI_LAT, 0), (double) sp.getFloat(
				STORAGE.RTAXI_LNG, 0)) : null;
	}

	/**
	 * Opens an editor on the session file; the overload fills it and commits.
	 */
	public void saveSession() {
		saveSession(ctx.getSharedPreferences(STORAGE.PREFS_ID, Context.MODE_PRIVATE).edit());
	}

	/**
	 * Writes every field, or removes its keys when the field is null, then commits once, so the
	 * file matches memory after a save.
	 */
	synchronized void saveSession(final SharedPreferences.Editor ed) {
		final CityResponse city = city();
		if (city != null) {
			ed.putString(STORAGE.CITY_NAME, city.name).putString(STORAGE.CITY_VALUE, city.value);
		} else {
			ed.remove(STORAGE.CITY_NAME).remove(STORAGE.CITY_VALUE);
		}

		final RTaxiLocation rtaxiLoc = rTaxiLocation();
		if (rtaxiLoc != null) {
			ed.putFloat(STORAGE.RTAXI_LAT, rtaxiLoc.lat).putFloat(STORAGE.RTAXI_LNG, rtaxiLoc.lng);
		} else {
			ed.remove(STORAGE.RTAXI_LAT).remove(STORAGE.RTAXI_LNG);
		}

		if (isToShowNotification != null) {
			ed.putBoolean(STORAGE.NOTIFICATION_SSD, isToShowNotification);
		} else
			ed.remove(STORAGE.NOTIFICATION_SSD);

		final Credentials c = credentials();
		if (c != null) {
			ed.putString(STORAGE.EMAIL, c.email).putString(STORAGE.PASSWORD, c.password).putString(STORAGE.RTAXI, c.rtaxi).putString(STORAGE.FIRSTNAME,
					c.firstName).putString(STORAGE.LASTNAME, c.lastName).putString(STORAGE.PHONE, c.phone)
					.putString(STORAGE.ID, c.id).putString(STORAGE.RTAXIID, c.rtaxiId).putBoolean(STORAGE.IS_CC, c.is_cc)
					.putBoolean(STORAGE.USEADMINCODE, c.useAdminCode).putBoolean(STORAGE.REQUIRES_DESTINATION, c.hasDestinationRequired)
					.putBoolean(STORAGE.MOBILE_PAYMENT, c.hasMobilePayments).putString(STORAGE.LANG, c.lang).putString(STORAGE.TIMEZONE, c.timeZone)
					.putString(STORAGE.ADMINCODE, c.adminCode).putString(STORAGE.COUNTRYCODE, c.countryCode).putString(STORAGE.COUNTRY, c.country)
					.putString(STORAGE.CURRENCY, c.currency);
		} else {
			ed.remove(STORAGE.EMAIL).remove(STORAGE.PASSWORD).remove(STORAGE.RTAXI).remove(STORAGE.ID).remove(STORAGE.PHONE)
					.remove(STORAGE.FIRSTNAME).remove(STORAGE.LASTNAME).remove(STORAGE.RTAXIID)
					.remove(STORAGE.IS_CC).remove(STORAGE.REQUIRES_DESTINATION).remove(STORAGE.MOBILE_PAYMENT).remove(STORAGE.USEADMINCODE)
					.remove(STORAGE.LANG).remove(STORAGE.TIMEZONE).remove(STORAGE.ADMINCODE).remove(STORAGE.COUNTRYCODE).remove(STORAGE.COUNTRY)
					.remove(STORAGE.CURRENCY);
		}

		final Session s = session();
		if (s != null) {
			ed.putString(STORAGE.TOKEN, s.token);
		} else
			ed.remove(STORAGE.TOKEN);

		// UNDEFINED counts as no key, so restoring an absent key and saving again does not create
		// one.
		if (registrationKey == null || registrationKey.equals(UNDEFINED))
			ed.remove(STORAGE.REGISTRATION_KEY);
		else
			ed.putString(STORAGE.REGISTRATION_KEY, registrationKey);

		// This block runs after the credentials block, so its names and phone overwrite the ones
		// taken from credentials, and null settings remove those keys even when credentials just
		// wrote them.
		final UserSettings set = settings();
		if (set != null) {
			ed.putString(STORAGE.PHONE, set.phone).putString(STORAGE.FIRSTNAME, set.firstName).putString(STORAGE.LASTNAME, set.lastName);
		} else {
			ed.remove(STORAGE.PHONE).remove(STORAGE.FIRSTNAME).remove(STORAGE.LASTNAME);
		}
		// commit writes synchronously and returns only after the file is stored.
		ed.commit();
	}

	public synchronized void clearSession() {
		clearSession(ctx.getSharedPreferences(STORAGE.PREFS_ID, Context.MODE_PRIVATE).edit());
	}

	/**
	 * Removes the keys of each field that is non-null in memory, then nulls credentials, session,
	 * city, settings and registration key before committing. rtaxiLocation and
	 * isToShowNotification keep their in-memory values.
	 */
	synchronized void clearSession(final SharedPreferences.Editor ed) {
		final CityResponse city = city();
		if (city != null) {
			ed.remove(STORAGE.CITY_NAME).remove(STORAGE.CITY_VALUE);
		}

		final RTaxiLocation rtaxiLoc = rTaxiLocation();
		if (rtaxiLoc != null) {
			ed.remove(STORAGE.RTAXI_LAT).remove(STORAGE.RTAXI_LNG);
		}

		final Credentials c = credentials();
		if (c != null) {
			ed.remove(STORAGE.EMAIL).remove(STORAGE.PASSWORD).remove(STORAGE.RTAXI).remove(STORAGE.ID).remove(STORAGE.RTAXIID).remove(STORAGE.IS_CC)
					.remove(STORAGE.REQUIRES_DESTINATION).remove(STORAGE.MOBILE_PAYMENT).remove(STORAGE.LANG).remove(STORAGE.TIMEZONE)
					.remove(STORAGE.ADMINCODE).remove(STORAGE.USEADMINCODE).remove(STORAGE.COUNTRYCODE).remove(STORAGE.COUNTRY).remove(STORAGE.CURRENCY);
		}

		final Session s = session();

		if (isToShowNotification != null) {
			ed.remove(STORAGE.NOTIFICATION_SSD);
		}

		if (s != null)
			ed.remove(STORAGE.TOKEN);

		final UserSettings set = settings();
		if (set != null) {
			ed.remove(STORAGE.PHONE).remove(STORAGE.FIRSTNAME).remove(STORAGE.LASTNAME);
		}

		final String regKey = registrationKey();
		if (regKey != null) {
			ed.remove(STORAGE.REGISTRATION_KEY);
		}
		currentCredentials = null;
		currentSession = null;
		currentCity = null;
		settings = null;
		registrationKey = null;

		ed.commit();
	}

	/**
	 * Sends the signup, then builds the session, credentials and settings from the request's own
	 * email, password and names plus the ids and flags the server returned; is_cc always starts
	 * false here. A failing status throws from handleResponse before any field changes.
	 */
	public Session signup(final SignupRequest info, final Observer<Session> observer) {
		final SessionWithPassResponse sess = handleResponse(wrm.signup(info), SessionWithPassResponse.class);
		currentSession = sess.toSession();
		currentCredentials = new Credentials(info.email, info.password, info.rtaxi, sess.id, sess.rtaxiId, false, sess.is_required_zone,
				sess.has_mobile_payment, sess.lang, sess.time_zone, sess.admin_code, sess.country_code, sess.country, sess.currency, sess.useAdminCode);
		settings = new UserSettings(info.name, info.lastName, info.phone);
		saveSession();
		return currentSession;
	}

	/**
	 * Copies only email, password and rtaxi into the request. On success it overwrites the
	 * caller's Credentials object in place with the server's profile, so the caller sees the new
	 * values too.
	 */
	public SessionIDResponse login(final Credentials creds, final Observer<SessionIDResponse> observer) {
		final LoginRequest info = new LoginRequest();
		info.email = creds.email;
		info.password = creds.password;
		info.rtaxi = creds.rtaxi;
		final HttpResponse httpResponse = wrm.login(info);
		final SessionIDResponse response = handleResponse(httpResponse, SessionIDResponse.class);
		currentSession = response.toSession();
		creds.id = response.id;
		creds.rtaxiId = response.rtaxiId;
		creds.is_cc = response.is_cc;
		creds.firstName = response.firstName;
		creds.lastName = response.lastName;
		creds.phone = response.phone;
		creds.email = response.email;
		creds.lang = response.lang;
		creds.timeZone = response.time_zone;
		creds.adminCode = response.admin_code;
		creds.useAdminCode = response.useAdminCode;
		creds.countryCode = response.country_code;
		creds.country = response.country;
		creds.currency = response.currency;

		final UserSettings userSettings = new UserSettings(response.firstName, response.lastName, response.phone);
		
		// The boxed flags may be absent in the reply; null maps to false instead of unboxing into
		// a NullPointerException.
		creds.hasDestinationRequired = (response.is_required_zone == null) ? false : response.is_required_zone.booleanValue();
		creds.hasMobilePayments = (response.has_mobile_payment == null) ? false : response.has_mobile_payment.booleanValue();
		currentCredentials = creds;
		settings = userSettings;

		// The company phone goes to the app's shared settings file under app_phone rather than
		// this session file, so clearSession leaves it in place.
		if (response.companyPhone != null) {
			SharedPreferences pref = TRApplication.getContext().getSharedPreferences(CommonSettings.NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("app_phone", response.companyPhone).commit();
		}

		// Only lat is checked. setRTaxiLocation saves once here, and the saveSession below saves
		// again with the new credentials.
		if (response.lat != null) {
			setRTaxiLocation(new RTaxiLocation(response.lat, response.lng));
		}

		saveSession();
		return response;
	}

	/**
	 * requireSession runs first and may already log in when no token is stored. This then logs in
	 * again with the stored credentials regardless and keeps only the new token, leaving
	 * credentials untouched.
	 */
	public void renewSession() {
		requireSession();
		final LoginRequest loginRequest = new LoginRequest();
		loginRequest.email = currentCredentials.email;
		loginRequest.password = currentCredentials.password;
		loginRequest.rtaxi = currentCredentials.rtaxi;
		currentSession = handleResponse(wrm.login(loginRequest), SessionIDResponse.class).toSession();
		saveSession();
	}

	/**
	 * Reloads from preferences and returns the stored token if there is one. Otherwise it logs in
	 * with the stored credentials, which also saves them. With neither token nor credentials it
	 * throws NotLoggedInException, so callers fail before sending anything.
	 */
	Session requireSession() {
		restoreSession();
		Session currentSession;
		if (this.currentSession != null) {
			currentSession = this.currentSession;
		} else {
			if (currentCredentials == null) {
				throw new NotLoggedInException();
			} else
				currentSession = login(currentCredentials, null).toSession();
		}

		return currentSession;
	}

	/**
	 * Status-only check for calls whose reply body is not needed.
	 */
	Response handleResponse(final HttpResponse response) throws ResponseStatusException {
		return handleResponse(response, Response.class);
	}

	@SuppressWarnings("unchecked")
	public String readResponse(HttpResponse response) {
		try {
			return Quick.readInputSream(response.getEntity().getContent(), HTTP.UTF_8);
		} catch (Exception ex) {
			throw new ServiceException(ex);
		}
	}

	<T extends Response> T handleResponse(final HttpResponse response, final Class<T> encodedType) throws ResponseStatusException {
		
		// Read failures are reported to Mint and rethrown unchanged, so callers see the same
		// ServiceException.
		String rBody = null;
		
		try {
			rBody = readResponse(response);
		} catch (ServiceException ex) {
			Mint.logException(ex);
			ex.printStackTrace();
			throw ex;
		}

		T result;

		// BodyResponse callers want the raw JSON, so this branch keeps the whole text instead of
		// mapping it onto fields.
		if (encodedType == BodyResponse.class) {

			// Only the status is parsed here; the raw body is handed back for the caller to read
			final T encodedObject = (T) fromJSON(rBody, SessionResponse.class);
			if (encodedObject.status != 100) {
				throw new ResponseStatusException(encodedObject.status);
			}

			final BodyResponse bodyResponse = new BodyResponse();
			result = (T) bodyResponse;
			bodyResponse.body = rBody;
			bodyResponse.status = encodedObject.status;

		} else {

			// Any status other than 100 throws. For example, a reply with status 3 raises
			// ResponseStatusException(3), which the retrying callers pass on, while status 1 leads
			// them to log in again.
			final T encodedObject = fromJSON(rBody, encodedType);
			if (encodedObject.status != 100) {
				throw new ResponseStatusException(encodedObject.status);
			}

			result = encodedObject;
		}

		return result;
	}

	/**
	 * Payment replies are judged by the HTTP status, not a JSON status. The body is read first,
	 * then anything but 200 throws with that HTTP code. Each result field is looked up by its
	 * dotted key in the decoded body and is null when absent.
	 */
	private PaymentResponse handleAdyenPayment(HttpResponse response) {

		final String paymentResponse = parsePaymentResponse(response);
		final PaymentResponse res = new PaymentResponse();
		res.status = response.getStatusLine().getStatusCode();
		if (res.status != 200) {
			throw new ResponseStatusException(res.status);
		}

		Map<String, String> paymentResult = getPaymentBodyMap(paymentResponse);

		res.authCode = paymentResult.get("paymentResult.authCode");
		res.pspReference = paymentResult.get("paymentResult.pspReference");
		res.resultCode = paymentResult.get("paymentResult.resultCode");
		res.refusalReason = paymentResult.get("paymentResult.refusalReason");

		return res;
	}

	/**
	 * Same flow as the payment reply, but an empty body returns a response carrying only the
	 * status, and only the first stored detail, index 0, is read.
	 */
	private RecurringPaymentsResponse handleRecurringDetails(HttpResponse response) {

		final String paymentResponse = parsePaymentResponse(response);
		final RecurringPaymentsResponse res = new RecurringPaymentsResponse();
		res.status = response.getStatusLine().getStatusCode();
		if (res.status != 200) {
			throw new ResponseStatusException(res.status);
		}

		if (paymentResponse.length() == 0)
			return res;

		Map<String, String> recurringResult = getPaymentBodyMap(paymentResponse);
		res.cardNumber = recurringResult.get("recurringDetailsResult.details.0.card.number");
		res.recurringReference = recurringResult.get("recurringDetailsResult.details.0.recurringDetailReference");
		res.expiryMonth = recurringResult.get("recurringDetailsResult.details.0.card.expiryMonth");
		res.expiryYear = recurringResult.get("recurringDetailsResult.details.0.card.expiryYear");
		res.holderName = recurringResult.get("recurringDetailsResult.details.0.card.holderName");

		return res;
	}

	// The payment reply is a JSON array whose first element carries a query-string encoded "body"
	private Map<String, String> getPaymentBodyMap(final String paymentResponse) {
		// Only element 0 is read. A malformed array, an empty array or a missing body field each
		// raise JSONException, which is reported to Mint and wrapped in ServiceException.
		final JSONArray arrayResponse;
		final String body;
		try {
			arrayResponse = new JSONArray(paymentResponse);
			body = arrayResponse.getJSONObject(0).getString("body");
		} catch (JSONException ex) {
			Mint.logException(ex);
			ex.printStackTrace();
			throw new ServiceException(ex);
		}

		Map<String, String> bodyMap;

		// UnsupportedEncodingException here is likewise reported and wrapped.
		try {
			bodyMap = parseQueryString(body);
		} catch (UnsupportedEncodingException e) {
			Mint.logException(e);
			e.printStackTrace();
			throw new ServiceException(e);
		}
		return bodyMap;
	}

	/**
	 * Reads the entity with EntityUtils as UTF-8; parse and I/O failures are each reported to Mint
	 * and wrapped in ServiceException.
	 */
	private String parsePaymentResponse(HttpResponse response) {

		String paymentResponse;
		try {
			paymentResponse = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
		} catch (ParseException e) {
			Mint.logException(e);
			e.printStackTrace();
			throw new ServiceException(e);
		} catch (IOException e) {
			Mint.logException(e);
			e.printStackTrace();
			throw new ServiceException(e);
		}

		return paymentResponse;
	}

	/**
	 * Splits on & and then on =, decoding both sides as UTF-8. A pair with no = maps to an empty
	 * value, and a repeated key keeps its last value. For example, a=1&b=x%20y&c gives a→1, b→"x
	 * y" and c→empty.
	 */
	private Map<String, String> parseQueryString(String queryString) throws UnsupportedEncodingException {

		final Map<String, String> parameters = new HashMap<String, String>();
		final String[] pairs = queryString.split("&");
		for (final String pair : pairs) {
			final String[] keyval = pair.split("=");
			parameters.put(URLDecoder.decode(keyval[0], HTTP.UTF_8), keyval.length > 1 ? URLDecoder.decode(keyval[1], HTTP.UTF_8) : "");
		}

		return parameters;
	}

	/**
	 * Attaches a device record built from the stored registration key, then sends the trip with
	 * the current token. The retry reads currentSession again after renewSession, so it carries
	 * the new token, and a second failure propagates without another retry.
	 */
	public IdResponse createTrip(final TripCustomerRequest trip, String paymentReference, Observer<IdResponse> o) {
		requireSession();
		trip.device = new DeviceRequestInfo(registrationKey);
		try {
			return handleResponse(wrm.createTrip(currentSession.token, trip, paymentReference), IdResponse.class);
		} catch (ResponseStatusException ex) {
			// Status 1 means the session expired: log in again and retry once
			if (ex.status == 1) {
				renewSession();
				return handleResponse(wrm.createTrip(currentSession.token, trip, paymentReference), IdResponse.class);
			} else
				throw new ResponseStatusException(ex.status);
		}
	}

	/**
	 * Trip without a payment reference; the request maker receives null for it.
	 */
	public IdResponse createTrip(final TripCustomerRequest trip, Observer<IdResponse> o) {
		return createTrip(trip, null, o);
	}
	
	/**
	 * Sends only the device key taken from the registration key, not a full device record, along
	 * with the token and the operation id; the same single retry applies.
	 */
	public void createTripWithOtherTrip(long opId, Observer<Void> o) {
		requireSession();
		DeviceRequestInfo device = new DeviceRequestInfo(registrationKey);
		
		try {
			handleResponse(wrm.createTripWithOtherTrip(currentSession.token, device.deviceKey, opId));
		} catch (ResponseStatusException ex) {
			if (ex.status == 1) { 
				renewSession();
				handleResponse(wrm.createTripWithOtherTrip(currentSession.token, device.deviceKey, opId));
			} else
				throw new ResponseStatusException(ex.status);
		}
		
	}

	/**
	 * Same single retry on status 1 as createTrip.
	 */
	public MilesResponse getMiles(Observer<MilesResponse> o) {
		requireSession();
		try {
			return handleResponse(wrm.getMiles(currentSession.token), MilesResponse.class);
		} catch (ResponseStatusException ex) {
			if (ex.status == 1) {
				renewSession();
				return handleResponse(wrm.getMiles(currentSession.token), MilesResponse.class);
			} else
				throw new ResponseStatusException(ex.status);
		}
	}

	/**
	 * The returned session replaces the one in memory but is not written to preferences here.
	 */
	public Session forgotPassword(final String email, final String rtaxi, final Observer<Session> o) {
		return currentSession = handleResponse(wrm.forgotPassword(email, rtaxi), SessionResponse.class).toSession();
	}

	/**
	 * Local settings change only after the server accepts the edit, so a thrown status leaves the
	 * old name and phone in memory and on disk.
	 */
	public void editSettings(final String firstName, final String lastName, final String phone, final Observer<Void> o) {
		requireSession();
		try {
			handleResponse(wrm.editSettings(firstName, lastName, phone, currentSession.token));
		} catch (ResponseStatusException ex) {
			if (ex.status == 1) {
				renewSession();
				handleResponse(wrm.editSettings(firstName, lastName, phone, currentSession.token));
			} else
				throw new ResponseStatusException(ex.status);
		}
		settings = new UserSettings(firstName, lastName, phone);
		saveSession();
	}

	/**
	 * Needs no session. A non-200 reply yields null instead of an exception, and any failure,
	 * including a ServiceException from reading, is wrapped in a new ServiceException.
	 */
	public AddressGoogleResponse geocodeGoogle(final String lat, final String lng, Observer<AddressGoogleResponse> o) {

		try {
			final HttpResponse response = wrm.geocodeGoogle(lat, lng);

			AddressGoogleResponse listPoints = null;

			if (response.getStatusLine().getStatusCode() == 200) {
				listPoints = new AddressGoogleResponse(readResponse(response));
			}

			return listPoints;

		} catch (Exception ex) {
			throw new ServiceException(ex);
		}

	}

	/**
	 * Same device attachment and single retry as createTrip, sent as the scheduled-trip request.
	 */
	public IdResponse programmedTrip(final TripCustomerRequest trip, String paymentReference, final Observer<IdResponse> observer) {
		requireSession();
		trip.device = new DeviceRequestInfo(registrationKey);
		try {
			return handleResponse(wrm.programmedTrip(currentSession.token, trip, paymentReference), IdResponse.class);
		} catch (ResponseStatusException ex) {
			if (ex.status == 1) {
				renewSession();
				return handleResponse(wrm.programmedTrip(currentSession.token, trip, paymentReference), IdResponse.class);
			} else
				throw new ResponseStatusException(ex.status);
		}
	}

	/**
	 * Sends the rating for the given operation. Only the server's status is checked, with one
	 * retry on status 1.
	 */
	public void calificateUser(final Long opId, final Integer rating, final Observer<Void> o) {
		requireSession();
		try {
			handleResponse(wrm.calificateTrip(currentSession.token, opId, rating));
		} catch (ResponseStatusException ex) {
			if (ex.status == 1) {
				renewSession();
				handleResponse(wrm.calificateTrip(currentSession.token, opId, rating));
			} else
				throw new ResponseStatusException(ex.status);

		}
	}

	/**
	 * Status-checked confirmation of an amount for an operation, with the same single retry on
	 * status 1.
	 */
	public void confirmAmount(final int opId, final Integer confirmAmount, final Observer<Void> o) {
		Log.i("test", "test");
		requireSession();
		try {
			handleResponse(wrm.confirmAmount(currentSession.token, opId, confirmAmount));
		} catch (ResponseStatusException ex) {
			if (ex.status == 1) {
				renewSession();
				handleResponse(wrm.confirmAmount(currentSession.token, opId, confirmAmount));
			} else
				throw new ResponseStatusException(ex.status);

		}
	}

	/**
	 * Uses the in-memory token directly and has no re-login retry. It returns null when the
	 * request throws, when the HTTP status is not 200, or when the JSON has no numeric amount; the
	 * last case is reported to Mint.
	 */
	public Double calculateCost(final String from, final String to, final Observer<Double> o) {
		Double d = null;
		HttpResponse response;
		
		try {
			response = wrm.calculateCost(currentSession.token, from, to);
		} catch (ServiceException | UnsupportedEncodingException e) {
			return d;
		}
		
		if (response.getStatusLine().getStatusCode() == 200) {
			try {			
				d = new JSONObject(readResponse(response)).getDouble("amount");
			} catch (JSONException e) {
				Mint.logException(e);
				e.printStackTrace();
			}
		}
		return d;
	}

	/**
	 * Needs no session and bypasses handleResponse: any non-200 status or read failure throws
	 * ResponseStatusException(5). decodeByteArray returns null when the bytes are not an image
	 * Android can decode.
	 */
	public Bitmap getDriverPhoto(final String email, final Observer<Bitmap> o) {
		final HttpResponse response = wrm.getDriverPhoto(email);

		final StatusLine statusLine = response.getStatusLine();
		if (statusLine.getStatusCode() != 200) {
			throw new ResponseStatusException(5);
		}
		final HttpEntity entity = response.getEntity();

		byte[] bytes;
		try {
			bytes = EntityUtils.toByteArray(entity);
		} catch (IOException e) {
			throw new ResponseStatusException(5);
		}
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/**
	 * Like getDriverPhoto but for the logged-in user. It checks the HTTP status rather than a JSON
	 * status, so there is no re-login retry.
	 */
	public Bitmap getPhoto(final Observer<Bitmap> o) {
		requireSession();
		
		final HttpResponse response = wrm.getPhoto(currentSession.token);

		final StatusLine statusLine = response.getStatusLine();
		if (statusLine.getStatusCode() != 200) {
			throw new ResponseStatusException(5);
		}
		final HttpEntity entity = response.getEntity();

		byte[] bytes;
		try {
			bytes = EntityUtils.toByteArray(entity);
		} catch (IOException e) {
			throw new ResponseStatusException(5);
		}
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/**
	 * The upload is checked by JSON status and resent once after renewing on status 1.
	 */
	public void uploadPhoto(final Bitmap bitmapOrg, final Observer<Void> o) {
		requireSession();
		try {
			handleResponse(wrm.uploadPhoto(currentSession.token, bitmapOrg));
		} catch (ResponseStatusException ex) {
			if (ex.status == 1) {
				renewSession();
				handleResponse(wrm.uploadPhoto(currentSession.token, bitmapOrg));
			} else
				throw new ResponseStatusException(ex.status);
		}
	}

	/**
	 * Returns the decoded driver status for the operation, with the same single retry.
	 */
	public DriverStatusInfoResponse getInfoForTransaction(final Long opId, final Observer<DriverStatusInfoResponse> o) {
		requireSession();
		try {
			return handleResponse(wrm.getInfoForTransaction(currentSession.token, opId), DriverStatusInfoResponse.class);
		} catch (ResponseStatusException ex) {
			
			if (ex.status == 1) {
				renewSession();
				return handleResponse(wrm.getInfoForTransaction(currentSession.token, opId), DriverStatusInfoResponse.class);
			} else
				throw new ResponseStatusException(ex.status);
			
		}
	}

	/**
	 * Availability check for an email; like forgotPassword, it replaces the in-memory session
	 * without saving it.
	 */
	public Session checkMail(final String email, final String rtaxi, final Observer<Session> o) {
		return currentSession = handleResponse(wrm.isAvailable(email, rtaxi), SessionResponse.class).toSession();
	}

	/**
	 * Persists immediately. Passing null removes the key on save, and the next restore then reads
	 * false.
	 */
	public void setShowNotification(Boolean hasNeedToShow) {
		isToShowNotification = hasNeedToShow;
		saveSession();
	}

	/**
	 * Turns the raw text kept by the BodyResponse branch into a JSON object; malformed text
	 * becomes a ServiceException.
	 */
	private JSONObject parseBody(final BodyResponse response) {
		try {
			return new JSONObject(response.body);
		} catch (final Exception e) {
			throw new ServiceException(e);
		}
	}
	
	/**
	 * Payment calls need no session, and the environment string comes from app resources. A status
	 * failure is rethrown as a fresh exception with the same status.
	 */
	@Override
	public PaymentResponse processPaymentEncrypted(String currency, int amount, String merchantAccount, String reference, String cardData, String shopperEmail,
			String shopperId, boolean isRecurring, Observer<PaymentResponse> o) {

		try {
			return this.handleAdyenPayment(wrm.processPaymentEncrypted(currency, amount, merchantAccount, reference, cardData, shopperEmail, shopperId,
					TRApplication.getContext().getString(R.string.adyen_environ), isRecurring));
		} catch (ResponseStatusException ex) {
			throw new ResponseStatusException(ex.status);
		}

	}

	/**
	 * Recurring charge with a stored reference and a CVC, handled by the same HTTP-status parser
	 * as the encrypted payment.
	 */
	@Override
	public PaymentResponse processPaymentRecurring(String currency, double amount, String merchantAccount, String reference, String shopperEmail,
			String shopperId, String recurringReference, String cvc, Observer<PaymentResponse> o) {

		try {
			return this.handleAdyenPayment(wrm.processPaymentRecurring(currency, amount, merchantAccount, reference, shopperEmail, shopperId,
					recurringReference, cvc, TRApplication.getContext().getString(R.string.adyen_environ)));
		} catch (ResponseStatusException ex) {
			throw new ResponseStatusException(ex.status);
		}

	}

	/**
	 * Fetches saved card details; see handleRecurringDetails for the empty-body case.
	 */
	@Override
	public RecurringPaymentsResponse retrieveRecurringDetails(String merchantAccount, String shopperEmail, String shopperId, Observer<RecurringPaymentsResponse> o) {

		try {
			return this.handleRecurringDetails(wrm.retrieveRecurringDetails(merchantAccount, shopperEmail, shopperId,
					TRApplication.getContext().getString(R.string.adyen_environ)));
		} catch (ResponseStatusException ex) {
			throw new ResponseStatusException(ex.status);
		}

	}

	/**
	 * handleResponse checks the JSON status through the BodyResponse branch, and parseBody returns
	 * the whole reply as JSON. The page is passed through as given.
	 */
	@Override
	public JSONObject getOperationHistory(String page, Observer<JSONObject> o) {
		requireSession();
		try {
			return parseBody(handleResponse(wrm.getOperationHistory(currentSession.token, page), BodyResponse.class));
		} catch (ResponseStatusException ex) {
			if (ex.status == 1) {
				renewSession();
				return parseBody(handleResponse(wrm.getOperationHistory(currentSession.token, page), BodyResponse.class));
			} else
				throw new ResponseStatusException(ex.status);
		}
	}
	
	/**
	 * Same flow as getOperationHistory, for scheduled operations.
	 */
	@Override
	public JSONObject getScheduledOperations(String page, Observer<JSONObject> o) {
		requireSession();
		try {
			return parseBody(handleResponse(wrm.getScheduledOperations(currentSession.token, page), BodyResponse.class));
		} catch (ResponseStatusException ex) {
			if (ex.status == 1) {
				renewSession();
				return parseBody(handleResponse(wrm.getScheduledOperations(currentSession.token, page), BodyResponse.class));
			} else
				throw new ResponseStatusException(ex.status);
		}
	}
}
