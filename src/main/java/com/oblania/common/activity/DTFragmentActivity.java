/*
 * Abstract base activity that gives subclasses shared UI helpers: an action bar with up navigation
 * titled from the activity's manifest label, one tracked progress spinner, one tracked alert
 * dialog, toasts, a fade for layouts, system notifications, and an executor that runs tasks on the
 * UI thread. mSpinner and mAlert hold the dialog currently shown, and a null field means none is
 * showing. Showing a new spinner or alert first dismisses the old one. Alert buttons go through
 * AlertListener, which forwards the click and then clears mAlert.
 */
package com.oblania.common.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.splunk.mint.Mint;
import com.oblania.common.R;

import java.util.List;
import java.util.concurrent.Executor;

import me.android.tools.reflect.Async;

public abstract class DTFragmentActivity extends ActionBarActivity {

    protected int mActivityTitleId;

    /**
     * Each task goes through runOnUiThread, which runs it at once when called on the UI thread and
     * posts it to that thread otherwise; getAsync hands this executor to Async.
     */
    private Executor mDumbExecutor = new Executor() {
        @Override
        public void execute(Runnable r) {
            runOnUiThread(r);
        }
    };
    /**
     * The spinner on screen, or null; isShowingSpinner tests only this field, not the dialog
     * itself.
     */
    private ProgressDialog mSpinner;
    /**
     * The alert on screen, or null; showAlert sets it and hideAlert clears it, including after a
     * button press through AlertListener.
     */
    private AlertDialog mAlert;
    NotificationManager mNotificationManager;

    /**
     * Wraps a button listener so the caller receives the fixed which given here (1 for positive
     * and 0 for negative, as built below) instead of the platform's button constant, and so that
     * every press dismisses the alert and clears mAlert.
     */
    public class AlertListener implements OnClickListener {
        final OnClickListener wrapped;
        final int which;

        public AlertListener(OnClickListener wrapped, int which) {
            this.wrapped = wrapped;
            this.which = which;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // wrapped is null when showInfo was called without a listener; the alert is still
            // dismissed.
            if (wrapped != null) {
                wrapped.onClick(dialog, this.which);
            }
            hideAlert();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The action bar is set up each time the options menu is created, and skipped when the
        // theme provides none.
        final ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            setupActionbar(actionBar);
        }
        return super.onCreateOptionsMenu(menu);
    }

    private void setupActionbar(final ActionBar actionBar) {
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        try {
            // labelRes is the label resource of this activity's manifest entry; if the lookup or
            // the title change throws, the app name is used instead.
            actionBar.setTitle(getPackageManager().getActivityInfo(getComponentName(), 0).labelRes);
        }catch(Exception e) {
            actionBar.setTitle(R.string.app_name);
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch(item.getItemId()) {
            // home is the up arrow enabled in setupActionbar, and it is handled like the back
            // button.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    /**
     * Dialog that lists items by their toString text in a plain list and hands the tapped item to
     * onSelected, which subclasses implement.
     */
    public abstract static class PopupDialog extends Dialog {

        /**
         * Field initializers run after super(parent), so getContext() is already set here.
         */
        private final ListView list = new ListView(getContext());

        public PopupDialog(Activity parent, List<Object> items) {
            super(parent);

            setContentItems(items);

            list.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                    // getItemAtPosition returns the element at that row from the last list given
                    // to setContentItems.
                    onSelected(adapter.getItemAtPosition(position));
                }
            });

            final FrameLayout frame = new FrameLayout(getContext());
            frame.addView(list);

            setContentView(frame);
        }

        public void setContentItems(List<Object> items) {
            // Calling this again replaces the adapter; the adapter holds the array from toArray,
            // so later changes to items do not show until it is called again.
            list.setAdapter(new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1, items.toArray()));
        }

        public abstract void onSelected(Object object);

    }

    protected void showSpinner() {
        showSpinner(null, getString(R.string.spinner_message));
    }

    protected void showSpinner(final String message) {
        showSpinner(null, message);
    }

    protected void showSpinner(final String title, final String message) {
        // Any spinner already shown is dismissed first, so the old one is not left on screen
        // untracked.
        if (isShowingSpinner()) {
            hideSpinner();
        }
        // The last argument makes the spinner indeterminate, with no progress value.
        mSpinner = ProgressDialog.show(this, title, message, true);
    }

    protected void hideSpinner() {
        if (isShowingSpinner()) {
            // If dismiss throws, the exception is dropped and mSpinner keeps its reference, so
            // isShowingSpinner stays true.
            try {
                mSpinner.dismiss();
                mSpinner = null;
            }
            catch (Exception e){
                // ignore
            }
        }
    }

    protected void showInfo(final String message) {
        showInfo(null, message);
    }

    protected void showInfo(final String title, final String message) {
        showInfo(title, message, null);
    }

    protected void showInfo(final String title, final String message, final OnClickListener listener) {
        // A single Ok button; pressing it reaches listener with which set to 1.
        showAlert(buildAlert(title, message, listener)
                .setPositiveButton("Ok", new AlertListener(listener, 1))
                .create());
    }

    protected void showChoice(final String message,
                              final String positiveName,
                              final String negativeName,
                              final OnClickListener listener) {
        showChoice(null, message, positiveName, negativeName, listener);
    }

    protected void showChoice(final String title,
                              final String message,
                              final String positiveName,
                              final String negativeName,
                              final OnClickListener listener) {
        // The positive button reports 1 and the negative button reports 0 to listener; because
        // buildAlert makes the dialog non-cancelable, the user closes it with these buttons.
        showAlert(buildAlert(title, message, listener)
                .setPositiveButton(positiveName, new AlertListener(listener, 1))
                .setNegativeButton(negativeName, new AlertListener(listener, 0))
                .create());
    }

    protected void showAlert(final AlertDialog d) {
        try {
            // Nothing is shown once the activity is finishing, and any exception while showing is
            // logged to Mint instead of being thrown.
            if (!isFinishing()) {
                // The previous alert is dismissed before the new one is stored, so only one alert
                // is tracked.
                hideAlert();
                mAlert = d;
                d.show();
            }
        } catch (final Exception ex) {
            Mint.logExceptionMessage("ShowAlert", "Show Alert failed", ex);
        }
    }

    protected AlertDialog.Builder buildAlert(final String title,
                                             final String message,
                                             final OnClickListener listener) {
        // setCancelable(false) keeps back presses and outside touches from closing the dialog, so
        // it closes through its buttons, and AlertListener then clears mAlert.
        return new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false);
    }

    protected void hideAlert() {
        if (isShowingAlert()) {
            mAlert.dismiss();
            mAlert = null;
        }
    }

    protected boolean isShowingSpinner() {
        return mSpinner != null;
    }

    protected boolean isShowingAlert() {
        return mAlert != null;
    }

    protected void createNotification(final int id,
                                      final String title,
                                      final String text,
                                      final Intent notifIntent) {
        final int icon = R.drawable.launcher_small;
        final long when = System.currentTimeMillis();
        // Every notification made here uses request code 0 and no flags.
        final PendingIntent intent = PendingIntent.getActivity(this, 0, notifIntent, 0);
        final Context appContext = getApplicationContext();
        final Notification notification = new Notification.Builder(appContext).setSmallIcon(icon)
                .setTicker(title).setWhen(when).setContentTitle(title).setContentText(text)
                .setContentIntent(intent).build();
        // Default sound and vibration are added to the built notification's defaults before it is
        // posted.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again with the same id replaces the earlier notification instead of adding
        // another.
        mNotificationManager.notify(id, notification);
    }

    /**
     * Returns an async helper bound to the UI-thread executor
     */
    public Async getAsync() {
        // A new Async is created on each call.
        return new Async(getSyncdExecutor());
    }

    /**
     * Returns the executor that runs tasks on the UI thread
     */
    public Executor getSyncdExecutor() {
        return mDumbExecutor;
    }

    /**
     * When hideNow is true, the layout fades from alpha 1 to 0 and ends INVISIBLE, which keeps its
     * space; when false, it fades from 0 to 1 and ends VISIBLE. Each fade lasts 500 ms.
     */
    public void hideLinearLayout(boolean hideNow, LinearLayout linearLayout) {

        int visibiltyFinal;
        int[] alphaValues = null;
        if (hideNow) {
            visibiltyFinal = View.INVISIBLE;
            alphaValues = new int[]{1, 0};

        } else {
            visibiltyFinal = View.VISIBLE;
            alphaValues = new int[]{0, 1};
        }
        Animation animation = new AlphaAnimation(alphaValues[0], alphaValues[1]);
        animation.setDuration(500);
        linearLayout.startAnimation(animation);
        // Visibility is set right after the animation starts, not when it ends.
        linearLayout.setVisibility(visibiltyFinal);
    }
    public void showMessage(int stringResId, int length) {
        // The application context is used, so the toast keeps no reference to this activity.
        Toast.makeText(getApplicationContext(), stringResId, length).show();
    }

    public void showMessage(String string, int length) {
        Toast.makeText(getApplicationContext(), string, length).show();
    }

    /**
     * Overloads without a length show a long toast.
     */
    public void showMessage(int stringResId) {
        showMessage(stringResId, Toast.LENGTH_LONG);
    }

    public void showMessage(String string) {
        showMessage(string, Toast.LENGTH_LONG);
    }
}
