package com.zenvobex.android.genericpassenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.zenvobex.android.genericpassenger.socket.PassengerSocketMessageSender;
import com.zenvobex.backend.model.passenger.Credentials;
import com.zenvobex.backend.service.PassengerServiceImpl;

import taxiserver.TaxiServer;

/** Test helpers: wait on the app's background work, and open the screen an activity started. */
public final class Screens {

    private Screens() {
    }

    /** Runs the main looper, its clock going on, until the condition holds; fails after ten seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the next activity that {@code from} starts, then creates, starts and resumes it. */
    public static Activity next(Activity from) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return open(next[0]);
    }

    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the server's stand-in; while another test run holds its ports, retries for up to a minute. */
    public static TaxiServer server() {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                return TaxiServer.start();
            } catch (IOException e) {
                Throwable cause = e;
                while (cause != null && !(cause instanceof BindException)) {
                    cause = cause.getCause();
                }
                if (cause == null || System.currentTimeMillis() > end) {
                    throw new AssertionError(e);
                }
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The session service made anew for this test's application: its singleton outlives a test
     * and would keep the last test's context and session; so would the socket's sender, which holds it.
     */
    public static PassengerServiceImpl freshService() {
        try {
            java.lang.reflect.Field instance = PassengerServiceImpl.class.getDeclaredField("instance");
            java.lang.reflect.Field sender = PassengerSocketMessageSender.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            sender.setAccessible(true);
            instance.set(null, null);
            sender.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return PassengerServiceImpl.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Logs in with the app's own login (fresh service) to the stand-in's account with this e-mail
     * and password "secret1", adding the account first when the stand-in has none.
     */
    public static TaxiServer.Account login(TaxiServer server, String email) {
        TaxiServer.Account account = server.account(email) != null ? server.account(email)
                : server.addAccount(email, "secret1", "Ana", "Gomez", "5550101");
        freshService().login(new Credentials(email, "secret1",
                RuntimeEnvironment.getApplication().getString(R.string.rtaxi)), null);
        return account;
    }

    /** Waits for the next activity that {@code from} starts and returns its intent, without opening it. */
    public static Intent started(Activity from) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }
}
