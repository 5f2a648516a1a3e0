/*
 * Static helpers that switch an activity's loading area between a progress bar, an error message
 * and a retry button, looked up by id on every call. The activity's current layout must hold all
 * three views, since each method calls them without a null check. The two retry variants wire the
 * button to a RetryAction supplied by the caller.
 */
package com.evlenex.android.app;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evlenex.android.R;

public class LoadingViewHelper {

	/**
	 * Callback run when the retry button is tapped.
	 */
	public interface RetryAction {
		void onRetry();
	}
	
	public static void showLoading(Activity activity) {
		ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.lv_progress_bar);
		TextView errText = (TextView) activity.findViewById(R.id.lv_err_msg);
		Button tryAgain = (Button) activity.findViewById(R.id.lv_try_again);
		// Only visibility changes; the message text stays as it was.
		errText.setVisibility(View.INVISIBLE);
		tryAgain.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.VISIBLE);
	}

	public static void showError(Activity activity, String message) {
		ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.lv_progress_bar);
		TextView errText = (TextView) activity.findViewById(R.id.lv_err_msg);
		Button tryAgain = (Button) activity.findViewById(R.id.lv_try_again);
		errText.setText(message);
		errText.setVisibility(View.VISIBLE);
		tryAgain.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
	}

	public static void showRetry(Activity activity, final RetryAction retryAction) {
		ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.lv_progress_bar);
		TextView errText = (TextView) activity.findViewById(R.id.lv_err_msg);
		Button tryAgain = (Button) activity.findViewById(R.id.lv_try_again);
		// Shows whatever message text is already set, since this method does not change it.
		errText.setVisibility(View.VISIBLE);
		tryAgain.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		// Each call replaces the button's earlier listener, so only the latest RetryAction runs.
		tryAgain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				retryAction.onRetry();
			}
		});
	}

	public static void showErrorWithRetry(Activity activity, final String message,
			final RetryAction retryAction) {
		ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.lv_progress_bar);
		TextView errText = (TextView) activity.findViewById(R.id.lv_err_msg);
		Button tryAgain = (Button) activity.findViewById(R.id.lv_try_again);
		errText.setText(message);
		// This label stays on the button after the call, since no other method here sets the
		// button text.
		tryAgain.setText("Update");
		tryAgain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				retryAction.onRetry();
			}
		});
		errText.setVisibility(View.VISIBLE);
		tryAgain.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
	}
}
