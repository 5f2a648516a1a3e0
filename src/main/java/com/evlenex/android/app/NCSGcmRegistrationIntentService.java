/*
 * Keeps this device's GCM token registered: it drops the current token once three weeks have
 * passed or the app version has changed, fetches a token, and reports it to the server when it
 * differs from the stored one or the last report failed. All state lives in the "ncsGCM"
 * preferences as gcmToken, appVer, GCMRegDone and the timestamp "ln", which NCSGcmListenerService
 * also rewrites on every notification. registerToken blocks on a synchronous request whose
 * callbacks set registrationSucceeded before it returns.
 */
package com.evlenex.android.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

import com.evlenex.android.R;

public class NCSGcmRegistrationIntentService extends IntentService {

    /**
     * Written only by the response callbacks; an empty success body leaves the previous value in
     * place.
     */
    boolean registrationSucceeded = false;

    public NCSGcmRegistrationIntentService() {
        super("NCSGCMRegService");
    }

    private void setRegistrationSucceeded(boolean succeeded) {
        registrationSucceeded = succeeded;
    }

    private boolean registerToken(String token) {
        // A SyncHttpClient runs the request and its callbacks on this thread, so the field is
        // settled by the time the method returns.
        com.loopj.android.http.SyncHttpClient client = new com.loopj.android.http.SyncHttpClient();
        final NCSApp app = NCSApp.getInstance();
        String gcmRegPath = "gcm.motorgallery.example/gcm" + Integer.toString(64472) + ".xml?t=" + token;
        String gcmRegURL = NCSCustomObjects.protocol + gcmRegPath;

        client.setURLEncodingEnabled(false);
        client.setUserAgent(app.getUserAgent());
        client.addHeader("Referer", app.buildSiteUrl(gcmRegURL));

        // No retries and a 5000 ms timeout limit how long the worker thread blocks.
        client.setMaxRetriesAndTimeout(0, 1);
        client.setTimeout(5000);

        client.get(gcmRegURL, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                if (responseBody.length() > 0) {
                    String response = app.decodeString(responseBody);
                    if (response.equals("OK")) {
                        setRegistrationSucceeded(true);
                    } else {
                        setRegistrationSucceeded(false);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                setRegistrationSucceeded(false);
            }
        });

        return registrationSucceeded;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences settings = getSharedPreferences("ncsGCM", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        try {
            // String literals are interned, so every run in this process locks the same object.
            synchronized ("NCSGCMRegService") {

                // InstanceID provides a stable identifier for this app instance
                InstanceID instanceID = InstanceID.getInstance(this);

                // retrieve persisted information
                String ver = settings.getString("appVer", "");
                String token = settings.getString("gcmToken", "");

                // 3 × 7 × 24 × 60 × 60 = 1,814,400 seconds.
                final long maxReReg = 3 * 7 * 24 * 60 * 60; // 3 weeks in seconds
                long secondsSinceLast = 0;
                long now = System.currentTimeMillis();
                long lastReg = settings.getLong("ln", 0);
                // With no stored time the age stays 0, so only a version change can force a new
                // token; an empty stored version skips that test too.
                if (lastReg > 0) secondsSinceLast = (now - lastReg) / 1000;
                else {
                    // first registration attempt....
                    editor.putLong("ln", now);
                }

                // determine if a (new) registration is needed
                if (secondsSinceLast > maxReReg || (ver.length() > 0 && !ver.equals(NCSApp.getInstance()
                        .getVersionName()))) {
                    // new registration needed: discard current 'identity'
                    instanceID.deleteToken(getString(R.string.gcm_defaultSenderId),
                            GoogleCloudMessaging.INSTANCE_ID_SCOPE);

                    editor.putString("appVer", NCSApp.getInstance().getVersionName()); // save current app version
                }

                // refresh current one
                boolean rDone = settings.getBoolean("GCMRegDone", false);
                String rToken = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                        GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                // The result of registerToken becomes GCMRegDone, so a failed report is retried on
                // the next run even when the token is unchanged.
                if (!rToken.equals(token) || !rDone) {
                    editor.putString("gcmToken", rToken);
                    editor.putString("appVer", NCSApp.getInstance().getVersionName()); // save current app version
                    editor.putLong("ln", now);
                    editor.putBoolean("GCMRegDone", registerToken(rToken));
                }

                editor.commit();
            }

        } catch (Exception e) {
            // Any failure, such as one from getToken, marks registration undone but still commits
            // the edits queued before it.
            editor.putBoolean("GCMRegDone", false);
            editor.commit();
        }
    }

}
