/*
 * Builds the passenger app's backend HTTP calls: each public method turns its arguments into a
 * parameter map and hands it, with a Content-Type header map and an encoding, to the inherited get
 * or post. Endpoint URLs come from the nested API class, which adds paths to hosts inherited from
 * CommonSettings.API. The protected sessionGet and get overloads form a chain that adds "token"
 * and, when a request object is given, its "json" to one mutable map, then reach the inherited
 * four-argument get. uploadPhoto alone builds and sends its own POST.
 */
package com.zenvobex.backend.service;

import android.graphics.Bitmap;
import android.util.Base64;

import com.elvavo.Exceptions;
import com.elvavo.WebRequestMaker;
import com.splunk.mint.Mint;
import com.oblania.common.application.CommonSettings;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import me.android.tools.Quick;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class PassengerRequestMaker extends WebRequestMaker {
	
    /**
     * Most paths hang off HOST under a users, taxi, operation or trip prefix; the payment and cost
     * paths use HOST_SOCKET_HTTP instead. GEOCODE is inherited, not declared here.
     */
    static class API extends CommonSettings.API {
    
        static final String USER = API.HOST + "usersApi/";
        static final String TAXI = API.HOST + "taxiApi/";
        static final String OPERATION = API.HOST + "operationApi/";
        
        static final String TRIP = API.HOST + "tripApi/";
    
        static final String LOGIN = USER + "login/";
        
        static final String SIGNUP = USER + "createUserMinimal/";
        
        static final String LOGOUT = USER + "logout/";

        static final String FORGOTPASSWORD = USER + "forgotPasswordChangePass/";

        /**
         * Same path as EMAIL_AVAILABLE; isAvailable and emailAvailable reach one endpoint.
         */
        static final String ISAVAILABLE = USER + "isAvailable/";
        
        static final String GET_MILES = OPERATION + "getMilles/";
        
        static final String DRIVERPHOTO = TAXI + "displayDriverLogoByEmail/";  
        
        static final String CALIFICATETRIP = OPERATION + "calificateTrip/";
        
        static final String CREATE_TRIP_OPERATION = OPERATION + "createTrip/";
        static final String PROGRAMMED_TRIP_OPERATION = OPERATION + "programmedTrip/";
        
        static final String USERPHOTO = USER + "getPhoto/";
        
        static final String UPLOAD_PHOTO = USER + "uploadPhoto/";
                
        static final String GET_INFO_FOR_TRANSACTION = TAXI + "getInfoForTransaction/";
        
        static final String CREATE_TRIP_WITH_TRIP = OPERATION + "createTripWithFavorite/";
        
        static final String EMAIL_AVAILABLE = USER + "isAvailable/";
        
        static final String EDIT_SETTINGS = USER + "editSettings/";
        
        static final String CHANGE_PASSWORD = USER + "changePassword/";
        
        static final String CONFIRM_AMOUNT = OPERATION + "confirmAmount/";
        
        static final String PAY_TRIP = HOST_SOCKET_HTTP + "payment";
        static final String PAY_TRIP_RECURRING = HOST_SOCKET_HTTP + "paymentRecurring";
        static final String RETRIEVE_CREDIT_CARDS = HOST_SOCKET_HTTP + "recurringDetails";
        static final String CALCULATE_COST = HOST_SOCKET_HTTP + "costCalculator/";
        
        static final String DRIVER_HISTORY = TRIP + "getOperationHistory/";
        static final String DRIVER_SCHEDULED = TRIP + "getOperationScheduled/";
        
    }
		
	public HttpResponse login(UserProtocol.LoginRequest info) {
		// The two-argument get lands in get(url, info, params) with info null, so only this "json"
		// entry is sent, plus the default Content-Type and REQ_ENCODING.
		return get(API.LOGIN, Quick.map("json", info.toJSON()));
	}
    
    public HttpResponse signup(UserProtocol.SignupRequest info) {
        return get(API.SIGNUP, Quick.map(
        		"Content-Type", API.REQ_CONTENT_TYPE),
			Quick.map("json", info.toJSON()),
			API.REQ_ENCODING);
    }

	public HttpResponse editSettings(String firstName, String lastName, String phone, String token) {
		return get(API.EDIT_SETTINGS, Quick.map(
				"Content-Type", API.REQ_CONTENT_TYPE),
					Quick.map(
					"firstName", firstName,
					"lastName" , lastName,
					"phone", phone,
					"token", token),
				API.REQ_ENCODING);
	}

    public HttpResponse logout(String sessionToken) {
        // Goes through the sessionGet chain, which starts from an empty map, so "token" is the
        // only parameter.
        return sessionGet(API.LOGOUT, sessionToken);
    }

    public HttpResponse getDriverPhoto(String email) {
        return get(API.DRIVERPHOTO, Quick.map(
        		"Content-Type", API.REQ_CONTENT_TYPE),
			Quick.map("email", email),
			API.REQ_ENCODING);
    } 
    
    public HttpResponse getPhoto(String token) {
        return get(API.USERPHOTO, Quick.map(
        		"Content-Type", API.REQ_CONTENT_TYPE),
			Quick.map("token", token),
			API.REQ_ENCODING);
    }

    // Sends the bitmap as a Base64 JPEG form field; returns null on failure
    public HttpResponse uploadPhoto(String sessionToken, Bitmap bitmapOrg){
    	// Stays null unless execute returns, so any exception in compressing, encoding or sending
    	// leads to the null return.
    	HttpResponse response = null;
    	
    	try {
    		//Instantiate an HttpClient
    		HttpClient httpclient = new DefaultHttpClient();
    		
    		//Instantiate an HttpPost
    		HttpPost httppost = new HttpPost(API.UPLOAD_PHOTO);
    		
    		ByteArrayOutputStream bao = new ByteArrayOutputStream();
    		// Quality 100 is the highest JPEG setting, so the upload is as large as the encoder
    		// makes it.
    		bitmapOrg.compress(Bitmap.CompressFormat.JPEG, 100, bao);
    		// Base64.DEFAULT breaks the output into lines; the form entity then URL-encodes those
    		// line breaks along with the other characters.
    		String imageBase64=Base64.encodeToString(bao.toByteArray(),Base64.DEFAULT);
    		
    		
    		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    		nameValuePairs.add(new BasicNameValuePair("image", imageBase64));
    		nameValuePairs.add(new BasicNameValuePair("token", sessionToken));
    		
    		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
    		
    		response = httpclient.execute(httppost);
     } catch (Exception e) {
    	Mint.logException(e);
    	e.printStackTrace();
     }
     return response;
        
    }
    
    public HttpResponse calificateTrip(String sessionToken, Long opId, Integer rating) {           
        return get(API.CALIFICATETRIP, Quick.map(
        		"Content-Type", API.REQ_CONTENT_TYPE),
			Quick.map(
				"opId", opId.toString(), 
				"rating", rating.toString(),
				"token", sessionToken),
			API.REQ_ENCODING);
    }
    
    public HttpResponse geocodeGoogle(String lat, String lng) {
        return get(API.GEOCODE,
				Quick.map("Content-Type", API.REQ_CONTENT_TYPE),
				Quick.map(
					"latlng", lat + "," + lng,
					"sensor", "true",
					"language", "es"),
				API.REQ_ENCODING);
    }
    
    public HttpResponse createTrip(
                                    String sessionToken, 
                                    UserProtocol.TripCustomerRequest trip, 
                                    String paymentReference) {
            return get(API.CREATE_TRIP_OPERATION, Quick.map(
            		"Content-Type", API.REQ_CONTENT_TYPE),
				Quick.map(
					"addressFrom", trip.addressFrom.jsonAddressToServer,
					"addressTo", trip.addressTo.jsonAddressToServer,
					"amount", trip.getAmountParsed(), 
					"comments", trip.comments,
					"options", trip.options.jsonOptionsToServer,
					"device", trip.device.jsonDeviceToServer,
					"payment_reference", paymentReference, 
					"token", sessionToken),
				API.REQ_ENCODING);
    }
    
    	public HttpResponse programmedTrip(
                                     String sessionToken, 
                                     UserProtocol.TripCustomerRequest trip, 
                                     String paymentReference) {
		       return get(
	            				API.PROGRAMMED_TRIP_OPERATION, Quick.map(
	            		"Content-Type", API.REQ_CONTENT_TYPE),
				Quick.map(
					"addressFrom", trip.addressFrom.jsonAddressToServer,
					"addressTo", trip.addressTo.jsonAddressToServer,
					"comments", trip.comments,
					"options", trip.options.jsonOptionsToServer,
					"device", trip.device.jsonDeviceToServer,
					"payment_reference", paymentReference,
					"executionTime", trip.executionTime,
					"amount", trip.getAmountParsed(), 
					"token", sessionToken),
				API.REQ_ENCODING);
    	}
    
    
    public HttpResponse isAvailable(String email, String rtaxi) {
    	// With no rtaxi, the key is left out rather than sent empty.
    	if (rtaxi == null) {
            return get(API.ISAVAILABLE, Quick.map(
            		"Content-Type", API.REQ_CONTENT_TYPE),
        			Quick.map("email", email),
        			API.REQ_ENCODING);
    	} else {
            return get(API.ISAVAILABLE, Quick.map(
            		"Content-Type", API.REQ_CONTENT_TYPE),
        			Quick.map(
        				"email", email,
        				"rtaxi", rtaxi), API.REQ_ENCODING);
    	}
    }
    
    public HttpResponse changePassword(String sessionToken, String currentPass, String newPass) {
        // Uses post with a form-encoded UTF-8 Content-Type, not API.REQ_CONTENT_TYPE.
        return post(API.CHANGE_PASSWORD, Quick.map(
        		"Content-Type", "application/x-www-form-urlencoded; charset=UTF-8"),
			Quick.map(
        		"current", currentPass,
			"newPass", newPass,
			"token", sessionToken),
			API.REQ_ENCODING);
    }

    public HttpResponse createTripWithOtherTrip(String sessionToken, String device_key, long tripId) {
		return get(
	            	API.CREATE_TRIP_WITH_TRIP, Quick.map(
	        				"Content-Type", API.REQ_CONTENT_TYPE),
				Quick.map(
					"token", sessionToken,
					"dev", "ANDROID", 
					"keyValue", device_key,
					"id", ""+tripId),
				API.REQ_ENCODING);
    }

    
    // Sends the email as its one parameter
    public HttpResponse emailAvailable(String email) {
    	    
    	    return get(
    				API.EMAIL_AVAILABLE, Quick.map(
    						"Content-Type", API.REQ_CONTENT_TYPE),
    					Quick.map("email", email),
    					API.REQ_ENCODING);
    	}
    
    public HttpResponse forgotPassword(String email, String rtaxi) {              
    	// Same branching as isAvailable: "rtaxi" is only added when it is non-null.
    	if (rtaxi == null) {
            return get(API.FORGOTPASSWORD, Quick.map(
            		"Content-Type", API.REQ_CONTENT_TYPE),
        			Quick.map("email", email),
        			API.REQ_ENCODING);
    	} else {
    		return get(API.FORGOTPASSWORD, Quick.map(
    				"Content-Type", API.REQ_CONTENT_TYPE),
                		Quick.map(
                			"email", email,
                			"rtaxi", rtaxi),
                		API.REQ_ENCODING);
    	}
    }
    
    protected HttpResponse sessionGet(String url, String sessionToken) {
    	// The cast is needed because a bare null matches both the Request and the Map overloads.
    	return sessionGet(url, sessionToken, (UserProtocol.Request)null);
    }
    
    protected HttpResponse sessionGet(String url, String sessionToken, UserProtocol.Request info) {
    	return sessionGet(url, sessionToken, info, Quick.map());
    }
    
    protected HttpResponse sessionGet(String url, String sessionToken, Map<String, String> params) throws Exceptions.ServiceException {
    	return sessionGet(url, sessionToken, null, params);
    }
    
    protected HttpResponse sessionGet(String url, String sessionToken, UserProtocol.Request info, Map<String, String> params) throws Exceptions.ServiceException {
    	// Writes into the caller's map, so the map must be mutable and any "token" already in it
    	// is replaced.
    	params.put("token", sessionToken);
    	
    	return get(url, info, params);
    }
    
    protected HttpResponse get(String url, UserProtocol.Request info) throws Exceptions.ServiceException {
    	return get(url, info, Quick.map());
    }
    
    protected HttpResponse get(String url, Map<String, String> params) throws Exceptions.ServiceException {    	
    	return get(url, null, params);
    }
       
    protected HttpResponse get(String url, UserProtocol.Request info, Map<String, String> params) throws Exceptions.ServiceException {
    	if (info != null) {
    		// Also mutates params; a "json" entry passed in is overwritten when info is non-null.
    		params.put("json", info.toJSON());
    	}
    	
    	return get(url, Quick.map(
    			"Content-Type", API.REQ_CONTENT_TYPE),
			params,
			API.REQ_ENCODING);
    }

    public HttpResponse getMiles(String token) {
        return get(API.GET_MILES, Quick.map(
        		"Content-Type", API.REQ_CONTENT_TYPE),
			Quick.map("token", token),
			API.REQ_ENCODING);
    }

    public HttpResponse getInfoForTransaction(String token, Long opId) {
        return get(API.GET_INFO_FOR_TRANSACTION, Quick.map(
        		"Content-Type", API.REQ_CONTENT_TYPE),
			Quick.map(
				"token", token,
				"id", opId.toString()),
			API.REQ_ENCODING);
    }

    public HttpResponse confirmAmount(String sessionToken, int opId, Integer confirmAmount) {
        return get(API.CONFIRM_AMOUNT, Quick.map(
        		"Content-Type", API.REQ_CONTENT_TYPE),
			Quick.map(
				"opId", Integer.toString(opId),
				"confirmed", confirmAmount.toString(),
				"token", sessionToken),
			API.REQ_ENCODING);
    }
    
    public HttpResponse calculateCost(String sessionToken, String from, String to) throws Exceptions.ServiceException, UnsupportedEncodingException {
        // Each value is URL-encoded as its own path segment, e.g. "Main St" becomes "Main+St", so
        // spaces and slashes cannot break the path. A null argument throws before the request.
        return get(API.CALCULATE_COST + URLEncoder.encode(sessionToken, "UTF-8") + "/" + URLEncoder.encode(from, "UTF-8") + "/" + URLEncoder.encode(to, "UTF-8"), 
    			Quick.map(
    					"Content-Type", API.REQ_CONTENT_TYPE),
    				null,
    				API.REQ_CONTENT_TYPE);
    }

    public HttpResponse retrieveRecurringDetails(String merchantAccount, String shopperEmail, String shopperId, String environment) {
		return post(
				API.RETRIEVE_CREDIT_CARDS, Quick.map(
						"Content-Type", "application/x-www-form-urlencoded; charset=UTF-8"),
					Quick.map(
						"merchantAccount", merchantAccount,
						"shopperReference", shopperId,
						"environment", environment),
					API.REQ_ENCODING);
    }
    
    public HttpResponse processPaymentEncrypted(String currency, int amount, String merchantAccount, String reference, String cardData, String shopperEmail, String shopperId, String environment, boolean isRecurring) {
		Map<String, String> params = Quick.map(
    			"currency", currency,
    			"value", Integer.toString(amount),
    			"merchantAccount", merchantAccount,
    			"reference", reference,
    			"shopperEmail", shopperEmail,
    			"shopperReference", shopperId,
    			"cardData", cardData,
    			"environment", environment);
    
		if (isRecurring) {
			// Only recurring payments get the contract entry; this needs Quick.map to return a
			// mutable map.
			params.put("contract", "ONECLICK");
		}
    
		return post(
				API.PAY_TRIP, Quick.map(
    			"Content-Type", "application/x-www-form-urlencoded; charset=UTF-8"),
				params,
				API.REQ_ENCODING);
    }

    public HttpResponse processPaymentRecurring(String currency, double amount, String merchantAccount, String reference, String shopperEmail, String shopperId, String recurringReference, String cvc, String environment) {
		
    	Map<String, String> params = Quick.map(
    			"action", "Payment.authorise",
    			"currency", currency,
    			"value", Double.toString(amount),
    			"merchantAccount", merchantAccount,
    			"reference", reference,
    			"cardCvc", cvc,
    			"shopperEmail", shopperEmail,
    			"shopperReference", shopperId,
    			"selectedRecurringDetailReference", recurringReference,
    			"environment", environment);
    	
		return post( 
				API.PAY_TRIP_RECURRING
				, Quick.map("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
    			, params
    			, API.REQ_ENCODING);
    }
    
    public HttpResponse getOperationHistory(String sessionToken, String page) {
    	// The page number goes as the caller's string, unchanged.
    	return get(API.DRIVER_HISTORY,
    			Quick.map("Content-Type", API.REQ_CONTENT_TYPE),
    			Quick.map(
    				"page", page,
    				"token", sessionToken),
    			API.REQ_ENCODING);
	
    }
    
    public HttpResponse getScheduledOperations(String sessionToken, String page) {   	
		// Same shape as getOperationHistory, but aimed at the scheduled-operations path.
		return get(API.DRIVER_SCHEDULED,
				Quick.map("Content-Type", API.REQ_CONTENT_TYPE),
				Quick.map(
					"page", page,
					"token", sessionToken),
				API.REQ_ENCODING);
	
    }
}
