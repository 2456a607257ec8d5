/*
 * Gives the primary colour of the current theme, read through ThemeUtils, and the label the app
 * shows with that colour.
 */
package com.mivorio.dev607411.app862272;

import android.content.Context;

/**
 * The app's theme colour and the name the app shows under in it.
 */
public final class ThemeColors
{
	private ThemeColors()
	{
	}

	public static int getThemeColor(Context context)
	{
		return ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
	}

	/**
	 * The app's name in the given theme colour: the program has one theme, so it is the app's
	 * label.
	 */
	public static String getDisplayName(Context context, int themeColor)
	{
		// themeColor is never read, so every colour gives the same label, the app_name string.
		return context.getString(R.string.app_name);
	}
}
