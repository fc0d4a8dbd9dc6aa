package com.zenvobex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.zenvobex.android.genericpassenger.activity.SplashActivity;

public class MyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("FOUND", "THE MESSAGE");
        Toast.makeText(context, "made it", Toast.LENGTH_LONG).show();

        // launch your desired app
        Intent startIntent = new Intent(context, SplashActivity.class);

        // needed as we are calling startActivity
        // from outside of an activity context
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startIntent.putExtra("programmedTrip", true);
        context.startActivity(startIntent);
	}

}
