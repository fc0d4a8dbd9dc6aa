/*
 * Checks the base activity's helpers on a fresh, fully set-up Screen per test: the spinner dialog,
 * the info and choice alerts, toasts, the popup list, notifications and the async wrapper. Dialogs
 * and toasts are inspected through Robolectric's shadows, and button clicks are followed by idling
 * the main looper so the callbacks they post run before the assertions. Every alert shares one
 * listener that records the which value it receives.
 */
package com.oblania.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.oblania.common.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DTFragmentActivityTest {

    /** An activity that extends the base activity, in the app's theme as its screens. */
    public static class Screen extends DTFragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }
    }

    private Screen screen;
    private final List<Integer> clicks = new ArrayList<>();
    /**
     * Answers are collected in order; the tests expect 1 for the positive button and 0 for the
     * negative one.
     */
    private final DialogInterface.OnClickListener listener = (dialog, which) -> clicks.add(which);

    @Before
    public void setUp() {
        // setup() takes the activity through create, start, resume and visible, so dialogs can be
        // shown on it.
        screen = Robolectric.buildActivity(Screen.class).setup().get();
    }

    @Test
    public void spinnerShowsAndHides() {
        screen.showSpinner();

        ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        // Without a message argument the spinner shows the string spinner_message.
        assertEquals(screen.getString(R.string.spinner_message), shadowOf(spinner).getMessage().toString());

        screen.hideSpinner();
        assertFalse(spinner.isShowing());
        // Hiding both dismisses the dialog and clears the activity's own spinner state.
        assertFalse(screen.isShowingSpinner());
    }

    @Test
    public void infoAlertAnswersOk() {
        screen.showInfo("Trip", "Your driver is on his way", listener);

        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your driver is on his way", shadowOf(info).getMessage().toString());
        assertEquals("Trip", shadowOf(info).getTitle().toString());
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click is handled through a message posted to the main looper; idling it runs the
        // listener and the dismissal before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(1), clicks);
        assertFalse(info.isShowing());
        assertFalse(screen.isShowingAlert());
    }

    @Test
    public void choiceAlertReplacesTheOpenAlertAndAnswersEitherWay() {
        screen.showInfo("Saved");
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();

        screen.showChoice("Cancel the trip?", "Yes", "No", listener);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Opening a choice closes the info alert still on screen rather than stacking on top of
        // it.
        assertFalse(info.isShowing());
        assertTrue(choice.isShowing());
        assertEquals("No", choice.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        choice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(choice.isShowing());

        screen.showChoice("Cancel the trip?", "Yes", "No", listener);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Negative then positive gives 0 then 1, and no alert remains open.
        assertEquals(Arrays.asList(0, 1), clicks);
        assertFalse(screen.isShowingAlert());
    }

    @Test
    public void toastsShowTheMessage() {
        screen.showMessage(R.string.spinner_message);
        assertEquals(screen.getString(R.string.spinner_message), ShadowToast.getTextOfLatestToast());
        // The one-argument form shows a long toast, while the two-argument form takes the duration
        // given.
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        screen.showMessage("Sent", Toast.LENGTH_SHORT);
        assertEquals("Sent", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void popupListHandsOnTheChosenItem() {
        List<Object> chosen = new ArrayList<>();
        DTFragmentActivity.PopupDialog popup = new DTFragmentActivity.PopupDialog(screen,
                Arrays.<Object>asList("Home", "Work")) {
            @Override
            public void onSelected(Object object) {
                chosen.add(object);
            }
        };
        popup.show();

        // The popup's content view wraps a frame whose first child is the list, so this path
        // depends on that layout.
        ViewGroup frame = (ViewGroup) ((ViewGroup) popup.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) frame.getChildAt(0);
        assertEquals(2, list.getAdapter().getCount());
        // Clicking position 1 hands the second item, "Work", to onSelected.
        shadowOf(list).performItemClick(1);

        assertEquals(Arrays.<Object>asList("Work"), chosen);
    }

    @Test
    public void notificationIsPosted() {
        Intent open = new Intent(screen, Screen.class);

        screen.createNotification(5, "Taxi", "Your driver is here", open);

        NotificationManager manager = screen.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(5);
        assertEquals("Taxi", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your driver is here", notification.extras.getString(Notification.EXTRA_TEXT));
        // Only the target component of the pending intent's saved intent is compared, not the
        // whole intent.
        assertEquals(open.getComponent(), shadowOf(notification.contentIntent).getSavedIntent().getComponent());
    }

    @Test
    public void asyncWrapperPassesOnTheServicesOwnExceptionOfASynchronousCall() {
        Runnable service = screen.getAsync().wrap(Runnable.class, () -> {
            throw new IllegalStateException("Not logged in");
        });

        // A service that throws at once must surface its own IllegalStateException with its
        // message, not a wrapper around it.
        assertEquals("Not logged in", assertThrows(IllegalStateException.class, service::run).getMessage());
    }
}
