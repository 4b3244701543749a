package com.GaltaRen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * The action bar and the common menu of the screens. The theme is the index of the user's
 * choice in R.array.theme_names, kept in the preferences under THEME_STYLE; it gives the bar
 * its colour from R.array.theme_colors.
 */
public class ActionBarHelper
{
	static final String THEME_STYLE = "THEME_STYLE";

	public static int getThemeStyle(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(THEME_STYLE, 0);
	}

	static int getThemeColor(Context context, int themeStyle)
	{
		return Color.parseColor(context.getResources().getStringArray(R.array.theme_colors)[themeStyle]);
	}

	public static void applyTheme(ActionBar actionBar, int themeStyle)
	{
		actionBar.setBackgroundDrawable(new ColorDrawable(getThemeColor(actionBar.getThemedContext(), themeStyle)));
	}

	/**
	 * Shows the title, the Up arrow when asked, the icon, and the colour of the chosen theme.
	 */
	public static void setupActionBar(ActionBar actionBar, boolean homeAsUp, Drawable icon)
	{
		setDisplayOptions(actionBar, true, homeAsUp);
		actionBar.setHomeButtonEnabled(homeAsUp);
		if (icon != null) actionBar.setIcon(icon);
		applyTheme(actionBar, getThemeStyle(actionBar.getThemedContext()));
	}

	public static void setDisplayOptions(ActionBar actionBar, boolean showTitle, boolean homeAsUp)
	{
		actionBar.setDisplayShowTitleEnabled(showTitle);
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	public static void setTitle(ActionBar actionBar, CharSequence title)
	{
		actionBar.setTitle(title);
	}

	/**
	 * The position of a top screen's class name in R.array.top_screen_classes, or -1.
	 */
	public static int getIndex(Context context, String className)
	{
		String[] classes = context.getResources().getStringArray(R.array.top_screen_classes);
		int index = -1;
		for (int i = 0; i < classes.length; i++)
		{
			if (classes[i].equals(className)) index = i;
		}
		return index;
	}

	public static String getTitle(Context context, int index)
	{
		return context.getResources().getStringArray(R.array.top_screen_titles)[index];
	}

	public static String getAppName(Context context, int themeStyle)
	{
		return context.getString(R.string.app_name);
	}

	public static void inflateCommonMenu(MenuInflater inflater, Menu menu)
	{
		inflater.inflate(R.menu.common_menu, menu);
	}

	/**
	 * The common menu's items and the Up arrow (which goes back); false for any other item.
	 */
	public static boolean handleMenuItem(Activity activity, MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
			case R.id.menu_episode_list: openTopScreen(activity, Podcast8185.class); break;
			case R.id.menu_web: openTopScreen(activity, Facebook37864.class); break;
			case R.id.menu_theme: activity.showDialog(0); break;
			case android.R.id.home: activity.onBackPressed(); break;
			default: handled = false;
		}
		return handled;
	}

	/**
	 * Brings the screen back when it is in the task already (closing the screens above it),
	 * else starts it.
	 */
	private static void openTopScreen(Activity activity, Class<? extends Activity> screen)
	{
		Intent intent = new Intent(activity, screen);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(intent);
	}

	/**
	 * Finds the action bar icon of the given name among the app's drawables; null when the app
	 * has no drawable of that name.
	 */
	@SuppressWarnings("deprecation")
	public Drawable getIcon(Context context, String name)
	{
		Resources resources = context.getResources();
		int id = resources.getIdentifier(name, "drawable", context.getPackageName());
		return id == 0 ? null : resources.getDrawable(id);
	}
}
