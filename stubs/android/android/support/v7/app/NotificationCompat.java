// Stand-in for appcompat-v7's NotificationCompat: support-v4's builder, with the build() that
// support-v4 r7 names getNotification().
package android.support.v7.app;

import android.app.Notification;
import android.content.Context;

public class NotificationCompat extends android.support.v4.app.NotificationCompat {
	public static class Builder extends android.support.v4.app.NotificationCompat.Builder {
		public Builder(Context context) {
			super(context);
		}

		public Notification build() {
			return getNotification();
		}
	}
}
