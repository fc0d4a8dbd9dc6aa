/*
 * Drives the trip screen through fare confirmation and payment under Robolectric, against the
 * TaxiServer that a fresh TripScenario brings up before each test and stops after it. agreeToFare
 * brings an accepted trip to a confirmed fare of 85.5 and, with mobile payments on, waits for the
 * how-to-pay dialog. The tests then answer dialogs through TripScenario.answer and poll with
 * Screens.waitUntil, because server replies arrive asynchronously. They check what the app sent
 * (trip.sent), the server's trip record and which screen was started next. The screen field is
 * shared by the tests and helpers, and it must be set before fareMessage reads strings from it.
 */
package com.zenvobex.android.genericpassenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.Screens;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.backend.service.PassengerServiceImpl;
import com.zenvobex.backend.service.UserProtocol;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import taxiserver.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class FareAndPaymentTest {

    private TripScenario trip;
    private TaxiServer server;
    /**
     * Set by agreeToFare or by trip.accepted(); next, fareMessage and the assertions all read this
     * instance.
     */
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

        // The server records fareConfirmed as 1 only after the app's answer reaches it, so the
        // test waits for that before looking for the started rating screen.
        Screens.waitUntil(() -> Integer.valueOf(1).equals(server.trip(trip.opid).fareConfirmed));
        Intent rating = Screens.started(screen);
        assertEquals(CalificationActivity.class.getName(), rating.getComponent().getClassName());
        // The default of 0 would show up if the opId extra were missing, so this also checks that
        // the extra is present.
        assertEquals(trip.opid, rating.getLongExtra("opId", 0));
    }

    @Test
    public void anotherFareIsAskedForAndTheNextOneAskedAgain() throws Exception {
        screen = trip.accepted();
        server.setAmount(trip.opid, 85.5);
        Screens.waitUntil(() -> fareMessage(85.5).equals(TripScenario.alertMessage()));
        // The negative button refuses the fare: the app must send ResetAmount with this trip's
        // opid, and the server then holds fareConfirmed at 0.
        TripScenario.answer(DialogInterface.BUTTON_NEGATIVE);

        assertEquals(trip.opid, trip.sent("ResetAmount").getLong("opid"));
        assertEquals(Integer.valueOf(0), server.trip(trip.opid).fareConfirmed);
        // After a refusal, a progress dialog with the wait_for_price message stays up until the
        // driver sets a new amount.
        Screens.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        assertEquals(screen.getString(R.string.wait_for_price), String.valueOf(shadowOf(wait).getMessage()));

        // A new amount of 70.0 must bring a fresh fare dialog reading "… $70.0" and close the wait
        // dialog.
        server.setAmount(trip.opid, 70.0);
        Screens.waitUntil(() -> fareMessage(70.0).equals(TripScenario.alertMessage()));
        assertFalse(wait.isShowing());
    }

    @Test
    public void cashStartsThePaymentAndEndsTheTripWhichTheRatingScreenLeavesAlone() throws Exception {
        // With mobile payments the how-to-pay dialog is already showing, and its negative button
        // picks cash.
        agreeToFare(true);
        TripScenario.answer(DialogInterface.BUTTON_NEGATIVE);

        assertEquals("cash", trip.sent("PaymentStarted").getString("method"));
        // next pauses and stops the trip screen before the rating screen is created, so any work
        // the trip screen does on leaving has already run.
        Activity rating = next(screen);
        assertEquals(CalificationActivity.class, rating.getClass());
        // the server still runs the trip until the driver finishes it: its getOperation answer is left alone
        settle();
        assertTrue(server.trip(trip.opid).isOngoing());
        assertNull(shadowOf(rating).getNextStartedActivity());
    }

    /**
     * The card form is checked in four rounds: an empty form, wrong values, an expired date, and
     * then a valid card that is refused, refused again and finally authorised.
     */
    @Test
    public void cardScreenChecksTheFormKeepsARefusedCardThenPaysAndTheTripIsRated() throws Exception {
        agreeToFare(true);
        TripScenario.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("credit", trip.sent("PaymentStarted").getString("method"));
        // Choosing card opens the card screen with the fare as its amount extra, and the screen
        // shows it as "$" followed by the amount.
        ProcessCreditCardActivity card = (ProcessCreditCardActivity) next(screen);
        assertEquals(85.5, card.getIntent().getDoubleExtra("amount", 0), 0);
        assertEquals("$85.5", card.amountText.getText().toString());

        // Empty, then wrong: each field shows its error and nothing is paid
        card.pay.performClick();
        // An empty submit sets a separate error on each of the five fields.
        assertError(card, card.holderName, R.string.credit_card_form_error_holder_name);
        assertError(card, card.cardNumber, R.string.credit_card_form_error_number);
        assertError(card, card.expiryMonth, R.string.credit_card_form_error_expiry_month);
        assertError(card, card.expiryYear, R.string.credit_card_form_error_expiry_year);
        assertError(card, card.cvc, R.string.credit_card_form_error_cvc);
        // In this round the holder and the year pass, so only the number, the month (13) and the
        // two-digit CVC must carry errors; fill first clears the errors left by the empty submit.
        fill(card, "Ana Gomez", "4111111111111112", "13", "2030", "12");
        card.pay.performClick();
        assertError(card, card.cardNumber, R.string.credit_card_form_error_number);
        assertError(card, card.expiryMonth, R.string.credit_card_form_error_expiry_month);
        assertError(card, card.cvc, R.string.credit_card_form_error_cvc);
        // The year is last year taken from the calendar, so the expired check fails today and
        // keeps failing in later years, and the error is put on the year field.
        fill(card, "Ana Gomez", "4111 1111 1111 1111", "1", String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1), "737");
        card.pay.performClick();
        assertError(card, card.expiryYear, R.string.credit_card_form_error_expired);
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // no payment under way

        // Refused: OK only closes the alert, to correct the card
        fill(card, "Eva Ruiz", "5555 5555 5555 4444", "3", "2031", "737");
        // Payments are refused here because server authorisation is only turned on further down.
        card.pay.performClick();
        Screens.waitUntil(() -> card.getString(R.string.payment_refused).equals(TripScenario.alertMessage()));
        // The neutral button (OK) only closes the alert and leaves the card screen open with the
        // typed card.
        TripScenario.answer(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Refused again: another card, how to pay, card: it is typed on this screen
        card.pay.performClick();
        Screens.waitUntil(() -> card.getString(R.string.payment_refused).equals(TripScenario.alertMessage()));
        // The negative button on a refusal reopens how-to-pay; picking card there sends another
        // credit PaymentStarted, yet this screen stays open and nothing new is started.
        TripScenario.answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(card.getString(R.string.how_to_pay), TripScenario.alertMessage());
        TripScenario.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("credit", trip.sent("PaymentStarted").getString("method"));
        // settle gives any activity start or finish time to happen before the two negative checks
        // below.
        settle();
        assertNull(shadowOf(card).getNextStartedActivity());
        assertFalse(card.isFinishing());

        // From here the server authorises card payments, so the same card now goes through.
        server.authorisePaymentsForTests(true);
        card.pay.performClick();
        Screens.waitUntil(() -> card.getString(R.string.payment_authorised).equals(TripScenario.alertMessage()));
        TripScenario.answer(DialogInterface.BUTTON_NEUTRAL);
        // The server's record is written once the app's report arrives, so the test waits for it;
        // the recorded amount must equal the 85.5 amount extra.
        Screens.waitUntil(() -> server.trip(trip.opid).cardPaymentResult != null);
        assertEquals("Authorised", server.trip(trip.opid).cardPaymentResult);
        assertEquals(85.5, server.trip(trip.opid).cardPaymentAmount, 0);

        // Back to the trip screen, made anew over the old one (cleared): it ends the trip and asks for the rating
        Intent back = Screens.started(card);
        assertTrue(card.isFinishing());
        assertEquals(InTransactionOperationActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Destroying the old trip screen stands in for FLAG_ACTIVITY_CLEAR_TOP removing it, before
        // the new instance opens from the back intent.
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(screen);
        // The new trip screen finds the payment done and starts rating for the same opid.
        Intent rating = Screens.started(Screens.open(back));
        assertEquals(CalificationActivity.class.getName(), rating.getComponent().getClassName());
        assertEquals(trip.opid, rating.getLongExtra("opId", 0));

        // The processor keeps the card as typed
        PassengerServiceImpl service = PassengerServiceImpl.getInstance(RuntimeEnvironment.getApplication());
        // The stored card is read back through the passenger service with the logged-in
        // credentials; only the last four digits of the typed number are kept, along with the
        // expiry year and holder as typed.
        UserProtocol.RecurringPaymentsResponse stored = service.retrieveRecurringDetails(
                card.getString(R.string.adyen_merchant), service.credentials().email, service.credentials().id, null);
        assertEquals("4444", stored.cardNumber);
        assertEquals("2031", stored.expiryYear);
        assertEquals("Eva Ruiz", stored.holderName);
    }

    @Test
    public void withoutTheServersAnswerTheCardPaymentFails() throws Exception {
        agreeToFare(true);
        // The connection is cut before card is chosen, so the payment request gets no answer; the
        // screen must show payment_connection_failed and start nothing.
        PassengerMessageHandler.mConnection.forceDisconnect();
        TripScenario.answer(DialogInterface.BUTTON_POSITIVE);

        Screens.waitUntil(() -> screen.getString(R.string.payment_connection_failed).equals(TripScenario.alertMessage()));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void storedCardAsksWhichCardAndItsCvcAndIsRefusedThenAuthorised() throws Exception {
        // storeCard leaves one kept card ending in 4444 and turns authorisation back off, so the
        // first CVC attempt below is refused.
        storeCard();
        agreeToFare(true);
        TripScenario.answer(DialogInterface.BUTTON_POSITIVE);
        // The {0} placeholder in which_card is filled with the kept card's last four digits.
        Screens.waitUntil(() -> screen.getString(R.string.which_card).replace("{0}", "4444").equals(TripScenario.alertMessage()));
        TripScenario.answer(DialogInterface.BUTTON_POSITIVE);
        cvc("737");

        Screens.waitUntil(() -> screen.getString(R.string.payment_refused).equals(TripScenario.alertMessage()));
        // Authorisation is turned on before the neutral answer, so the CVC retry it leads to is
        // authorised.
        server.authorisePaymentsForTests(true);
        TripScenario.answer(DialogInterface.BUTTON_NEUTRAL); // the CVC again
        cvc("737");

        Screens.waitUntil(() -> screen.getString(R.string.payment_authorised).equals(TripScenario.alertMessage()));
        TripScenario.answer(DialogInterface.BUTTON_NEUTRAL);
        // With a kept card no card screen is involved, and the trip screen itself starts rating
        // once the authorised alert is dismissed.
        assertEquals(CalificationActivity.class.getName(), Screens.started(screen).getComponent().getClassName());
        assertEquals("Authorised", server.trip(trip.opid).cardPaymentResult);
    }

    // The driver sets the fare on the trip screen and the passenger accepts it
    private void agreeToFare(boolean mobilePayments) {
        // The flag is set on the server's account first, and the passenger is then logged in
        // again, so the flag is in place when that login runs.
        if (mobilePayments) {
            trip.account.mobilePayments = true;
            Screens.login(server, trip.account.email);
        }
        screen = trip.accepted();
        server.setAmount(trip.opid, 85.5);
        Screens.waitUntil(() -> fareMessage(85.5).equals(TripScenario.alertMessage()));
        TripScenario.answer(DialogInterface.BUTTON_POSITIVE);
        // Without mobile payments no how-to-pay dialog appears, and accepting the fare goes
        // straight to ending the trip.
        if (mobilePayments) {
            Screens.waitUntil(() -> screen.getString(R.string.how_to_pay).equals(TripScenario.alertMessage()));
        }
    }

    /**
     * Builds the fare dialog's expected text from Java's double-to-string: 85.5 gives "… $85.5"
     * and 70.0 gives "… $70.0".
     */
    private String fareMessage(double amount) {
        return screen.getString(R.string.amount_confirmation_message) + " $" + amount;
    }

    // A card kept by the processor for this passenger: typed on the card screen for an earlier payment that it authorised
    private void storeCard() {
        // Authorisation is on only for this payment of 1.0 and is turned off again at the end, so
        // later payments in the test are refused until a test turns it on.
        server.authorisePaymentsForTests(true);
        // A card screen built on its own with only an amount extra, not started from a trip.
        ProcessCreditCardActivity card = Robolectric.buildActivity(ProcessCreditCardActivity.class,
                new Intent().putExtra("amount", 1.0)).setup().get();
        fill(card, "Eva Ruiz", "5555 5555 5555 4444", "3", "2031", "737");
        card.pay.performClick();
        Screens.waitUntil(() -> card.getString(R.string.payment_authorised).equals(TripScenario.alertMessage()));
        server.authorisePaymentsForTests(false);
    }

    // Opens the screen that this one started, this one paused and stopped first, as on a device
    private static Activity next(Activity from) {
        Intent intent = Screens.started(from);
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(from);
        ShadowInstrumentation.getInstrumentation().callActivityOnStop(from);
        return Screens.open(intent);
    }

    // Runs the main looper for a second: answers to what the screens sent have come by then
    private static void settle() {
        // A wall-clock deadline one second ahead; waitUntil keeps polling, which keeps the looper
        // running, until the deadline has passed.
        long end = System.currentTimeMillis() + 1000;
        Screens.waitUntil(() -> System.currentTimeMillis() > end);
    }

    // Types the security code into the CVC dialog and confirms it
    private static void cvc(String code) {
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(code);
        // Positive submits the code typed into the dialog's only view, an EditText.
        TripScenario.answer(DialogInterface.BUTTON_POSITIVE);
    }

    private static void fill(ProcessCreditCardActivity card, String holder, String number, String month, String year, String cvc) {
        EditText[] fields = {card.holderName, card.cardNumber, card.expiryMonth, card.expiryYear, card.cvc};
        String[] values = {holder, number, month, year, cvc};
        // The fields and values arrays are paired by index; each error is cleared before the text
        // is set, so assertError afterwards only sees errors from the next click.
        for (int i = 0; i < fields.length; i++) {
            fields[i].setError(null);
            fields[i].setText(values[i]);
        }
    }

    private static void assertError(ProcessCreditCardActivity card, EditText field, int message) {
        // String.valueOf turns a missing error into "null", so a field with no error fails the
        // comparison instead of throwing.
        assertEquals(card.getString(message), String.valueOf(field.getError()));
    }
}
