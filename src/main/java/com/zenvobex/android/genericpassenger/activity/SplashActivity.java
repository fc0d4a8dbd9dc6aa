/*
 * Shows the splash layout, starts the Mint session and checks Google Play services, showing the
 * library's error dialog if they are unavailable. Each onResume posts leaveSplash to run after
 * LEAVE_SPLASH_DELAY; it restores the stored session and passes the credentials to the inherited
 * restoreSession, which decides where to go next.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.backend.model.passenger.Credentials;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.splunk.mint.Mint;
import com.oblania.common.application.CommonSettings;

public class SplashActivity extends UserFragmentActivity {
	
	/** Duration wait. */
	private static final long LEAVE_SPLASH_DELAY = 1000L;
	private final Handler leaveSplashHandler = new Handler();
 
    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
        
        setContentView(R.layout.splash);
        
        this.checkIfMapsIsOk();
    }
	
	@Override
	public void onResume(){
		super.onResume();
		
		Mint.logEvent(CommonSettings.MintEventsAndTransactions.SPLASH_DISPLAY);
		
		 // A new delayed runnable is posted on every resume; onPause drops the pending one.
		 leaveSplashHandler.postDelayed(new Runnable() { 
	
		     @Override
		     public void run() { 
		    	/* Launch leaveSplash after the Splash duration  */
		    	leaveSplash();
		     }
		}, LEAVE_SPLASH_DELAY); 
	}

	@Override
	public void onPause() {
		super.onPause();
		leaveSplashHandler.removeCallbacksAndMessages(null);
	}
			
	/**
	 * Called on touch event.
	 * @param ev Store touch event object.
	 * @return The result of the default touch handling.
	 */
	@Override
	   public boolean onTouchEvent(MotionEvent ev)
	   {
		return super.onTouchEvent(ev);
	   }
	
	/**
	 * Check if correct version of GooglePlayServices in order to display Maps.
	 * 
	 * @return True we are good, false otherwise
	 **/
	public boolean checkIfMapsIsOk() {
		
		int resultCode =
		        GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		    
		if(resultCode != ConnectionResult.SUCCESS)
		{	
			GooglePlayServicesUtil.getErrorDialog(resultCode, this, 1122).show();
			return false;
		}
		return true;
	}
		
	/* Restore the stored session and leave the Splash View */
	public void leaveSplash() {
		// The session must be restored before credentials() is read, or the stored values would
		// not be loaded yet.
		dS.restoreSession();
		Credentials storedCreds = dS.credentials();
		
		restoreSession(storedCreds, this);
	}
}
