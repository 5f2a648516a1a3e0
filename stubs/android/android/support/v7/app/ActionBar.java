// Stand-in for appcompat-v7's ActionBar: the members that the app calls, handed on to the
// platform's android.app.ActionBar.
package android.support.v7.app;

import android.view.View;

/**
 * Unlike appcompat's ActionBar, which is abstract, this is a concrete class that hands every call
 * to the platform bar it wraps.
 */
public class ActionBar {
	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	public void show() {
		bar.show();
	}

	public void hide() {
		bar.hide();
	}

	public boolean isShowing() {
		return bar.isShowing();
	}

	public void setDisplayHomeAsUpEnabled(boolean enabled) {
		bar.setDisplayHomeAsUpEnabled(enabled);
	}

	public void setDisplayShowHomeEnabled(boolean enabled) {
		bar.setDisplayShowHomeEnabled(enabled);
	}

	public void setDisplayUseLogoEnabled(boolean enabled) {
		bar.setDisplayUseLogoEnabled(enabled);
	}

	public void setDisplayShowCustomEnabled(boolean enabled) {
		bar.setDisplayShowCustomEnabled(enabled);
	}

	public void setDisplayShowTitleEnabled(boolean enabled) {
		bar.setDisplayShowTitleEnabled(enabled);
	}

	public void setTitle(int resId) {
		bar.setTitle(resId);
	}

	public void setTitle(CharSequence title) {
		bar.setTitle(title);
	}

	public void setLogo(int resId) {
		bar.setLogo(resId);
	}

	public void setCustomView(View view) {
		bar.setCustomView(view);
	}
}
