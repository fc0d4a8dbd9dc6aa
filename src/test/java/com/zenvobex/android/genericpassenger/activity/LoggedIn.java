package com.zenvobex.android.genericpassenger.activity;

import com.zenvobex.android.genericpassenger.Screens;
import com.zenvobex.backend.model.passenger.Trip;
import com.zenvobex.backend.service.PassengerServiceImpl;
import com.zenvobex.backend.service.UserProtocol;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import taxiserver.TaxiServer;

/**
 * Test rule: the server's stand-in, with a passenger logged in through the app's own login code, and an empty trip form;
 * logged out after (the service is a singleton that outlives each test's application).
 */
final class LoggedIn extends ExternalResource {

    static final String EMAIL = "ana@example.com";

    TaxiServer server;

    @Override
    protected void before() {
        server = Screens.server();
        Screens.login(server, EMAIL);
        Trip.clear();
    }

    @Override
    protected void after() {
        service().clearSession();
        server.stop();
    }

    static PassengerServiceImpl service() {
        return PassengerServiceImpl.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Books a trip through the app's service from number 100 of the street (to nowhere), estimated at 120.5. */
    static long book(String street, double lat, double lng, String executionTime) {
        UserProtocol.TripCustomerRequest trip = new UserProtocol.TripCustomerRequest();
        trip.addressFrom.street = street;
        trip.addressFrom.streetNumber = "100";
        trip.addressFrom.latitude = lat;
        trip.addressFrom.longitude = lng;
        trip.addressFrom.parseJsonAddressToServer();
        trip.comments = "";
        trip.amount = 120.5;
        trip.executionTime = executionTime;
        UserProtocol.IdResponse id = executionTime == null ? service().createTrip(trip, "NONE", null)
                : service().programmedTrip(trip, "NONE", null);
        return Long.parseLong(id.opId);
    }
}
