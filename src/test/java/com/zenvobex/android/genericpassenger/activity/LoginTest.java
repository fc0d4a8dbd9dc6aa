/*
 * Tests LoginStep2Activity's login button against a test server that holds one account, using a
 * fresh passenger service. A right password must store a session that can be restored, and must
 * start MainActivity. A wrong password shows the server's message and stores nothing. Local field
 * checks stop the request before anything is sent. The session is cleared after each test so later
 * tests don't start out logged in.
 */
package com.zenvobex.android.genericpassenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.Screens;
import com.zenvobex.backend.service.PassengerServiceImpl;
import com.oblania.common.view.EditTextWithTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import taxiserver.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private TaxiServer server;
    private PassengerServiceImpl service;
    private LoginStep2Activity screen;

    @Before
    public void setUp() {
        service = Screens.freshService();
        server = Screens.server();
        server.addAccount("ana@example.com", "secret1", "Ana", "Gomez", "5550101");
        screen = Robolectric.buildActivity(LoginStep2Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        service.clearSession();
        server.stop();
    }

    @Test
    public void rightPasswordStoresSessionAndOpensMain() {
        logIn("ana@example.com", "secret1");

        assertEquals(MainActivity.class.getName(), Screens.started(screen).getComponent().getClassName());
        // restoreSession reloads what the login stored, so the checks below read the saved session
        // rather than only what is in memory.
        service.restoreSession();
        assertEquals("ana@example.com", service.credentials().email);
        assertNotNull(service.session());
    }

    @Test
    public void wrongPasswordShowsServersMessage() {
        logIn("ana@example.com", "wrong1");

        waitForAlert(screen.getString(R.string.error_login_invalid_user));
        assertNull(shadowOf(screen).getNextStartedActivity());
        // A refused login leaves no credentials behind.
        assertNull(service.credentials());
    }

    @Test
    public void eachFieldCheckSetsItsErrorAndSendsNothing() {
        // The checks run in order, on an empty email, on an email with no dot after the at sign
        // and on a four-character password; each puts its error on its own field, using the string
        // resources as named.
        logIn("", "secret1");
        assertEquals(screen.getString(R.string.form_error_empty_email), error(screen.mEmail));
        logIn("ana@example", "secret1");
        assertEquals(screen.getString(R.string.form_error_invalid_email), error(screen.mEmail));
        logIn("ana@example.com", "1234");
        assertEquals(screen.getString(R.string.login_step2_passager_error_empty_email), error(screen.mPassword));

        // With no dialog and no started activity, none of the three attempts reached the server.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    private void logIn(String email, String password) {
        screen.mEmail.setText(email);
        screen.mPassword.setText(password);
        screen.login.performClick();
    }

    /**
     * The error is set on the EditText inside EditTextWithTextView, which is found by the
     * library's id; the method is static so other tests can use it.
     */
    static CharSequence error(EditTextWithTextView field) {
        return ((EditText) field.findViewById(com.oblania.common.R.id.editTextWithTextViewEditText)).getError();
    }

    /**
     * Polls until the latest alert is showing with exactly this message; ForgotPasswordTest uses
     * it too, and String.valueOf keeps a null message from throwing.
     */
    static void waitForAlert(String message) {
        Screens.waitUntil(() -> {
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            return alert != null && alert.isShowing() && message.equals(String.valueOf(shadowOf(alert).getMessage()));
        });
    }
}
