/*
 * Tests the sign-up screen against a local TaxiServer. A valid form starts MainActivity and stores
 * the account, whose credentials then log in from the login screen. A taken address marks the
 * email field, each local check shows its own error and sends nothing, and the flag picker sets
 * the flag and the area code that prefixes the phone. setUp makes a fresh session service before
 * the server and the screen; tearDown clears the session and stops the server so no login carries
 * into the next test. signUp fills all five fields and clicks the button.
 */
package com.zenvobex.android.genericpassenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ListAdapter;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.Screens;
import com.zenvobex.backend.service.PassengerServiceImpl;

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
public class CreateAccountTest {

    private TaxiServer server;
    private PassengerServiceImpl service;
    private CreateAccountActivity screen;

    @Before
    public void setUp() {
        service = Screens.freshService();
        server = Screens.server();
        screen = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        service.clearSession();
        server.stop();
    }

    @Test
    public void newAccountOpensMainAndLogsInLater() {
        signUp("Ana", "Gomez", "ana@example.com", "secret1", "5550101");

        assertEquals(MainActivity.class.getName(), Screens.started(screen).getComponent().getClassName());
        // The server stored the account from the form, last name included.
        assertEquals("Gomez", server.account("ana@example.com").lastName);

        service.clearSession();
        // With the session cleared, a new login screen logs in with the same email and password
        // and again reaches MainActivity.
        LoginStep2Activity login = Robolectric.buildActivity(LoginStep2Activity.class).setup().get();
        login.mEmail.setText("ana@example.com");
        login.mPassword.setText("secret1");
        login.login.performClick();
        assertEquals(MainActivity.class.getName(), Screens.started(login).getComponent().getClassName());
    }

    @Test
    public void takenEmailMarksEmailField() {
        server.addAccount("ana@example.com", "secret1", "Ana", "Gomez", "5550101");

        signUp("Eva", "Ruiz", "ana@example.com", "secret2", "5550102");

        String taken = screen.getString(R.string.form_error_invalid_email_exist);
        // The server's rejection comes after the click returns, so the error on the email field is
        // awaited.
        Screens.waitUntil(() -> taken.equals(String.valueOf(LoginTest.error(screen.mEmail))));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void eachCheckOfTheFormSendsNothing() {
        // Each call reuses the same screen, and each case fills just enough to reach the next
        // error, in the order email, password, phone, first name, last name; for example, a form
        // complete but for the last name fails only on the last name.
        signUp("", "", "", "", "");
        assertEquals(screen.getString(R.string.from_error_empty_fields),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        signUp("Ana", "", "", "", "");
        assertEquals(screen.getString(R.string.form_error_empty_email), LoginTest.error(screen.mEmail));
        signUp("Ana", "", "ana@", "", "");
        assertEquals(screen.getString(R.string.form_error_invalid_email), LoginTest.error(screen.mEmail));
        signUp("Ana", "", "ana@example.com", "1234", "");
        assertEquals(screen.getString(R.string.error_password_size), LoginTest.error(screen.password));
        signUp("Ana", "", "ana@example.com", "secret1", "");
        assertEquals(screen.getString(R.string.create_account_form_phone_is_empty), screen.phone.getError());
        signUp("Ana", "", "ana@example.com", "secret1", "5550");
        assertEquals(screen.getString(R.string.create_account_form_phone_is_tooshort), screen.phone.getError());
        signUp("", "Gomez", "ana@example.com", "secret1", "5550101");
        assertEquals(screen.getString(R.string.form_error_empty_name), LoginTest.error(screen.name));
        signUp("Ana", "", "ana@example.com", "secret1", "5550101");
        assertEquals(screen.getString(R.string.form_error_empty_last_name), LoginTest.error(screen.lastName));

        // No progress dialog and no server account show that none of these cases reached the
        // server.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertNull(server.account("ana@example.com"));
    }

    @Test
    public void phoneOfOnlySpacesShowsFormErrorAndSendsNothing() {
        // A phone of only spaces leads to the general form error dialog, awaited because it can
        // appear after the click returns; no account is made, no screen starts and the form stays
        // open.
        signUp("Ana", "Gomez", "ana@example.com", "secret1", "      ");

        String formError = screen.getString(R.string.create_account_form_error);
        Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && formError.equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertNull(server.account("ana@example.com"));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void flagPickerListsCountriesAndChangesFlagAndArea() throws Exception {
        // Before any choice, the flag shown is cut at y offset 0.
        assertEquals(0, flagOffset());
        screen.flagArea.performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter countries = picker.getListView().getAdapter();
        // The picker has one row per entry of the CountryCodes array.
        assertEquals(screen.getResources().getStringArray(R.array.CountryCodes).length, countries.getCount());
        Country mexico = (Country) countries.getItem(2);
        assertEquals("Mexico", mexico.toString());
        assertEquals(32, mexico.getFlagOffset());

        shadowOf(picker).clickOnItem(2);

        assertEquals(32, flagOffset());
        // area is private, so it is read by reflection; choosing row 2 sets it to 52.
        java.lang.reflect.Field area = CreateAccountActivity.class.getDeclaredField("area");
        area.setAccessible(true);
        assertEquals(52, area.get(screen));
    }

    @Test
    public void chosenAreaPrefixesThePhoneSent() {
        screen.flagArea.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        signUp("Ana", "Gomez", "ana@example.com", "secret1", "5550101");

        // Waiting for the started activity ensures sign-up finished before the stored account is
        // read.
        Screens.started(screen);
        // The chosen area is put before the typed number with a plus sign: 52 and 5550101 become
        // +525550101.
        assertEquals("+525550101", server.account("ana@example.com").phone);
    }

    /** The y offset in drawable/flags of the flag shown. */
    private int flagOffset() {
        // The shown bitmap was made from another one, which was cut from the flags image; the y of
        // that cut is read two shadows deep.
        Bitmap shown = ((BitmapDrawable) screen.flagArea.getDrawable()).getBitmap();
        return shadowOf(shadowOf(shown).getCreatedFromBitmap()).getCreatedFromY();
    }

    private void signUp(String name, String lastName, String email, String password, String phone) {
        screen.name.setText(name);
        screen.lastName.setText(lastName);
        screen.mEmail.setText(email);
        screen.password.setText(password);
        screen.phone.setText(phone);
        screen.signUp.performClick();
    }
}
