package com.evlenex.android.app;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class NCSInstanceIDListenerService extends InstanceIDListenerService {
    /**
     * Called if InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // register the updated Instance ID token
        Intent intent = new Intent(this, NCSGcmRegistrationIntentService.class);
        // Delegates to the registration service, which re-registers when the token differs from
        // the saved one.
        startService(intent);
    }
}
