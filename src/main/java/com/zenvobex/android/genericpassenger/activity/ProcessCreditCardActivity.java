/*
 * Reads card fields, checks them in isFormValid, encrypts them in encryptCardData and sends the
 * result through processPaymentEncrypted. Each answer goes to one of three places: the
 * controller's onPaymentAuthorised, or this screen's onPaymentRefused or onPaymentError. The
 * controller made in onCreate overrides onEndPayment, so that a payment made before the trip
 * exists books the trip from the trip extra, and any other payment reopens the trip screen as
 * completed. The amount, opid and trip come once from the intent and are read by the click handler
 * and that override.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.Settings;
import com.zenvobex.android.genericpassenger.payment.EncrypterException;
import com.zenvobex.android.genericpassenger.trips.OperationStatus;
import com.zenvobex.android.genericpassenger.trips.TripBooker;
import com.zenvobex.backend.Utils;
import com.zenvobex.backend.model.passenger.Credentials;
import com.zenvobex.backend.model.passenger.Trip;
import com.zenvobex.backend.service.UserProtocol;
import com.splunk.mint.Mint;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

import org.json.JSONObject;

/**
 * Pays a fare with a card typed in: opened with the extras amount and opid (OperationStatus
 * BEFORE_OPERATION when paying before the trip exists, which then comes with the trip to book).
 */
public class ProcessCreditCardActivity extends UserFragmentActivity {

    @Inject.Content
    public TextView amountText;
    @Inject.Content
    public EditText holderName;
    @Inject.Content
    public EditText cardNumber;
    @Inject.Content
    public EditText expiryMonth;
    @Inject.Content
    public EditText expiryYear;
    @Inject.Content
    public EditText cvc;
    @Inject.Content
    public Button pay;

    private double mAmount;
    private int mPaymentOpId;
    private Trip mTrip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.process_credit_card);
        mActivityTitleId = R.string.credit_card;

        // A missing amount gives 0, which is shown and charged as 0.
        mAmount = getIntent().getDoubleExtra("amount", 0);
        // With no opid extra, the payment counts as made before the trip exists.
        mPaymentOpId = getIntent().getIntExtra("opid", OperationStatus.BEFORE_OPERATION.id());
        mTrip = getIntent().getParcelableExtra("trip");

        amountText.setText(dS.credentials().currency + Utils.getFormattedAmount(mAmount, 2));

        mController = new PassengerActivityController(this, dS) {
            @Override
            protected void onEndPayment(int opid, String reference) {
                super.onEndPayment(opid, reference);
                // Both conditions must hold to book: with no trip extra, even a BEFORE_OPERATION
                // payment takes the second branch.
                if (opid == OperationStatus.BEFORE_OPERATION.id() && mTrip != null) {
                    bookTrip(reference);
                } else {
                    // the trip's fare is settled: the trip screen below is made anew to end the trip, as after cash
                    Intent intent = new Intent(ProcessCreditCardActivity.this, InTransactionOperationActivity.class);
                    intent.putExtra("opId", String.valueOf(opid));
                    intent.putExtra("status", Settings.STATUS.completed);
                    // With CLEAR_TOP, screens above an InTransactionOperationActivity already in
                    // the task, this one included, are removed, so the passenger lands on the trip
                    // screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        };
    }

    /** This is the card screen: another card is typed on it. */
    @Override
    protected void goToCreditCardPayments(double amount, int opid) {
    }

    /**
     * A trip with no programmed date is ordered at once through createTripOrder, and a dated one
     * is scheduled through programTrip. Both carry the payment reference, so the booking is tied
     * to the money already taken; onError hides the spinner and tells the passenger the trip could
     * not be created.
     */
    private void bookTrip(String paymentReference) {
        showSpinner(getString(R.string.processing_payment));
        Runnable onError = new Runnable() {
            @Override
            public void run() {
                hideSpinner();
                showInfo(getString(R.string.error_create_trip_unexpected));
            }
        };
        TripBooker booker = new TripBooker(dS);
        if (mTrip.getProgrammedDate() == null) {
            booker.createTripOrder(this, mTrip, paymentReference, onError);
        } else {
            booker.programTrip(this, mTrip, paymentReference, onError);
        }
    }

    @Inject.Listener
    public void pay_OnClick(View v) {
        if (!isFormValid()) {
            return;
        }

        String cardData;
        try {
            // An encryption failure stops here, so no request is sent and the passenger sees the
            // payment error.
            cardData = encryptCardData();
        } catch (EncrypterException e) {
            Mint.logException(e);
            onPaymentError();
            return;
        }

        showSpinner(getString(R.string.processing_payment));
        // The opid is fixed when the button is pressed, so the answer is matched to the operation
        // that was paid.
        final int opid = mPaymentOpId;
        Credentials credentials = dS.credentials();
        // The amount goes in minor units, for example 12.5 becomes 1250.
        dS.processPaymentEncrypted(credentials.currency, (int) PassengerActivityController.minorUnits(mAmount),
                getString(R.string.adyen_merchant), mController.newPaymentReference(opid), cardData, credentials.email,
                credentials.id, true, new Async.Observer<UserProtocol.PaymentResponse>() {

            @Override
            public void onResult(UserProtocol.PaymentResponse result) {
                hideSpinner();
                if (PassengerActivityController.isAuthorised(result)) {
                    mController.onPaymentAuthorised(opid, mAmount, result);
                } else if (PassengerActivityController.isRefused(result)) {
                    // The refused notice gets no recurring reference, because the card was typed
                    // on this screen and not stored.
                    onPaymentRefused(result.refusalReason, opid, mAmount, null);
                } else {
                    onPaymentError();
                }
            }

            @Override
            public void onError(Throwable error) {
                hideSpinner();
                onPaymentError();
            }
        });
    }

    /**
     * Every invalid field gets its own error text, but only the first invalid one, in the order
     * holder, number, month, year, cvc, takes the focus. The expiry is compared with the current
     * month only when the month itself is valid, so a bad month does not also show "expired".
     */
    private boolean isFormValid() {
        EditText firstError = null;

        String number = digits(cardNumber);
        String month = digits(expiryMonth);
        String year = digits(expiryYear);
        String code = digits(cvc);

        if (holderName.getText().toString().trim().length() == 0) {
            firstError = setError(firstError, holderName, R.string.credit_card_form_error_holder_name);
        }
        // The number must have 12 to 19 digits after stripping separators and must pass the Luhn
        // check.
        if (number.length() < 12 || number.length() > 19 || !passesLuhn(number)) {
            firstError = setError(firstError, cardNumber, R.string.credit_card_form_error_number);
        }
        // An empty month becomes 0 and fails the range check below.
        int monthValue = month.length() == 0 ? 0 : Integer.parseInt(month);
        if (monthValue < 1 || monthValue > 12) {
            firstError = setError(firstError, expiryMonth, R.string.credit_card_form_error_expiry_month);
        }
        if (year.length() != 2 && year.length() != 4) {
            firstError = setError(firstError, expiryYear, R.string.credit_card_form_error_expiry_year);
        } else if (monthValue >= 1 && monthValue <= 12) {
            Calendar now = Calendar.getInstance();
            int yearValue = fullYear(year);
            int thisYear = now.get(Calendar.YEAR);
            // Calendar months start at 0, hence the +1. A card that expires in the current month
            // and year is still accepted; an earlier month of the current year is not.
            if (yearValue < thisYear || (yearValue == thisYear && monthValue < now.get(Calendar.MONTH) + 1)) {
                firstError = setError(firstError, expiryYear, R.string.credit_card_form_error_expired);
            }
        }
        // The CVC must have 3 or 4 digits.
        if (code.length() < 3 || code.length() > 4) {
            firstError = setError(firstError, cvc, R.string.credit_card_form_error_cvc);
        }

        if (firstError != null) {
            firstError.requestFocus();
        }
        return firstError == null;
    }

    /**
     * The returned field is the earliest one flagged so far, so the first failing check keeps the
     * focus.
     */
    private EditText setError(EditText firstError, EditText field, int messageId) {
        field.setError(getString(messageId));
        return firstError == null ? field : firstError;
    }

    /**
     * Keeps only digits, so "4111 1111-1111" becomes "411111111111" and separators typed by the
     * user do not fail the checks.
     */
    private static String digits(EditText field) {
        return field.getText().toString().replaceAll("[^0-9]", "");
    }

    /**
     * A two-digit year is read as 20xx, so "27" and "2027" both give 2027.
     */
    private static int fullYear(String year) {
        return year.length() == 2 ? 2000 + Integer.parseInt(year) : Integer.parseInt(year);
    }

    /**
     * From the rightmost digit, every second digit is doubled, and 9 is subtracted when the result
     * goes above 9. For example, "18" gives 8 + 2 = 10, which is a multiple of 10, so it passes.
     */
    private static boolean passesLuhn(String number) {
        int sum = 0;
        boolean doubled = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int digit = number.charAt(i) - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }

    /**
     * The card as JSON, encrypted on the device so that no card number leaves it in clear:
     * AES-256-GCM under a fresh key, the key itself RSA-encrypted with the payment public key
     * (string adyen_public_key, "exponent|modulus" in hex). Result: base64(key) "$" base64(iv, data).
     */
    private String encryptCardData() throws EncrypterException {
        try {
            // generationtime is written as an ISO time in UTC with milliseconds, whatever the
            // device's zone.
            SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String card = new JSONObject()
                    .put("holderName", holderName.getText().toString().trim())
                    .put("number", digits(cardNumber))
                    .put("expiryMonth", String.format(Locale.US, "%02d", Integer.parseInt(digits(expiryMonth))))
                    .put("expiryYear", String.valueOf(fullYear(digits(expiryYear))))
                    .put("cvc", digits(cvc))
                    .put("generationtime", isoFormat.format(new Date()))
                    .toString();

            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(256);
            SecretKey aesKey = keyGenerator.generateKey();
            // A fresh random 12-byte IV for each card, so no two encryptions under GCM share an
            // IV.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, aesKey, new GCMParameterSpec(128, iv));
            // doFinal adds GCM's 128-bit authentication tag to the end of the ciphertext.
            byte[] encryptedCard = aes.doFinal(card.getBytes("UTF-8"));
            // The IV goes in front of the ciphertext, so the receiver can take the first 12 bytes
            // as the IV.
            byte[] ivAndCard = new byte[iv.length + encryptedCard.length];
            System.arraycopy(iv, 0, ivAndCard, 0, iv.length);
            System.arraycopy(encryptedCard, 0, ivAndCard, iv.length, encryptedCard.length);

            // Part 0 is the exponent and part 1 the modulus; RSAPublicKeySpec takes the modulus
            // first, hence the swapped order below.
            String[] publicKeyParts = getString(R.string.adyen_public_key).split("\\|");
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(new BigInteger(publicKeyParts[1], 16), new BigInteger(publicKeyParts[0], 16)));
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, publicKey);
            // Only the 32-byte AES key is RSA-encrypted; the card itself stays under AES.
            byte[] encryptedKey = rsa.doFinal(aesKey.getEncoded());

            // NO_WRAP keeps both base64 parts on one line, with "$" between them.
            return Base64.encodeToString(encryptedKey, Base64.NO_WRAP) + "$" + Base64.encodeToString(ivAndCard, Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure, including a malformed key string, reaches the caller as one
            // EncrypterException.
            throw new EncrypterException("Card data could not be encrypted", e);
        }
    }
}
