// Stand-in for appcompat-v7's AppCompatActivity, which no served package supplies: only the member
// that the app calls, handing on to the platform's action bar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
	public ActionBar getSupportActionBar() {
		// A new wrapper on each call; appcompat returns one kept bar.
		return (getActionBar() != null) ? new ActionBar(getActionBar()) : null;
	}
}
