package com.zenvobex.android.genericpassenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.Screens;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.backend.model.passenger.Credentials;
import com.zenvobex.backend.service.PassengerServiceImpl;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import taxiserver.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class FareAndPaymentTest {

    private TripScenario trip;
    private TaxiServer server;
    private InTransactionOperationActivity screen;

    @Before
    public void start() {
        trip = new TripScenario();
        server = trip.server;
    }

    @After
    public void stop() {
        trip.stop();
    }

    @Test
    public void acceptedFareWithoutMobilePaymentsEndsTheTrip() {
        agreeToFare(false);

        Screens.waitUntil(() -> Integer.valueOf(1).equals(server.trip(trip.opid).fareConfirmed));
        Intent rating = TripScenario.started(screen);
        assertEquals(CalificationActivity.class.getName(), rating.getComponent().getClassName());
        assertEquals(trip.opid, rating.getLongExtra("opId", 0));
    }

    @Test
    public void anotherFareIsAskedForAndTheNextOneAskedAgain() throws Exception {
        screen = trip.accepted();
        server.setAmount(trip.opid, 85.5);
        Screens.waitUntil(() -> fareMessage(85.5).equals(TripScenario.alertMessage()));
        TripScenario.answer(DialogInterface.BUTTON_NEGATIVE);

        assertEquals(trip.opid, trip.sent("ResetAmount").getLong("opid"));
        assertEquals(Integer.valueOf(0), server.trip(trip.opid).fareConfirmed);
        Screens.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        assertEquals(screen.getString(R.string.wait_for_price), String.valueOf(shadowOf(wait).getMessage()));

        server.setAmount(trip.opid, 70.0);
        Screens.waitUntil(() -> fareMessage(70.0).equals(TripScenario.alertMessage()));
        assertFalse(wait.isShowing());
    }

    @Test
    public void cashStartsThePaymentAndEndsTheTrip() throws Exception {
        agreeToFare(true);
        TripScenario.answer(DialogInterface.BUTTON_NEGATIVE);

        assertEquals("cash", trip.sent("PaymentStarted").getString("method"));
        assertEquals(CalificationActivity.class.getName(), TripScenario.started(screen).getComponent().getClassName());
    }

    @Test
    public void cardWithoutStoredCardOpensTheCardScreenWhichIsRefused() throws Exception {
        agreeToFare(true);
        TripScenario.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("credit", trip.sent("PaymentStarted").getString("method"));
        ProcessCreditCardActivity card = (ProcessCreditCardActivity) Screens.next(screen);
        assertEquals(85.5, card.getIntent().getDoubleExtra("amount", 0), 0);
        assertEquals("$85.5", card.amountText.getText().toString());

        // Empty, then wrong: each field shows its error and nothing is paid
        card.pay.performClick();
        assertError(card, card.holderName, R.string.credit_card_form_error_holder_name);
        assertError(card, card.cardNumber, R.string.credit_card_form_error_number);
        assertError(card, card.expiryMonth, R.string.credit_card_form_error_expiry_month);
        assertError(card, card.expiryYear, R.string.credit_card_form_error_expiry_year);
        assertError(card, card.cvc, R.string.credit_card_form_error_cvc);
        fill(card, "Ana Gomez", "4111111111111112", "13", "2030", "12");
        card.pay.performClick();
        assertError(card, card.cardNumber, R.string.credit_card_form_error_number);
        assertError(card, card.expiryMonth, R.string.credit_card_form_error_expiry_month);
        assertError(card, card.cvc, R.string.credit_card_form_error_cvc);
        fill(card, "Ana Gomez", "4111 1111 1111 1111", "1", String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1), "737");
        card.pay.performClick();
        assertError(card, card.expiryYear, R.string.credit_card_form_error_expired);
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // no payment under way

        fill(card, "Ana Gomez", "4111 1111 1111 1111", "12", "2030", "737");
        card.pay.performClick();
        Screens.waitUntil(() -> card.getString(R.string.payment_refused).equals(TripScenario.alertMessage()));
        TripScenario.answer(DialogInterface.BUTTON_NEGATIVE); // another card: how to pay, again
        assertEquals(card.getString(R.string.how_to_pay), TripScenario.alertMessage());
        TripScenario.answer(DialogInterface.BUTTON_NEGATIVE); // cash
        assertEquals("cash", trip.sent("PaymentStarted").getString("method"));
        assertTrue(card.isFinishing());
    }

    @Test
    public void withoutTheServersAnswerTheCardPaymentFails() throws Exception {
        agreeToFare(true);
        PassengerMessageHandler.mConnection.forceDisconnect();
        TripScenario.answer(DialogInterface.BUTTON_POSITIVE);

        Screens.waitUntil(() -> screen.getString(R.string.payment_connection_failed).equals(TripScenario.alertMessage()));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void storedCardAsksWhichCardAndItsCvcAndIsRefusedThenAuthorised() throws Exception {
        storeCard();
        agreeToFare(true);
        TripScenario.answer(DialogInterface.BUTTON_POSITIVE);
        Screens.waitUntil(() -> screen.getString(R.string.which_card).replace("{0}", "1111").equals(TripScenario.alertMessage()));
        TripScenario.answer(DialogInterface.BUTTON_POSITIVE);
        cvc("737");

        Screens.waitUntil(() -> screen.getString(R.string.payment_refused).equals(TripScenario.alertMessage()));
        server.authorisePaymentsForTests(true);
        TripScenario.answer(DialogInterface.BUTTON_NEUTRAL); // the CVC again
        cvc("737");

        Screens.waitUntil(() -> screen.getString(R.string.payment_authorised).equals(TripScenario.alertMessage()));
        TripScenario.answer(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(CalificationActivity.class.getName(), TripScenario.started(screen).getComponent().getClassName());
    }

    // The driver sets the fare on the trip screen and the passenger accepts it
    private void agreeToFare(boolean mobilePayments) {
        if (mobilePayments) {
            trip.account.mobilePayments = true;
            Screens.login(server, trip.account.email);
        }
        screen = trip.accepted();
        server.setAmount(trip.opid, 85.5);
        Screens.waitUntil(() -> fareMessage(85.5).equals(TripScenario.alertMessage()));
        TripScenario.answer(DialogInterface.BUTTON_POSITIVE);
        if (mobilePayments) {
            Screens.waitUntil(() -> screen.getString(R.string.how_to_pay).equals(TripScenario.alertMessage()));
        }
    }

    private String fareMessage(double amount) {
        return screen.getString(R.string.amount_confirmation_message) + " $" + amount;
    }

    // A card kept by the processor for this passenger: a one-click payment it authorised
    private void storeCard() {
        PassengerServiceImpl service = PassengerServiceImpl.getInstance(RuntimeEnvironment.getApplication());
        Credentials me = service.credentials();
        server.authorisePaymentsForTests(true);
        service.processPaymentEncrypted("$", 100, "TaxiPassengerTest", "setup", "card",
                me.email, me.id, true, null);
        server.authorisePaymentsForTests(false);
    }

    // Types the security code into the CVC dialog and confirms it
    private static void cvc(String code) {
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(code);
        TripScenario.answer(DialogInterface.BUTTON_POSITIVE);
    }

    private static void fill(ProcessCreditCardActivity card, String holder, String number, String month, String year, String cvc) {
        EditText[] fields = {card.holderName, card.cardNumber, card.expiryMonth, card.expiryYear, card.cvc};
        String[] values = {holder, number, month, year, cvc};
        for (int i = 0; i < fields.length; i++) {
            fields[i].setError(null);
            fields[i].setText(values[i]);
        }
    }

    private static void assertError(ProcessCreditCardActivity card, EditText field, int message) {
        assertEquals(card.getString(message), String.valueOf(field.getError()));
    }
}
