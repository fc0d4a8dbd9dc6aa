/*
 * Base activity that gives subclasses a standard action bar with an up button, one progress
 * spinner, one modal alert and toast helpers. The spinner and the alert are each tracked in a
 * field, so showing a new one first dismisses the old one. Every alert button goes through
 * AlertListener, which clears the tracked alert and then passes a fixed button code to the
 * caller's listener. getAsync runs its work through an executor that posts to the UI thread.
 */
package com.zenvobex.backend.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zenvobex.android.genericpassenger.R;
import com.splunk.mint.Mint;

import java.util.concurrent.Executor;

import me.android.tools.reflect.Async;

public abstract class DTFragmentActivity extends ActionBarActivity {

	/**
	 * The spinner on screen, or null; isShowingSpinner relies on this being reset after dismissal.
	 */
	private ProgressDialog mSpinner;
	
	/**
	 * The alert on screen, or null; cleared by hideAlert, which AlertListener calls after any
	 * button press.
	 */
	private AlertDialog mAlert;

    /**
     * String resource for the action bar title; 0 falls back to app_name.
     */
    protected int mActivityTitleId;
    
    NotificationManager mNotificationManager;
    
    /**
     * The action bar is set up here rather than in onCreate, so a subclass must set
     * mActivityTitleId before the options menu is created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayShowHomeEnabled(true);
        actionbar.setDisplayShowTitleEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(true);
        if (mActivityTitleId != 0) {
            actionbar.setTitle(mActivityTitleId);
        } else {
            actionbar.setTitle(R.string.app_name);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            ret = true;
            break;
        default:
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

	protected void showSpinner() {
		showSpinner(null, getString(R.string.spinner_message));
	}

	public void showSpinner(final String message) {
		showSpinner(null, message);
	}
	
	/**
	 * Dismisses any current spinner first so the field never loses track of a dialog still on
	 * screen. The spinner is indeterminate and the title may be null.
	 */
	protected void showSpinner(final String title, final String message) {
        if (isShowingSpinner()) {
            hideSpinner();
        }
		mSpinner = ProgressDialog.show(this, title, message, true);
	}
	
	public void hideSpinner() {
		if (isShowingSpinner()) {
			// Exceptions from dismiss are swallowed; if dismiss throws, mSpinner stays set and
			// isShowingSpinner keeps returning true.
			try {
				mSpinner.dismiss();
				mSpinner = null;
			} catch (Exception e) {}
		}
	}
	
	public void showInfo(final String message) {
		showInfo(null, message);
	}
	
	public void showInfo(final String title, final String message) {
        showInfo(title, message, null);
	}

    /**
     * One-button alert whose OK press reaches the caller's listener with which set to 1; listener
     * may be null.
     */
    public void showInfo(final String title, final String message, final DialogInterface.OnClickListener listener) {
		showAlert(buildAlert(title, message, listener)
		.setPositiveButton(getString(R.string.show_info_ok), new AlertListener(listener, 1))
		.create());
	}

	protected void showChoice(final String message,
	        final String positiveButton, final String negativeButton,
	        final DialogInterface.OnClickListener listener) {
	    showChoice(null, message, positiveButton, negativeButton, listener);
	}
	
	/**
	 * Two-button alert; the caller's listener receives 1 for the positive button and 0 for the
	 * negative one, not the platform's BUTTON_POSITIVE or BUTTON_NEGATIVE values.
	 */
	protected void showChoice(final String title, final String message,
	        final String positiveButton, final String negativeButton,
			final DialogInterface.OnClickListener listener) {
		showAlert(buildAlert(title, message, listener)
		.setPositiveButton(positiveButton, new AlertListener(listener, 1))
		.setNegativeButton(negativeButton, new AlertListener(listener, 0))
		.create());
	}

	protected void showAlert(final AlertDialog d) {
	    try {
		    // Does nothing while the activity is finishing. Otherwise it dismisses the previous
		    // alert before tracking and showing the new one, and any failure is logged to Mint
		    // instead of propagating.
		    if (!isFinishing()) {
    		    hideAlert();
    		    mAlert = d;
    		    d.show();
    		}
		} catch (Exception e) {
            Mint.logExceptionMessage("ShowAlert", "Show Alert failed", e);
        }
	}

	/**
	 * Alerts are non-cancelable, so they close only through a button and therefore through
	 * AlertListener. The listener argument is attached by the callers, not here.
	 */
	protected AlertDialog.Builder buildAlert(String title, String message,
			final DialogInterface.OnClickListener listener) {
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
		return (mSpinner != null);
	}
	
	protected boolean isShowingAlert() {
		return (mAlert != null);
	}
	
	/**
	 * Adapter that clears the activity's tracked alert, then calls the wrapped listener with the
	 * code fixed at construction in place of the platform's which argument.
	 */
	public class AlertListener implements DialogInterface.OnClickListener {
	    
	    final DialogInterface.OnClickListener wrapped;
	    final int which;
	    
	    public AlertListener(final DialogInterface.OnClickListener wrapped, final int which) {
	        this.wrapped = wrapped;
	        this.which = which;
	    }
	    
        @Override
        public void onClick(final DialogInterface dialog, int _which) {
            // Runs before the wrapped listener, so an alert shown from inside that listener stays
            // tracked and on screen.
            hideAlert();
            if (wrapped != null) {
                wrapped.onClick(dialog, this.which);
            }
        }
	}

	public Async getAsync() {
		return new Async(getSyncdExecutor());
	}

	/**
	 * Runs nothing itself: each Runnable goes to runOnUiThread, which runs it at once on the UI
	 * thread and queues it from any other thread.
	 */
	private Executor mDumbExecutor = new Executor() {
		@Override
		public void execute(Runnable r) {
			runOnUiThread(r);
		}
	};

	public Executor getSyncdExecutor() {
		return mDumbExecutor;
	}

	/**
	 * Fades the layout over 500 ms, alpha 1 to 0 when hiding and 0 to 1 when showing, and sets the
	 * visibility immediately. Hidden layouts become INVISIBLE, so they keep their space.
	 */
	public void hideLinearLayout(boolean should_hide, LinearLayout linearLayout) {
		int visibility;
		int[] animation_values;
		if (should_hide) {
			visibility = View.INVISIBLE;
			animation_values = new int[]{1, 0};
		} else {
			visibility = View.VISIBLE;
			animation_values = new int[]{0, 1};
		}
		Animation anim = new AlphaAnimation(animation_values[0], animation_values[1]);
		anim.setDuration(500);
		linearLayout.startAnimation(anim);
		linearLayout.setVisibility(visibility);
	}

	/**
	 * Toasts use the application context; the single-argument overloads default to LENGTH_LONG.
	 */
	public void showMessage(int stringId, int messageLength){
		Toast.makeText(getApplicationContext(),stringId,messageLength).show();
	}

	public void showMessage(String string, int messageLength){
		Toast.makeText(getApplicationContext(),string,messageLength).show();
	}

	public void showMessage(int stringId){
		showMessage(stringId,Toast.LENGTH_LONG);
	}

	public void showMessage(String string){
		showMessage(string,Toast.LENGTH_LONG);
	}

}
