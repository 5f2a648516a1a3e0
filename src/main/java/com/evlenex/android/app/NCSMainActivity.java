/*
 * Starts the app by loading a server config for this device, then revealing the main fragment, or
 * shows a sticky message or a retry prompt instead. The request query is built from screen size,
 * density, timezone, country and device id, and serves as both download parameters and cache key.
 * Loading runs from loadContentFromStore through ContentDownloader to ResultCallback or
 * ReloadCallback, and ends in scheduleContent, which shows the content after a delay. The fields
 * paused, pendingLoad, fragmentShown and delayState carry a scheduled or deferred display across
 * onPause, onStop and onResume. Public methods also manage the action bar and fullscreen mode.
 */
package com.evlenex.android.app;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ViewSwitcher;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import com.evlenex.android.R;

public class NCSMainActivity extends AppCompatActivity
{
	/**
	 * Passed as the timeout to dataStore.read and isCached; a forceLocal load uses 0 instead.
	 */
	private final int requestTimeout = 240;

	private ViewSwitcher viewSwitcher;

	/**
	 * Tag of the last attached tagged fragment, saved as "curFragment"; showContent runs the
	 * message dialog and registration only when it is null or the menu's class name.
	 */
	private String currentFragmentName;

	/**
	 * Kept between calls, so showMainFragment reuses the previous fragment when the back stack is
	 * empty.
	 */
	String currentFragmentTag;
	Fragment currentFragment;

	/**
	 * Set by onPause and cleared by onResume; while true, a first showContent defers the main
	 * fragment.
	 */
	private boolean paused = false;
	/**
	 * Set once showMainFragment commits a fragment, so onResume does not commit a deferred one
	 * again.
	 */
	private boolean fragmentShown = false;
	/**
	 * Marks that the first showContent ran while paused and left the main fragment for onResume.
	 */
	private boolean pendingLoad = false;

	/**
	 * Stays true when a message dialog takes precedence, so a later showContent call starts
	 * registration.
	 */
	private boolean gcmPending = false;

	// 0 = idle, 1 = content display scheduled, 2 = scheduled display interrupted by onStop
	private int delayState = 0;

	/**
	 * The no-argument Handler binds to the creating thread's looper, so showRunnable runs on the
	 * UI thread.
	 */
	private Handler handler = new Handler();

	private Runnable showRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Cleared before display so a later onStop does not mark a finished display as
			// interrupted.
			delayState = 0;
			showContent();
		}
	};

	/**
	 * True while showContent still has to place the main fragment; onCreate sets it per path.
	 */
	private boolean firstLaunch = true;

	/**
	 * Warms the data store off the UI thread; the returned value is not used.
	 */
	private class PrefetchTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			NCSApp.getInstance().dataStore.prefetch();
			return true;
		}
	}

	private void loadContent(boolean forceLocal)
	{
		loadContentFromStore(forceLocal, false);
	}

	/**
	 * With directGet the cache is skipped and config is empty, so a non-local call downloads at
	 * once; onCreate and ReconnectAction use this. With forceLocal the read uses timeout 0 and
	 * failure never downloads, so ReloadCallback's fallback cannot loop back into another request.
	 */
	private void loadContentFromStore(boolean forceLocal, boolean directGet)
	{
		String getParams = buildContentUrl();
		NCSApp app = NCSApp.getInstance();

		try
		{
			int timeout = (forceLocal == true) ? 0 : requestTimeout;

			String config;

			if(directGet == false)
				config = app.dataStore.read(getParams, timeout, getApplicationContext());
			else
				config = "";

			// An empty result, a failed parse and an exception all take the same fallback,
			// download or proceedOrPrompt.
			if(config.length() <= 0)
			{
				if(forceLocal == false)
					requestContent(getParams);
				else
					proceedOrPrompt();
			}
			else if(app.parseConfig(config) == true)
			{
				scheduleContent();
			}
			else
			{
				if(forceLocal == false)
					requestContent(getParams);
				else
					proceedOrPrompt();
			}
		}
		catch(Exception e)
		{
			if(forceLocal == false)
				requestContent(getParams);
			else
				proceedOrPrompt();
		}
	}

	/**
	 * A positive messageUpdateCode adds a retry button whose MarketAction mode is that code.
	 */
	private void showStickyMessage(String messageText)
	{
		hideActionBar();

		if(NCSApp.getInstance().messageUpdateCode > 0)
			LoadingViewHelper.showErrorWithRetry(this, messageText, new MarketAction(NCSApp.getInstance().messageUpdateCode));
		else
			LoadingViewHelper.showError(this, messageText);
	}

	/**
	 * Returns true for an empty string and false for null.
	 */
	private boolean isNumeric(String str)
	{
		if(str != null)
		{
			for(int i = 0; i < str.length(); i++)
			{
				if(Character.isDigit(str.charAt(i)) == false)
					return false;
			}

			return true;
		}

		return false;
	}

	private void showErrorDialog(String message)
	{
		// Cleared first, so a later showContent call starts registration instead of showing the
		// dialog again.
		NCSApp.getInstance().hasMessage = false;

		new AlertDialog.Builder(this).setMessage(message).setNegativeButton(android.R.string.ok, null).show();
	}

	/**
	 * True only if an activity resolving the store link for this package belongs to the Play Store
	 * app.
	 */
	public static boolean isPlayStoreInstalled()
	{
		boolean has_market_app = false;

		Intent market_intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + NCSApp.getInstance().getPackageName()));
		List<ResolveInfo> match_list = NCSApp.getInstance().getPackageManager().queryIntentActivities(market_intent, 0);

		for(ResolveInfo res_info:match_list)
		{
			if(res_info.activityInfo.applicationInfo.packageName.equals("com.android.vending"))
			{
				has_market_app = true;
				break;
			}
		}

		return has_market_app;
	}

	public static void openMarket()
	{
		launchMarketIntent();
	}

	/**
	 * Targets the matching store activity explicitly; with no match nothing is started. NEW_TASK
	 * is required because the activity is started from the application context.
	 */
	public static void launchMarketIntent()
	{
		Intent market_intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + NCSApp.getInstance().getPackageName()));
		List<ResolveInfo> match_list = NCSApp.getInstance().getPackageManager().queryIntentActivities(market_intent, 0);

		for(ResolveInfo res_info:match_list)
		{
			if(res_info.activityInfo.applicationInfo.packageName.equals("com.android.vending"))
			{
				ComponentName launch_name = new ComponentName(res_info.activityInfo.applicationInfo.packageName, res_info.activityInfo.name);

				market_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				market_intent.setComponent(launch_name);

				NCSApp.getInstance().startActivity(market_intent);

				break;
			}
		}
	}

	@Override
	public void onAttachFragment(Fragment fragment)
	{
		super.onAttachFragment(fragment);

		// Untagged fragments leave the remembered name unchanged.
		if(fragment.getTag() != null)
		{
			currentFragmentName = fragment.getTag();
		}
	}

	/**
	 * Measures only when a dimension is still zero; the values feed getScreenSizeParam.
	 */
	private void initScreenSize()
	{
		if(NCSApp.getInstance().screenWidth == 0 || NCSApp.getInstance().screenHeight == 0)
			NCSApp.getInstance().updateScreenSize(this);
	}

	/**
	 * Online, it takes the fragment named by the top back stack entry and retags it with its class
	 * name, otherwise reuses or creates MenuFragment, then replaces the empty container. Offline,
	 * it defers to proceedOrPrompt and fragmentShown stays false.
	 */
	private void showMainFragment()
	{
		if(NCSApp.getInstance().serverConfig.isNetworkAvailable() == true)
		{
			FragmentManager manager = getSupportFragmentManager();

			if(manager.getBackStackEntryCount() > 0)
			{
				currentFragmentTag = manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1).getName();
				currentFragment = manager.findFragmentByTag(currentFragmentTag);

				if(currentFragment != null)
					currentFragmentTag = currentFragment.getClass().getSimpleName();
			}

			if(currentFragment == null)
			{
				currentFragmentTag = MenuFragment.class.getSimpleName();
				currentFragment = getSupportFragmentManager().findFragmentByTag(currentFragmentTag);

				if(currentFragment == null)
					currentFragment = new MenuFragment();
			}

			manager.beginTransaction().replace(R.id.empty, currentFragment, currentFragmentTag).commit();

			fragmentShown = true;
		}
		else
		{
			proceedOrPrompt();
		}
	}

	private void startGcmRegistration()
	{
		// checkPlayServices may show an error dialog or finish the activity, and returns false in
		// both cases.
		if(checkPlayServices())
			startService(new Intent(this, NCSGcmRegistrationIntentService.class));
	}

	/**
	 * Offline shows a retry whose ReconnectAction downloads again; online proceeds even without a
	 * loaded config.
	 */
	private void proceedOrPrompt()
	{
		if(NCSApp.getInstance().serverConfig.isNetworkAvailable() == false)
		{
			LoadingViewHelper.showRetry(this, new ReconnectAction());
		}
		else
		{
			scheduleContent();
		}
	}

	public class ReloadCallback implements ContentDownloader.FailureCallback
	{
		@Override
		public void onFailure()
		{
			// A failed download falls back to the store with timeout 0.
			loadContent(true);
		}
	}

	public void requestContent(String getParams)
	{
		// getParams is handed back to validate, so the cache write uses the same key the read
		// used.
		ContentDownloader.fetchSecondary(NCSApp.getInstance().getActiveHost(), false, getParams, new ResultCallback(), new ReloadCallback());
	}

	/**
	 * Writes the result to the store only after it parses; any exception or failed parse returns
	 * false without scheduling content.
	 */
	public class ResultCallback implements ContentDownloader.ContentValidator
	{
		@Override
		public boolean validate(String result, String getParams)
		{
			try
			{
				NCSApp app = NCSApp.getInstance();

				if(app.parseConfig(result) == false)
					return false;

				app.dataStore.write(getParams, result, getApplicationContext());
			}
			catch(Exception exc)
			{
				exc.printStackTrace();

				return false;
			}

			scheduleContent();

			return true;
		}
	}

	public class MarketAction implements LoadingViewHelper.RetryAction
	{
		/**
		 * The only constructor overrides this default; mode 1 opens the store when it is
		 * installed, any other mode opens a web page.
		 */
		int mode = 1;

		public MarketAction(int modeOverride)
		{
			super();
			mode = modeOverride;
		}

		@Override
		public void onRetry()
		{
			if(mode == 1 && isPlayStoreInstalled())
			{
				openMarket();
			}
			else
			{
				startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://www.autogallery.example/")));
			}
		}
	}

	public class ReconnectAction implements LoadingViewHelper.RetryAction
	{
		@Override
		public void onRetry()
		{
			// Shows the loading view again, then skips the cache and downloads.
			showStartupDialog();
			loadContentFromStore(false, true);
		}
	}

	private void showStartupDialog()
	{
		LoadingViewHelper.showLoading(this);
	}

	/**
	 * Child 1 is the content view. On first launch the main fragment is placed unless paused; the
	 * dialog or registration runs only when the current fragment is the menu or unknown.
	 */
	private void showContent()
	{
		viewSwitcher.setDisplayedChild(1);

		ActionBar actionBar = getSupportActionBar();

		if(actionBar != null)
			actionBar.show();

		if(firstLaunch == true)
		{
			firstLaunch = false;
			gcmPending = true;

			if(paused == false)
			{
				showMainFragment();

				if(currentFragmentName == null || currentFragmentName.equals(MenuFragment.class.getSimpleName()) == true)
				{
					if(NCSApp.getInstance().hasMessage == true)
					{
						showErrorDialog(NCSApp.getInstance().messageText);
					}
					else if(gcmPending == true)
					{
						gcmPending = false;
						startGcmRegistration();
					}
				}
			}
			else
			{
				pendingLoad = true;
			}
		}
		else
		{
			if(NCSApp.getInstance().hasMessage == true)
			{
				showErrorDialog(NCSApp.getInstance().messageText);
			}
			else if(gcmPending == true)
			{
				gcmPending = false;
				startGcmRegistration();
			}
		}
	}

	/**
	 * The "Z" pattern gives the default zone's offset: "+0530" yields hour "05" and returns "E05",
	 * and "-0800" returns "W08"; minutes are dropped, and any other shape returns "E01".
	 */
	private String buildTimezoneCode()
	{
		Date utc = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US).getTime();

		String timezoneOffset = (new SimpleDateFormat("Z", Locale.US)).format(utc);

		if(timezoneOffset.length() == 5)
		{
			String timezoneHourId = timezoneOffset.substring(1, 3);

			if(isNumeric(timezoneHourId) == true)
			{
				if(timezoneOffset.charAt(0) == '+')
					return "E" + timezoneHourId;
				else
					return "W" + timezoneHourId;
			}
		}

		return "E01";
	}

	/**
	 * Uses the network country, then the locale country, and normalizes to two upper-case letters:
	 * "" becomes "NN", "usa" becomes "US" and "u" becomes "UX".
	 */
	private String getCountryCode()
	{
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);

		String countryCode;

		if(telephonyManager != null)
			countryCode = telephonyManager.getNetworkCountryIso();
		else
			countryCode = "NN";

		if(countryCode.equals("NN") == true || countryCode.equals("") == true)
			countryCode = this.getResources().getConfiguration().locale.getCountry();

		if(countryCode.equals("") == true)
			countryCode = "NN";
		else if(countryCode.length() > 2)
			countryCode = countryCode.substring(0, 2);
		else if(countryCode.length() == 1)
			countryCode += "X";

		if(countryCode.length() != 2)
			countryCode = "NN";

		return countryCode.toUpperCase();
	}

	private String getScreenDensityCode()
	{
		// Density times 100 in four hex digits: 2.0 gives 200, "00C8"; a value above 0xFFFF has
		// five digits and becomes "0000".
		String normalizedDensity = String.format("%04X", Math.round(NCSApp.getInstance().density * 100));

		if(normalizedDensity.length() != 4)
			normalizedDensity = "0000";

		return normalizedDensity;
	}

	private String getUserToken()
	{
		return NCSApp.getInstance().getAppDeviceId();
	}

	private String getScreenSizeParam()
	{
		// 1080 by 1920 gives "w=0438&h=0780", 13 characters; a dimension above 0xFFFF changes the
		// length and both reset to zero.
		String res = String.format("w=%04X&h=%04X", NCSApp.getInstance().screenWidth, NCSApp.getInstance().screenHeight);

		if(res.length() != 13)
			res = "w=0000&h=0000";

		return res;
	}

	/**
	 * Any changed parameter, such as a new timezone or country, yields a new cache key, so earlier
	 * cached content is missed.
	 */
	private String buildContentUrl()
	{
		return "main" + Integer.toString(64472) + ".xml" + "?" +
				getScreenSizeParam() + "&" + "s=" + getScreenDensityCode() + "&" + "t=" + buildTimezoneCode() + "&" +
				"c=" + getCountryCode() + "&" + "r=" + getUserToken();
	}

	/**
	 * Offline counts as cached, so onCreate takes the loading path and ends at the retry prompt.
	 */
	private boolean isContentCached()
	{
		NCSApp app = NCSApp.getInstance();

		if(app.serverConfig.isNetworkAvailable() == false)
			return true;

		String getParams = buildContentUrl();

		return app.dataStore.isCached(getParams, requestTimeout, getApplicationContext());
	}

	private boolean checkPlayServices()
	{
		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

		if(result != ConnectionResult.SUCCESS)
		{
			if(GooglePlayServicesUtil.isUserRecoverableError(result))
				GooglePlayServicesUtil.getErrorDialog(result, this, 9000).show();
			else
				finish();

			return false;
		}

		return true;
	}

	private void startPrefetch()
	{
		new PrefetchTask().execute();
	}

	@SuppressLint("NewApi")
	public void enterFullScreen()
	{
		// KitKat and later also get immersive sticky mode with hidden navigation; older versions
		// only set the fullscreen window flag.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			ActionBar actionBar = getSupportActionBar();

			if(actionBar != null)
				actionBar.setDisplayHomeAsUpEnabled(true);

			View decorView = getWindow().getDecorView();

			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);

			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
		else
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	public void setActionBarTitle(int resId)
	{
		ActionBar actionBar = getSupportActionBar();

		if(actionBar != null)
		{
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowCustomEnabled(false);

			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(resId);
		}
	}

	public void setActionBarTitle(String title)
	{
		ActionBar actionBar = getSupportActionBar();

		if(actionBar != null)
		{
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowCustomEnabled(false);

			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(title);
		}
	}

	/**
	 * Returns whether the bar is now showing; false when there is no bar.
	 */
	public boolean toggleActionBar()
	{
		if(getSupportActionBar() != null)
		{
			if(getSupportActionBar().isShowing() == true)
			{
				getSupportActionBar().hide();

				return false;
			}
			else
			{
				getSupportActionBar().show();

				return true;
			}
		}

		return false;
	}

	public void hideActionBar()
	{
		ActionBar actionBar = getSupportActionBar();

		if(actionBar != null)
			actionBar.hide();
	}

	@SuppressLint("NewApi")
	public void exitFullScreen()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			ActionBar actionBar = getSupportActionBar();

			if(actionBar != null)
				actionBar.setDisplayHomeAsUpEnabled(true);

			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// Shows the bar on every version once the fullscreen flag is cleared.
		getSupportActionBar().show();
	}

	public void setupActionBarLogo()
	{
		ActionBar actionBar = getSupportActionBar();

		if(actionBar != null)
		{
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setLogo(R.drawable.mm_logo);

			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayUseLogoEnabled(true);
		}
	}

	public void showLoadingView()
	{
		ActionBar actionBar = getSupportActionBar();

		if(actionBar != null)
			actionBar.hide();

		// Child 0 is the loading view added first in onCreate.
		viewSwitcher.setDisplayedChild(0);
	}

	public void scheduleContent()
	{
		// A sticky message replaces the content for good; otherwise the display is posted for 1000
		// ms later and delayState records it for onStop.
		if(NCSApp.getInstance().messageSticky == true && NCSApp.getInstance().hasMessage == true)
			showStickyMessage(NCSApp.getInstance().messageText);
		else
		{
			delayState = 1;

			handler.postDelayed(showRunnable, 1000);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back is ignored while the loading view is showing.
		if(viewSwitcher.getDisplayedChild() == 0)
			return;

		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Read after super.onCreate, so the saved name overrides any tag set by fragments
		// reattached during it.
		if(savedInstanceState != null && savedInstanceState.getString("curFragment") != null)
			currentFragmentName = savedInstanceState.getString("curFragment");

		viewSwitcher = new ViewSwitcher(this);

		viewSwitcher.addView(ViewSwitcher.inflate(this, R.layout.ncs_loading_view, null));
		viewSwitcher.addView(ViewSwitcher.inflate(this, R.layout.ncs_empty, null));

		setContentView(viewSwitcher);

		initScreenSize();
		showStartupDialog();

		if(NCSApp.getInstance().messageSticky == true && NCSApp.getInstance().hasMessage == true)
		{
			showStickyMessage(NCSApp.getInstance().messageText);
		}
		else if(isContentCached() == true || NCSApp.getInstance().serverConfig.isComplete() == false)
		{
			// The loading path defers the main fragment until showContent; the other path, taken
			// only with a config already parsed, shows it at once and marks first launch done.
			firstLaunch = true;

			startPrefetch();
			showLoadingView();
			loadContentFromStore(false, true);
		}
		else
		{
			firstLaunch = false;
			viewSwitcher.setDisplayedChild(1);
			showMainFragment();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		paused = true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		paused = false;

		// An interrupted display is rescheduled with a full delay; otherwise a fragment deferred
		// while paused is shown now.
		if(delayState == 2)
			scheduleContent();
		else if(pendingLoad == true && fragmentShown == false)
		{
			pendingLoad = false;

			showMainFragment();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if(currentFragmentName != null)
			outState.putString("curFragment", currentFragmentName);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The runnable is removed so content is not shown while stopped; state 1 becomes 2 so
		// onResume schedules it again.
		handler.removeCallbacks(showRunnable);

		if(delayState == 1)
			delayState = 2;
	}
}
