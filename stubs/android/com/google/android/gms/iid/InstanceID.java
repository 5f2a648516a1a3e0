// Stand-in for Google Play services (not served): a token is made once for each sender and scope
// and kept on the device until it is deleted.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class InstanceID {
	private final SharedPreferences tokens;

	private InstanceID(Context context) {
		tokens = context.getSharedPreferences("gmsInstanceID", Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) {
		String key = authorizedEntity + "/" + scope;
		String token = tokens.getString(key, null);
		if (token == null) {
			// Random and local here; Play services fetch tokens from the server.
			token = UUID.randomUUID().toString().replace("-", "");
			tokens.edit().putString(key, token).commit();
		}
		return token;
	}

	public synchronized void deleteToken(String authorizedEntity, String scope) {
		tokens.edit().remove(authorizedEntity + "/" + scope).commit();
	}
}
