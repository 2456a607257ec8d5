/*
 * Gives every screen the same start-up order: the subclass's setContentView() runs first, then the
 * toolbar is looked up in that content and its Up button is set, and onPostCreate reports the
 * theme's colorPrimary once creation is complete. When the screen comes back through onRestart,
 * onDelayedAdLoad is queued on the window rather than called at once. A tap on Up is handled here
 * for every screen: the first parent screen that ActivityHelper can resolve is brought forward and
 * the current screen always finishes.
 */
package com.mivorio.dev607411.app862272;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's content through the setContentView() hook, puts
 * its toolbar in place of the action bar with an Up button when a parent screen can be reached,
 * reports the toolbar's colour through onToolbarSwatchReady, and asks for the ads again through
 * onDelayedAdLoad when the screen comes back.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
	/**
	 * Finds the parent screens, named by getParentClassNamesArray(), that are in the program.
	 */
	public static class ActivityHelper
	{
		/**
		 * True when one of the activity's parent screens is in the program. style is the look the
		 * parent is wanted in; the program has one look, so every parent in it has that look.
		 */
		public boolean isReachable(MivorioActivity activity, String style)
		{
			return findParent(activity) != null;
		}

		/**
		 * Tries the names from getParentClassNamesArray() in array order and returns the first one
		 * the package manager knows as an activity, so earlier names take priority. Each name is
		 * resolved in this app's own package. An empty array, or a set of names none of which
		 * resolves, gives null.
		 */
		static ComponentName findParent(MivorioActivity activity)
		{
			for (String className : activity.getParentClassNamesArray())
			{
				ComponentName parent = new ComponentName(activity, className);
				try
				{
					// Only whether this throws matters; the returned ActivityInfo is not used.
					activity.getPackageManager().getActivityInfo(parent, 0);
					return parent;
				}
				catch (PackageManager.NameNotFoundException e)
				{
					// Not in this program: try the next one.
				}
			}
			return null;
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isToolbarEnabled();

	/**
	 * A detail screen always shows Up, whether or not a parent is reachable.
	 */
	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	/**
	 * Sets the screen's content; called once by onCreate.
	 */
	protected abstract void setContentView();

	public abstract String[] getParentClassNamesArray();

	@Override
	protected void onCreate(Bundle state)
	{
		super.onCreate(state);
		// Must run before findViewById below, because the toolbar exists only once the content is
		// set; the layout must hold R.id.toolbar whenever isToolbarEnabled() is true.
		setContentView();
		if (isToolbarEnabled())
		{
			setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
			// Up appears for a detail screen or when a parent resolves; for other screens the
			// toolbar shows no Up button.
			getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle state)
	{
		super.onPostCreate(state);
		if (isToolbarEnabled())
		{
			// The toolbar's colour, and -1: the screen picks its own colour for text on it.
			onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Posted, so it runs after the screen's own onRestart.
		getWindow().getDecorView().post(
				new Runnable()
				{
					@Override
					public void run()
					{
						onDelayedAdLoad();
					}
				});
	}

	protected void setToolbarTitle(int titleId)
	{
		setTitle(titleId);
	}

	/**
	 * swatch is the toolbar's colour, and color the colour for text and icons on it (-1: none
	 * given).
	 */
	protected void onToolbarSwatchReady(int swatch, int color)
	{
	}

	public void onDelayedAdLoad()
	{
	}

	/**
	 * The screens' menu, already inflated by them; withCommonItems would add the app's own items,
	 * of which this program has none.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withCommonItems)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Up starts the first parent that resolves with FLAG_ACTIVITY_CLEAR_TOP, so an instance of
		// it already in the task is reused and the screens above it are closed. With no parent,
		// the screen only finishes.
		if (item.getItemId() == android.R.id.home)
		{
			ComponentName parent = ActivityHelper.findParent(this);
			if (parent != null)
			{
				startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
