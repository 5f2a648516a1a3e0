// Stand-in for Google Play services (not served): a started intent stands for a push message; its
// extras go to onMessageReceived, "from" naming the sender.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {
	public void onMessageReceived(String from, Bundle data) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Bundle data = (intent != null && intent.getExtras() != null) ? intent.getExtras() : new Bundle();
		onMessageReceived(data.getString("from"), data);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
