/*
 * Looks up colours and resource ids, either in a context's current theme or in a theme built from
 * a style id with obtainTheme. Each lookup reads one attribute into a TypedArray, takes its value
 * with a fallback, and recycles the array straight away.
 */
package com.mivorio.dev607411.app862272;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads colours and styles from themes.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/**
	 * The colour the context's theme gives attr, or 0 when it gives none.
	 */
	public static int getAttrColor(Context context, int attr)
	{
		// The attribute array has a single element, so index 0 of the result is attr's value.
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int color = values.getColor(0, 0);
		// The array goes back to the framework after the one read and is not touched again, so
		// recycle comes last.
		values.recycle();
		return color;
	}

	/**
	 * The resource (a style, say) the context's theme gives attr, or 0 when it gives none.
	 */
	public static int getAttrResourceId(Context context, int attr)
	{
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int resId = values.getResourceId(0, 0);
		values.recycle();
		return resId;
	}

	public static Resources.Theme obtainTheme(Context context, int themeId)
	{
		// A new theme starts with no style of its own, so the result holds only the attributes
		// that themeId gives.
		Resources.Theme theme = context.getResources().newTheme();
		// force true lets themeId's values replace any value already in the theme.
		theme.applyStyle(themeId, true);
		return theme;
	}

	/**
	 * The theme's primary text colour, white when it sets none.
	 */
	public static int getForegroundColor(Resources.Theme theme)
	{
		return getColor(theme, android.R.attr.textColorPrimary, Color.WHITE);
	}

	/**
	 * The theme's secondary text colour, for controls that are off; activeColor when it sets none.
	 */
	public static int getInactiveColor(Resources.Theme theme, int activeColor)
	{
		// The fallback is the caller's active colour, so a theme with no secondary text colour
		// shows controls that are off the same as ones that are on.
		return getColor(theme, android.R.attr.textColorSecondary, activeColor);
	}

	private static int getColor(Resources.Theme theme, int attr, int defaultColor)
	{
		// This reads from the Theme itself rather than from a context, so it also works on themes
		// built by obtainTheme.
		TypedArray values = theme.obtainStyledAttributes(new int[] { attr });
		int color = values.getColor(0, defaultColor);
		values.recycle();
		return color;
	}
}
