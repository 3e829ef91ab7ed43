package com.mivorio.dev793883.app897880;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens. onCreate sets the screen's own content through the
 * setContentView() hook, so a screen's findViewById calls right after super.onCreate find its
 * views. The toolbar is the support action bar; it offers Up only when the screen has a parent
 * that can be reached.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen has a parent it can go Up to: the first name in
	 * getParentClassNamesArray() that is an activity this package declares, other than the screen
	 * itself.
	 */
	public static class ParentChecker {

		/**
		 * tag is the caller's own tag (the screens pass "material"); the check does not depend on
		 * it.
		 */
		public boolean isReachable(MivorioActivity activity, String tag) {
			return findParent(activity) != null;
		}

		/**
		 * The parent's component, or null when no name in the array is a declared activity.
		 */
		static ComponentName findParent(MivorioActivity activity) {
			for (String className : activity.getParentClassNamesArray()) {
				if (className.equals(activity.getClass().getName()))
					continue;

				ComponentName parent = new ComponentName(activity, className);

				try {
					activity.getPackageManager().getActivityInfo(parent, 0);
					return parent;
				} catch (PackageManager.NameNotFoundException e) {
					// Not declared here, so not reachable
				}
			}

			return null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView();

		ActionBar toolbar = getSupportActionBar();

		if (isToolbarEnabled()) {
			toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
		} else {
			toolbar.hide();
		}

		// The screen's onCreate has set up its content by the time this runs
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	/**
	 * There is no palette here, so the toolbar's colours are passed on without a swatch (-1, -1)
	 * once the screen's onCreate is done.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		onToolbarSwatchReady(-1, -1);
	}

	@Override
	protected void onStart() {
		super.onStart();

		Analytics.logScreen(getActivityTitleForAnalytics(), getActivityTypeForAnalytics());
	}

	/**
	 * Up goes to the reachable parent, bringing an existing instance of it to the top, and closes
	 * this screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			ComponentName parent = ParentChecker.findParent(this);

			if (parent != null) {
				startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Finishes a menu the screen has inflated with inflater. The result is show, so the screen
	 * decides whether its menu is shown.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
		super.onCreateOptionsMenu(menu);

		return show;
	}

	protected void setToolbarTitle(int resId) {
		getSupportActionBar().setTitle(resId);
	}

	/**
	 * Called once the toolbar's colours are known. -1 means there is no swatch colour.
	 */
	protected void onToolbarSwatchReady(int swatchRgb, int swatchTextColor) {
	}

	/**
	 * Posted by onCreate, so it runs after the screen has set up its content. Screens load their
	 * ads here.
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * Sets the screen's layout. Called by onCreate.
	 */
	protected abstract void setContentView();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();
}
