/*
 * Stand-in for the ad service, which cannot be had here (a plain stub, not the service): it loads
 * no ad and leaves the screens' ad layout empty.
 */
package com.mivorio.dev607411.app862272;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader
{
	private AdLoader()
	{
	}

	public static void loadContentAd(Activity activity, LinearLayout adLayout)
	{
	}

	public static void reset()
	{
	}
}
