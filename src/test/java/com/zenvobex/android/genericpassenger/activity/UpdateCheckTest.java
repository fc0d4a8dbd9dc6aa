/*
 * Checks the update prompt. With the server announcing version 2 and a note, the second login step
 * shows a dialog with that note that cannot be cancelled, and its positive button opens the app's
 * store page. Pausing and resuming the screen shows the dialog again. shownDialog waits until the
 * given number of dialogs has been shown and returns the latest one.
 */
package com.zenvobex.android.genericpassenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.zenvobex.android.genericpassenger.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import taxiserver.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    @Test
    public void newerVersionOnTheServerShowsTheUpdateDialogOnEachResume() {
        TaxiServer server = Screens.server();
        // The server is stopped in finally, as the class has no @After method.
        try {
            server.setVersion(2, "Faster booking");
            ActivityController<LoginStep2Activity> screen = Robolectric.buildActivity(LoginStep2Activity.class).setup();
            AlertDialog update = shownDialog(1);
            assertEquals("Faster booking", shadowOf(update).getMessage().toString());
            assertFalse(shadowOf(update).isCancelable());
            update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling lets the button's listener start the store activity before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("market://details?id=" + screen.get().getPackageName(),
                    shadowOf(screen.get()).getNextStartedActivity().getDataString());

            screen.pause().resume();
            // A count of 2 means resuming showed a second dialog, not the first one again.
            shownDialog(2).dismiss();
        } finally {
            server.stop();
        }
    }

    private static AlertDialog shownDialog(int count) {
        Screens.waitUntil(() -> ShadowDialog.getShownDialogs().size() == count);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
