/*
 * Checks how the splash screen handles stored credentials against a server holding one account.
 * With the right password, the app logs in, loads the settings and opens the main screen. With a
 * password the server refuses, it opens the login screen and no credentials remain. leaveSplash
 * builds the splash screen, returns the intent it started and requires the splash to finish.
 */
package com.zenvobex.android.genericpassenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zenvobex.android.genericpassenger.Screens;
import com.zenvobex.backend.model.passenger.Credentials;
import com.zenvobex.backend.service.PassengerServiceImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import taxiserver.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class StartWithSessionTest {

    private TaxiServer server;
    private PassengerServiceImpl service;

    @Before
    public void setUp() {
        service = Screens.freshService();
        server = Screens.server();
        server.addAccount("ana@example.com", "secret1", "Ana", "Gomez", "5550101");
    }

    @After
    public void tearDown() {
        // Clearing the session keeps the credentials set here from reaching the next test.
        service.clearSession();
        server.stop();
    }

    @Test
    public void storedSessionLogsInAndOpensMain() {
        // Matches the account added in setUp, so the login succeeds.
        service.setCredentials(new Credentials("ana@example.com", "secret1", "generic"));

        assertEquals(MainActivity.class.getName(), leaveSplash().getComponent().getClassName());
        // The settings hold the first name from that account.
        assertEquals("Ana", service.settings().firstName);
    }

    @Test
    public void refusedLoginClearsSessionAndOpensLogin() {
        // The password differs from "secret1", so the server refuses it.
        service.setCredentials(new Credentials("ana@example.com", "changed", "generic"));

        assertEquals(LoginActivity.class.getName(), leaveSplash().getComponent().getClassName());
        // The session is restored before reading, so the check covers what restoreSession yields
        // after the refusal.
        service.restoreSession();
        assertNull(service.credentials());
    }

    private static Intent leaveSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = Screens.started(splash);
        assertTrue(splash.isFinishing());
        return next;
    }
}
