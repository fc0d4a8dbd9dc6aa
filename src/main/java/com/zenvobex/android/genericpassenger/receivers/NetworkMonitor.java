/*
 * Reports connectivity changes to a listener. start registers this receiver for connectivity
 * broadcasts and checks the status at once, and each later broadcast checks it again. The listener
 * is called on the first check, and after that only when the connected state changes. The
 * isMonitoring flag stops repeated start or stop calls from registering or unregistering twice.
 */
package com.zenvobex.android.genericpassenger.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkMonitor extends BroadcastReceiver {
	
	private Context context;
	private NetworkStatusListener listener;
	
	private boolean isMonitoring = false; 

	// null until the first status has been reported to the listener
	private Boolean lastReportedStatus = null;
	
	public interface NetworkStatusListener {
		public void onNetworkStatusChange(boolean status);
	}
	
	/**
	 * Takes one object that is both a Context and a NetworkStatusListener and uses it in both
	 * roles.
	 */
	public <T extends Context & NetworkStatusListener> NetworkMonitor(T listener) {
		this(listener, listener);
	}
	
	public NetworkMonitor(Context context, NetworkStatusListener listener) {
		this.context = context;
		this.listener = listener;
	}
	
	public void start() {
		if (!isMonitoring) {
			context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			isMonitoring = true;
		}
		// lastReportedStatus is kept across stop, so a later start reports only if the state
		// changed in between.
		checkNetworkStatus();
	}
	
	public void stop() {
		if (isMonitoring) {
			context.unregisterReceiver(this);
			isMonitoring = false;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
        checkNetworkStatus();
	}
	
	public void checkNetworkStatus() {
		boolean currentStatus = isNetworkConnected();
		// A null last status forces the first report. For example, checks giving connected,
		// connected, disconnected make two calls: true, then false.
		if (lastReportedStatus == null || currentStatus != lastReportedStatus) {
			listener.onNetworkStatusChange(currentStatus);
			lastReportedStatus = currentStatus;
		}
	}

	public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
	}

}
