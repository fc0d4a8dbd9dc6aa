/*
 * Tests the forgot-password button on the second login screen against a test server that holds one
 * account, with a fresh service before each test. Pressing the button shows a dialog that names
 * the typed email. Only its positive button sends the request; after that the server's stored
 * password changes and a success alert shows, while an unknown email gets the server's own error
 * message.
 */
package com.zenvobex.android.genericpassenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import taxiserver.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    private TaxiServer server;
    private LoginStep2Activity screen;

    @Before
    public void setUp() {
        server = Screens.server();
        Screens.freshService();
        server.addAccount("ana@example.com", "secret1", "Ana", "Gomez", "5550101");
        screen = Robolectric.buildActivity(LoginStep2Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void knownEmailShowsSuccessAfterYesOnly() {
        AlertDialog choice = askFor("ana@example.com");
        assertEquals(screen.getString(R.string.login_step2_passager_btn_tittle), shadowOf(choice).getTitle());
        assertTrue(shadowOf(choice).getMessage().toString().contains("ana@example.com"));
        // The negative button only closes the dialog; the unchanged password shows no reset was
        // sent.
        choice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screens.waitUntil(() -> !choice.isShowing());
        assertEquals("secret1", server.account("ana@example.com").password);

        askFor("ana@example.com").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        LoginTest.waitForAlert(screen.getString(R.string.login_step2_passager_dialog_success_recover));
        // After the positive answer the server holds a new password in place of secret1.
        assertNotEquals("secret1", server.account("ana@example.com").password);
    }

    @Test
    public void unknownEmailShowsServersMessage() {
        askFor("nobody@example.com").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        LoginTest.waitForAlert(screen.getString(R.string.error_forgot_pass_invalid_user));
    }

    private AlertDialog askFor(String email) {
        screen.mEmail.setText(email);
        screen.forgotPassword.performClick();
        // The latest alert is the confirmation that the click just opened.
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
