package com.zenvobex.android.genericpassenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zenvobex.android.genericpassenger.Screens;
import com.zenvobex.backend.model.passenger.Trip;
import com.zenvobex.backend.service.PassengerServiceImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import taxiserver.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    private TaxiServer server;

    @Before
    public void logIn() {
        server = Screens.server();
        Screens.login(server, "ana@example.com");
        Trip.clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void mainRegistersAndTheKeyTravelsWithTheTrip() {
        PassengerServiceImpl session = PassengerServiceImpl.getInstance(Robolectric.buildActivity(MainActivity.class)
                .setup().get());
        Screens.waitUntil(() -> !session.registrationKey().isEmpty());
        String key = session.registrationKey();
        assertEquals(key, Screens.freshService().registrationKey());

        CreateTripTest.trip(true);
        CreateTripActivity form = Robolectric.buildActivity(CreateTripActivity.class).setup().get();
        form.create.performClick();
        Screens.started(form);
        TaxiServer.Trip sent = server.lastTrip();
        assertEquals(key, sent.device.get("deviceKey"));
        assertEquals("ANDROID", sent.device.get("userType"));
    }
}
