/*
 * Serves as the shared base activity for the passenger app's screens, tying the activity lifecycle
 * to the passenger service, the message socket, the sidebar and a connectivity poll. onCreate
 * registers the activity with PassengerMessageHandler and builds the async service wrapper and the
 * controller. onResume and onPause then switch service notifications, the network monitor and a
 * five-second connectivity check on and off. A card payment runs through a chain of dialogs:
 * confirming the amount, choosing a payment method, reusing a stored card or entering a new one,
 * entering the CVC, and ending in the controller's onEndPayment or processRecurringPayment. Error
 * handling maps server status codes to string resources, and login failure or a missing session
 * sends the user to LoginActivity.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.android.genericpassenger.receivers.NetworkMonitor;
import com.zenvobex.android.genericpassenger.socket.PassengerSocketMessageSender;
import com.zenvobex.android.genericpassenger.trips.OperationStatus;
import com.zenvobex.android.genericpassenger.views.DropdownAlertView;
import com.zenvobex.android.genericpassenger.views.Sidebar;
import com.zenvobex.backend.Utils;
import com.zenvobex.backend.activity.DTFragmentActivity;
import com.zenvobex.backend.model.passenger.Credentials;
import com.zenvobex.backend.model.passenger.UserSettings;
import com.zenvobex.backend.service.PassengerService;
import com.zenvobex.backend.service.PassengerServiceImpl;
import com.zenvobex.backend.service.QueryString;
import com.zenvobex.backend.service.UserProtocol;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elvavo.Exceptions;
import com.splunk.mint.Mint;
import com.oblania.common.application.CommonSettings;
import com.oblania.common.payment.PaymentMethods;
import com.winsontan520.wversionmanager.library.WVersionManager;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import me.android.tools.Quick;
import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

public class UserFragmentActivity extends DTFragmentActivity implements NetworkMonitor.NetworkStatusListener {

    private Sidebar mSidebar = null;
    /**
     * Starts as STARTED and is updated in onStart, onResume, onPause and onStop, and inForeground
     * reads it, so it reflects the last lifecycle callback received.
     */
    private ActivityStatuses activityStatus = ActivityStatuses.STARTED;

    /**
     * When true, onRestart sends the user back to SplashActivity. Subclasses can set it to false
     * to stay on screen when they come back from the background.
     */
    protected boolean GO_TO_SPLASH_ON_RESTART = true;
    // Maps server response status codes to user-facing error messages
    static final Map<Integer, Integer> ERR_MESSAGES = Quick.map(
            109, R.string.error_create_user_minimal_email_empty,
            101, R.string.error_create_user_minimal_save_user,
            108, R.string.error_is_aviable_null_mail,


            144, R.string.error_geocode_unexpected,
            1, R.string.error_invalid_user,
            2, R.string.error_invalid_token,
            16, R.string.error_geocode_place_empty,


            9, R.string.error_create_trip_invalid_address,
            8, R.string.error_create_trip_city_disable,
            123, R.string.error_create_trip_unexpected,
            126, R.string.error_create_trip_empty_address_from,


            121, R.string.error_cancel_trip_empty_operation,
            125, R.string.error_cancel_trip_invalid_user_for_operation,


            104, R.string.error_login_invalid_user,
            105, R.string.error_login_user_disable,
            106, R.string.error_login_expired_account,
            107, R.string.error_login_block_account,
            116, R.string.error_login_expired_pass,
            103, R.string.error_login_user_incorrect_role,


            14, R.string.error_forgot_pass_empty_mail,
            15, R.string.error_forgot_pass_invalid_user,

            3, R.string.error_change_pass_size_min_invalid,
            4, R.string.error_change_pass_current_pass,

            5, R.string.error_edit_settings_empty,

            113, R.string.error_login_email_empty);
    /**
     * Set in onCreate to the PassengerServiceImpl instance wrapped by Async on the synced
     * executor, so calls that take an Async.Observer report back through that observer. Every
     * method below that touches the backend goes through this field, so it must not be used before
     * onCreate.
     */
    protected PassengerService dS;
    protected NetworkMonitor networkMonitor;

    /**
     * Restored in onCreate from the saved bundle key "opId". Bundle.getLong returns 0 when that
     * key is missing.
     */
    protected Long mOpId;
    /**
     * Set to true only by onConfirmPaymentStarted. verifyPaymentConnection reads it before any
     * card flow for a real operation is allowed to go on.
     */
    private boolean mPaymentStartMessageReceived;

    /**
     * Created in onCreate only when no controller has been set yet. The payment dialogs hand their
     * final step to it.
     */
    protected PassengerActivityController mController;

    public PassengerActivityController getController() {
        return mController;
    }

    public enum ActivityStatuses {
        PAUSED, RESUMED, STARTED, STOPPED;
    }

    public GoogleCloudMessaging gcm;
    public String regid;

    /**
     * Request code passed to the Play Services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Key under which getRegistrationId reads the stored registration id.
     */
    public static final String PROPERTY_REG_ID = "registration_id";

    public String getOwnerEmail() {
        String possibleEmail = null;
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        AccountManager accountManager = AccountManager.get(this);
        final Account[] accounts = accountManager.getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                possibleEmail = account.name;
            }
        }
        return possibleEmail;
    }

    /**
     * Each entry in the CountryCodes array is split on commas. Field 1 is compared with the SIM
     * country ISO in upper case, and the first match returns field 0 as the calling code. When
     * nothing matches, CommonSettings.API.DEFAULT_COUNTRY is parsed instead.
     */
    public int getCountryCallingCode() {
        String callingCode = "";
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        String CountryID = manager.getSimCountryIso().toUpperCase(Locale.US);

        String[] rl = this.getResources().getStringArray(R.array.CountryCodes);
        for (String g : rl) {
            String[] g1 = g.split(",");
            if (g1[1].trim().equals(CountryID.trim())) {
                callingCode = g1[0];
                break;
            }
        }
        if (callingCode.equals("")) {
            callingCode = CommonSettings.API.DEFAULT_COUNTRY;
        }
        return Integer.valueOf(callingCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The message handler is given this activity before super.onCreate runs, so socket
        // callbacks have a target from the very start of creation.
        PassengerMessageHandler.instance().setActivity(this);
        super.onCreate(savedInstanceState);

        // Wraps the service so that its asynchronous calls run on the executor from
        // getSyncdExecutor.
        dS = new Async(getSyncdExecutor()).wrap(PassengerService.class, PassengerServiceImpl.getInstance(this));

        if (savedInstanceState != null) {
            mOpId = savedInstanceState.getLong("opId");
        }

        if (mController == null) {
            mController = new PassengerActivityController(this, dS);
        }

        // The monitor is only created here. onResume starts it and onPause stops it.
        networkMonitor = new NetworkMonitor(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Calls super first so the layout is already in place when Inject.into runs on this
        // activity.
        super.setContentView(layoutResID);
        Inject.into(this);
    }

    /** The stored settings, else the credentials' names and phone (an account with no phone stores none). */
    protected UserSettings userSettings() {
        Credentials creds = dS.credentials();
        return dS.settings() != null ? dS.settings() : new UserSettings(creds.firstName, creds.lastName, creds.phone);
    }

    protected SharedPreferences getSettings() {
        // Opens the same private preferences file, CommonSettings.NAME, that getAppPhone reads.
        return this.getSharedPreferences(CommonSettings.NAME, Context.MODE_PRIVATE);
    }

    protected void sendBug(Throwable ex) {
        Intent i = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type asks the chooser for apps that handle e-mail. The bug text is
        // only the exception message.
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.bugmail_email)});
        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.bugmail_email_message));
        i.putExtra(Intent.EXTRA_TEXT, ex.getMessage());
        try {
            startActivity(Intent.createChooser(i, getString(R.string.bugmail_email_sending)));
            // The same toast is shown whether or not the chooser could be started. A missing
            // handler is caught below and does not crash.
            Toast.makeText(this, getString(R.string.bugmail_email_tittle), Toast.LENGTH_SHORT).show();
        } catch (ActivityNotFoundException ex2) {
            Toast.makeText(this, getString(R.string.bugmail_email_tittle), Toast.LENGTH_SHORT).show();
        }
    }

    protected void showError(Throwable error) {
        // Only ResponseStatusException carries a server status. Any other throwable is shown as a
        // connection error.
        if (error instanceof Exceptions.ResponseStatusException) {
            String description = null;
            try {
                // If the status has no entry in ERR_MESSAGES, get returns null and unboxing it
                // throws. The catch logs the status and the generic error_unexpected text is
                // shown. For example, status 104 shows error_login_invalid_user, while status 999
                // falls back to error_unexpected.
                description = getString(ERR_MESSAGES.get(((Exceptions.ResponseStatusException) error).status));
            } catch (Exception e) {
                Mint.logExceptionMessage("UserFragmentActivity", "unexpected ResponseStatusException: " + error.toString(), e);
            }
            if (description == null) {
                description = getString(R.string.error_unexpected);
            }
            showInfo(getString(R.string.error_tittle), description);
        } else {
            showInfo(getString(R.string.error_connection));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        activityStatus = ActivityStatuses.STARTED;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (GO_TO_SPLASH_ON_RESTART) {
            //Validamos hacia donde navegamos
            try {

                // Compares the class of the controller's activity with SplashActivity, so the
                // splash screen does not restart itself. When it is some other screen, the splash
                // screen is opened and this activity finishes.
                if (mController.mActivity.getClass() != SplashActivity.class) {
                    Intent intent = new Intent(this, SplashActivity.class);
                    startActivity(intent);
                    finish();
                }
            } catch (Exception e) {
                // Any failure, including a missing controller activity, is logged to Mint and the
                // activity stays where it is.
                Mint.logException(e);
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Syncs the connection banner with the current socket state when the activity comes back,
        // because socket events may have been missed while it was not in front.
        if (PassengerMessageHandler.instance().isConnected()) {
            onSocketConnectionOpened();
        } else {
            onSocketConnectionClosed();
        }
        activityStatus = ActivityStatuses.RESUMED;
        // Service notifications are turned off while this activity is in front and turned back on
        // in onPause.
        dS.setShowNotification(false);

        // Checks CHECK_FOR_UPDATES_URL on every resume, using a non-cancelable dialog.
        checkUpdates();
        networkMonitor.start();

        if (getSidebar() != null) {
            // The sidebar gets the credentials and the settings from userSettings first. The photo
            // is filled in later, and only if the async fetch returns a non-null bitmap. Fetch
            // errors are ignored.
            getSidebar().setCredentials(dS.credentials(), userSettings());
            dS.getPhoto(new Async.Observer<Bitmap>() {
                @Override
                public void onResult(Bitmap bitmap) {
                    if (bitmap != null) {
                        getSidebar().setPicture(bitmap);
                    }
                }

                @Override
                public void onError(Throwable error) {
                }
            });
        }
        // Starts the repeating connectivity poll. The matching removeCallbacksAndMessages in
        // onPause stops it.
        checkInternetConnection();
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityStatus = ActivityStatuses.PAUSED;
        dS.setShowNotification(true);
        networkMonitor.stop();
        // Passing null removes every pending callback on this handler, which stops the
        // self-reposting connectivity check.
        checkInternetConnectionHandler.removeCallbacksAndMessages(null);
    }


    @Override
    public void onStop() {
        super.onStop();
        activityStatus = ActivityStatuses.STOPPED;
    }

    /**
     * Returns true only when Play Services reports SUCCESS. A recoverable error shows the
     * resolution dialog with request code 9000. Any other error finishes the activity. In both
     * failure cases it returns false.
     */
    public boolean checkPlayServices() {
        boolean response = true;
        int resultCode =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("TAG", "This device is not supported.");
                finish();
            }
            response = false;
        }
        return response;
    }
    /**
     * Reads PROPERTY_REG_ID from the preferences file named by clazz and returns an empty string
     * when nothing is stored.
     */
    public String getRegistrationId(Context context,String clazz) {
        final SharedPreferences prefs = getGCMPreferences(context, clazz);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.equals("")) {
            Log.i("GT+AA", "Registration not found.");
            return "";
        }


        return registrationId;
    }
    /**
     * The file name is clazz, and the file is opened through this activity rather than through the
     * given context.
     */
    private SharedPreferences getGCMPreferences(Context context,String clazz) {

        return getSharedPreferences(clazz,
                Context.MODE_PRIVATE);
    }
    protected Boolean inForeground() {
        // The initial STARTED value counts as foreground, as does RESUMED. PAUSED and STOPPED
        // count as background.
        return activityStatus == ActivityStatuses.STARTED || activityStatus == ActivityStatuses.RESUMED;
    }

    protected Boolean inBackground() {
        return !inForeground();
    }


    /**
     * Without stored credentials, or with no email or password, the session is cleared and the
     * user goes to LoginActivity. Otherwise the stored credentials are sent to login, and either
     * onLogin or onErrorLogin picks the next screen.
     */
    protected void restoreSession(Credentials storedCreds, final Context context) {
        if (storedCreds == null || storedCreds.email == null || storedCreds.password == null) {
            dS.clearSession();
            startActivity(new Intent(context, LoginActivity.class));
            finish();
        } else {
            dS.login(storedCreds, new Async.Observer<UserProtocol.SessionIDResponse>() {

                @Override
                public void onResult(UserProtocol.SessionIDResponse result) {
                    onLogin(result);
                }

                @Override
                public void onError(Throwable error) {
                    onErrorLogin(error);
                }
            });
        }
    }

    private void onLogin(UserProtocol.SessionIDResponse result) {
        startMainActivity();
    }

    /**
     * Only status 104, the invalid-user code in ERR_MESSAGES, clears the stored session. Any other
     * failure, network errors included, keeps the session but still sends the user to
     * LoginActivity.
     */
    private void onErrorLogin(Throwable error) {
        if (error instanceof Exceptions.ResponseStatusException) {
            if (((Exceptions.ResponseStatusException) error).status == 104) {
                dS.clearSession();
            }
        }
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    public void startMainActivity() {
        Intent i = new Intent(UserFragmentActivity.this, MainActivity.class);

        //We verify if the trip was created for programmation or immediate
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            Boolean programmedTrip = getIntent().getExtras().getBoolean("programmedTrip");

            if(programmedTrip){
                i.putExtra("programmedTrip",true);
            }
        }

        startActivity(i);
        finish();
    }

    public void showAmountConfirmationAlert(final double amount, final int opid) {
        // Hides any spinner still showing before the modal amount prompt appears.
        hideSpinner();

        System.out.println("Amount: " + amount);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The message joins the prompt, the user's currency and the amount formatted with 2
        // decimals.
        builder.setMessage(getString(R.string.amount_confirmation_message) + " "
                + dS.credentials().currency
                + Utils.getFormattedAmount(amount, 2));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.amount_confirmation_affirmative),
                new AlertListener(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i("button_clicked", "affirmative");
                        // Both buttons report the choice through postAmountConfirmation. Accept
                        // sends 1 and reject sends 0.
                        postAmountConfirmation(true, amount, opid);
                    }
                }, 1));

        builder.setNegativeButton(getString(R.string.amount_confirmation_negative),
                new AlertListener(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.i("button_clicked", "negative");
                        postAmountConfirmation(false, amount, opid);
                    }
                }, 0));
        builder.create();
        builder.show();
    }


    protected void postAmountConfirmation(final boolean wasOk, final double amount, final int opid) {
        showSpinner();
        // onResult and onError both call onPostAmount, so the flow goes on whether or not the
        // server accepted the confirmation.
        dS.confirmAmount(opid, wasOk ? 1 : 0, new Async.Observer<Void>() {

            @Override
            public void onResult(Void result) {
                onPostAmount(wasOk, amount, opid);
            }

            @Override
            public void onError(Throwable error) {
                onPostAmount(wasOk, amount, opid);
            }

            private void onPostAmount(boolean wasOk, double amount, int opid) {
                hideSpinner();
                // When the amount was rejected, the spinner waits while the socket asks for a new
                // amount for this operation. When it was accepted, users with mobile payments
                // choose a method, and the others end the payment at once with no payment
                // reference.
                if (!wasOk) {
                    // otro precio
                    showSpinner(getString(R.string.wait_for_price));
                    PassengerSocketMessageSender.getInstance(dS).askForNewAmount(opid);
                } else {
                    // ir a pagar
                    if (dS.credentials().hasMobilePayments) {
                        showPaymentMethodAlert(amount, opid);
                    } else {
                        mController.onEndPayment(opid, null);
                    }
                }
            }
        });
    }

    /**
     * Non-cancelable, so one of the two methods must be picked. Each button first tells the socket
     * which method was started, then either retrieves card data or ends the payment as cash.
     */
    private void showPaymentMethodAlert(final double amount, final int opid) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.payment_method));
        builder.setMessage(getString(R.string.how_to_pay));
        builder.setCancelable(false);

        String cc = getString(R.string.credit_card);
        builder.setPositiveButton(cc, new AlertListener(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.i("button_clicked", "credit card");

                PassengerSocketMessageSender.getInstance(dS).notifyPaymentStarted(opid, PaymentMethods.CREDIT_CARD);
                retrieveCardData(amount, opid);
            }
        }, 1));

        String cash = getString(R.string.cash);

        builder.setNegativeButton(cash, new AlertListener(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Log.i("button_clicked", "cash");

                PassengerSocketMessageSender.getInstance(dS).notifyPaymentStarted(opid, PaymentMethods.CASH);
                mController.onEndPayment(opid, null);
            }
        }, 0));
        builder.create();
        builder.show();
    }

    /**
     * Card lookup without an operation: the BEFORE_OPERATION id is used as the opid, which skips
     * the payment-connection check below.
     */
    protected void retrieveCardData(int amount) {
        retrieveCardData(amount, OperationStatus.BEFORE_OPERATION.id());
    }

    protected void retrieveCardData(final double amount, final int opid) {
        // Looks up a stored recurring card by merchant, email and user id. With no stored card, or
        // on error, it opens the new-card screen. With a stored card, it asks whether to reuse it.
        showSpinner(getString(R.string.retrieveing_card_data));
        dS.retrieveRecurringDetails(getString(R.string.adyen_merchant), dS.credentials().email, dS.credentials().id,
                new Async.Observer<UserProtocol.RecurringPaymentsResponse>() {

            @Override
            public void onResult(UserProtocol.RecurringPaymentsResponse result) {
                hideSpinner();
                // For a real operation, this only continues if the server has confirmed the
                // payment start. Otherwise verifyPaymentConnection has already reported the
                // failure and switched the trip to cash.
                if (opid == OperationStatus.BEFORE_OPERATION.id() || verifyPaymentConnection(opid)) {
                    if (result.cardNumber == null) {
                        goToCreditCardPayments(amount, opid);
                    } else {
                        askForCard(amount, opid, result.cardNumber, result.recurringReference);
                    }
                }
            }

            @Override
            public void onError(Throwable error) {
                hideSpinner();
                if (opid == OperationStatus.BEFORE_OPERATION.id() || verifyPaymentConnection(opid)) {
                    goToCreditCardPayments(amount, opid);
                }
            }
        });
    }

    /**
     * When no payment-start confirmation has arrived, it shows the cancel notice and tells the
     * socket the payment is cash. The return value gates whether card handling continues.
     */
    private boolean verifyPaymentConnection(int opid) {
        if (!mPaymentStartMessageReceived) {
            showPaymentConnectionFailed();
            PassengerSocketMessageSender.getInstance(dS).notifyPaymentStarted(opid, PaymentMethods.CASH);
        }
        return mPaymentStartMessageReceived;
    }

    private void showPaymentConnectionFailed() {
        showInfo(getString(R.string.payment_canceled), getString(R.string.payment_connection_failed));
    }

    private void askForCard(final double amount, final int opid, final String cardNumber,
                            final String recurringReference) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The "{0}" placeholder in the which_card text is replaced with the stored card number.
        builder.setMessage(getString(R.string.which_card).replace("{0}", cardNumber));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(android.R.string.ok),
            new AlertListener(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    askForCvc(amount, opid, recurringReference);
                }
            }, 1));

        builder.setNegativeButton(getString(R.string.another_card),
            new AlertListener(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    goToCreditCardPayments(amount, opid);
                }
            }, 0));
        builder.create();
        builder.show();
    }

    /**
     * Uses a plain numeric EditText for the CVC. OK passes the typed text, which may be empty, to
     * the controller's recurring payment. Back reopens the payment method choice.
     */
    private void askForCvc(final double amount, final int opid, final String recurringReference) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(getString(R.string.input_cvc));

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        alert.setView(input);

        alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String cvc = input.getText().toString();
                mController.processRecurringPayment(amount, opid, recurringReference, cvc);
            }
        });

        alert.setNegativeButton(getString(R.string.back), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                restartPayment(amount, opid);
            }
        });
        alert.create();
        alert.show();
    }

    /**
     * Hands the amount and opid to ProcessCreditCardActivity as the "amount" and "opid" extras.
     * This activity is not finished, so it stays in the back stack.
     */
    protected void goToCreditCardPayments(double amount, int opid) {
        Intent intent = new Intent(this, ProcessCreditCardActivity.class);
        intent.putExtra("amount", amount);
        intent.putExtra("opid", opid);

        startActivity(intent);
    }

    /**
     * The payment reference is handed to onEndPayment only after the user dismisses the
     * non-cancelable notice.
     */
    public void onPaymentAuthorised(final int opid, final String paymentReference) {
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mController.onEndPayment(opid, paymentReference);
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(getText(R.string.payment_authorised).toString()).setCancelable(false)
                .setNeutralButton(android.R.string.ok, onClick);
        builder.show();
    }

    public void onPaymentRefused(String refusalReason, final int opid, final double amount, final String recurringReference) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.payment_refused));
        builder.setCancelable(false);
        builder.setNeutralButton(getString(android.R.string.ok),
                new AlertListener(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Retrying the CVC only works with a stored recurring reference. Without
                        // one, the OK button just closes the dialog.
                        if (recurringReference != null) {
                            askForCvc(amount, opid, recurringReference);
                        }
                    }
                }, 1));


        builder.setNegativeButton(getString(R.string.another_card),
                new AlertListener(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // For a real operation the user goes back to the method choice. Before any
                        // operation the card lookup runs again.
                        if (opid != OperationStatus.BEFORE_OPERATION.id()) {
                            restartPayment(amount, opid);
                        } else {
                            retrieveCardData(amount, opid);
                        }
                    }
                }, 0));
        builder.create();
        builder.show();
    }

    public void onPaymentError() {
        showInfo(getText(R.string.payment_error).toString());
    }

    public void onConfirmPaymentStarted(int opid) {
        // Only records that the confirmation arrived. The opid argument is not checked.
        mPaymentStartMessageReceived = true;
    }

    protected String getAppPhone() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences(CommonSettings.NAME, Context.MODE_PRIVATE);
        // Prefers the "app_phone" value stored in preferences and falls back to the app_phone
        // string resource.
        return pref.getString("app_phone", getText(R.string.app_phone).toString());
    }

    protected void restartPayment(double amount, int opid) {
        // Goes back to the cash or card choice for the same amount and operation.
        showPaymentMethodAlert(amount, opid);
    }

    public void connectSocket() {
        // No connection is attempted without a service, a session and credentials, because the
        // query needs the user id, token and email.
        if (dS == null || dS.session() == null || dS.credentials() == null) {
            return;
        }

        String wsuri = CommonSettings.API.HOST_SOCKET;
        QueryString qs = new QueryString("id",dS.credentials().id);
        // The rtaxi parameter is added only when the credentials carry one.
        if(dS.credentials().rtaxiId != null){
            qs.add("rtaxi",dS.credentials().rtaxiId);
        }
        qs.add("token",dS.session().token);
        qs.add("email",dS.credentials().email);
        try {
            // The version and the device serial share one try block, so if the package lookup
            // fails neither is added. The connection is still attempted below.
            qs.add("version",getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
            qs.add("serial_number",telephonyManager.getDeviceId());
        } catch (Exception e) {
            Mint.logException(e);
        }

        try {
            // The socket URL is HOST_SOCKET followed by "/passenger?" and the query string, and
            // the shared handler instance receives the events.
            PassengerMessageHandler.mConnection.connect(wsuri + "/passenger?"+qs, PassengerMessageHandler.instance());
        } catch (Exception e) {
            Mint.logException(e);
        }
    }

    private void checkUpdates() {
        WVersionManager versionManager = new WVersionManager(this);
        versionManager.setVersionContentUrl(CommonSettings.API.CHECK_FOR_UPDATES_URL);
        versionManager.setDialogCancelable(false);
        versionManager.checkVersion();
    }

    public void showDropdownAlert(String message) {
        DropdownAlertView dav = findDropdownAlertView();
        dav.setVisibility(View.VISIBLE);
        dav.setText(message);
    }

    public void hideDropdownAlert() {
        findDropdownAlertView().setVisibility(View.GONE);
    }

    /**
     * Throws when the current layout has no R.id.dropdownAlert. The show and hide methods pass the
     * error on, and the socket callbacks below catch it.
     */
    private DropdownAlertView findDropdownAlertView() {
        DropdownAlertView dropdownAlert = (DropdownAlertView) findViewById(R.id.dropdownAlert);
        if (dropdownAlert == null) {
            // TODO: En vez de instanciar una RuntimeException, quiza sea
            // mejor hacer esto un gesto transparente al desarrollador.
            throw new RuntimeException("showDropdownAlert() was called, but this Activity ("
                    + this + ") has no DropdownAlertView in its layout");
        }
        return dropdownAlert;
    }

    @Override
    public void onNetworkStatusChange(boolean isConnected) {
    }

    /**
     * The view lookup is cached after the first hit, but init(this) runs again on every call.
     * Returns null for layouts without R.id.sidebar.
     */
    public Sidebar getSidebar() {
        if (mSidebar == null) {
            mSidebar = (Sidebar) findViewById(R.id.sidebar);
        }
        if (mSidebar != null) {
            mSidebar.init(this);
        }
        return mSidebar;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (getSidebar() != null) {
            // Syncs the drawer toggle once the activity's post-creation step has run.
            getSidebar().syncState();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (getSidebar() != null && getSidebar().getToggle() != null
                && getSidebar().getToggle().onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onSocketConnectionOpened() {
        try {
            hideDropdownAlert();
            // Hides the no-connection banner and asks the server for the current operation.
            // Failures, such as a layout without the banner, are printed and ignored.
            PassengerSocketMessageSender.getInstance(dS).getOperation();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onSocketConnectionClosed() {
        try {
            showDropdownAlert(getString(R.string.error_no_connection));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static, so every instance of this activity shares the last poll result. It starts false, so
     * the first poll after launch can never force a disconnect.
     */
    private static boolean lastIsInternetAvailable;
    /**
     * Poll interval of 5 * 1000 = 5000 milliseconds.
     */
    private static final int CHECK_INTERNET_CONNECTION_TIMER = 5 * 1000;
    private final Handler checkInternetConnectionHandler = new Handler();

    protected boolean isInternetAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // Counts as online only when there is an active network that is both available and
        // connected.
        return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
    }

    protected void checkInternetConnection() {
        checkInternetConnectionHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean isInternetAvailable = isInternetAvailable();
                // Forces the socket to disconnect only on a change from online to offline. For
                // example, true then false disconnects, while false then false does nothing. The
                // runnable then reposts itself every 5000 ms until onPause clears the handler.
                if (!isInternetAvailable && lastIsInternetAvailable) {
                    PassengerMessageHandler.mConnection.forceDisconnect();
                }
                lastIsInternetAvailable = isInternetAvailable;
                checkInternetConnection();
            }
        }, CHECK_INTERNET_CONNECTION_TIMER);
    }
}
