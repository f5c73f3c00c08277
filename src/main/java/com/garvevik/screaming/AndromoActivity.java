package com.garvevik.screaming;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the content, sets up the action bar as the toolbar and
 * leads back to a parent screen when there is one.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * A parent is reachable when the app lists more than one screen in activity_000_classes and
	 * this one is not the first of them.
	 */
	static class ParentChecker {

		boolean isReachable(AndromoActivity activity, String theme) {
			String[] classNames = activity.getParentClassNamesArray();
			return classNames.length > 1
					&& !activity.getClass().getSimpleName().equals(classNames[0]);
		}
	}

	protected abstract boolean isParentReachable();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Sets the screen's layout with setContentView(int).
	 */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (isToolbarEnabled() && actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			TypedValue colorValue = new TypedValue();
			getTheme().resolveAttribute(R.attr.colorPrimary, colorValue, true);
			onToolbarSwatchReady(colorValue.data, -1);
		} else if (actionBar != null) {
			actionBar.hide();
		}
	}

	/**
	 * Called with the toolbar's colour once it is known; -1 for a colour that is not.
	 */
	protected void onToolbarSwatchReady(int color, int toolbarTextColor) {
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	/**
	 * The ad hook: a screen reloads its ads here.
	 */
	public void onDelayedAdLoad() {
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateCommonMenu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
