/*
 * Robolectric test that MainActivity obtains a push registration key and that the key is kept and
 * sent with a trip request. The key is read from the session singleton, compared with a freshly
 * built service, and then found in the device map of the trip sent by CreateTripActivity, together
 * with userType ANDROID.
 */
package com.zenvobex.android.genericpassenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zenvobex.android.genericpassenger.Screens;
import com.zenvobex.backend.service.PassengerServiceImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import taxiserver.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    @Rule
    public final LoggedIn user = new LoggedIn();

    @Test
    public void mainRegistersAndTheKeyTravelsWithTheTrip() {
        PassengerServiceImpl session = PassengerServiceImpl.getInstance(Robolectric.buildActivity(MainActivity.class)
                .setup().get());
        // Registration finishes after setup, so the test polls until the key is non-empty.
        Screens.waitUntil(() -> !session.registrationKey().isEmpty());
        String key = session.registrationKey();
        // A freshly built service reports the same key, which shows that the key was stored and
        // not only held in memory.
        assertEquals(key, Screens.freshService().registrationKey());

        CreateTripTest.trip(true);
        CreateTripActivity form = Robolectric.buildActivity(CreateTripActivity.class).setup().get();
        form.create.performClick();
        Screens.started(form);
        TaxiServer.Trip sent = user.server.lastTrip();
        // The last trip on the server carries the key as deviceKey.
        assertEquals(key, sent.device.get("deviceKey"));
        assertEquals("ANDROID", sent.device.get("userType"));
    }
}
