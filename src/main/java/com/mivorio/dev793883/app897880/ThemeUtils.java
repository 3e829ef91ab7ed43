package com.mivorio.dev793883.app897880;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads a theme attribute, such as toolbar_theme, and the colours of the theme it names.
 */
public final class ThemeUtils {

	/**
	 * The resource id the attribute points to in the context's theme, or 0 when it is not set.
	 */
	public static int resolveAttr(Context context, int attr) {
		TypedValue value = new TypedValue();

		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * The context's theme with the style themeResId laid over it, as a view themed with it sees it.
	 */
	public static Resources.Theme getThemeOf(Context context, int themeResId) {
		Resources.Theme theme = context.getResources().newTheme();

		theme.setTo(context.getTheme());
		theme.applyStyle(themeResId, true);
		return theme;
	}

	/**
	 * The theme's primary text colour (the default colour of a colour state list).
	 */
	public static int colorOf(Resources.Theme theme) {
		return colorAttr(theme, android.R.attr.textColorPrimary, Color.WHITE);
	}

	/**
	 * The theme's colour for tinting icons (colorControlNormal), or color when it has none.
	 */
	public static int tintOf(Resources.Theme theme, int color) {
		return colorAttr(theme, R.attr.colorControlNormal, color);
	}

	private static int colorAttr(Resources.Theme theme, int attr, int defaultColor) {
		TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, defaultColor);

		a.recycle();
		return color;
	}
}
