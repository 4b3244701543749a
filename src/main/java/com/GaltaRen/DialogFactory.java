package com.GaltaRen;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;

/**
 * Dialog 0 of the screens: the theme picker. The choice is kept in the preferences and
 * colours the screen's action bar at once.
 */
public class DialogFactory
{
	public static Dialog createThemePicker(final Activity activity)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.theme_picker_title);
		builder.setSingleChoiceItems(R.array.theme_names, ActionBarHelper.getThemeStyle(activity), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt(ActionBarHelper.THEME_STYLE, which).commit();
				// The screens' ABS action bar is the platform's one on API 14 and later.
				ActionBar actionBar = activity.getActionBar();
				if (actionBar != null) actionBar.setBackgroundDrawable(new ColorDrawable(ActionBarHelper.getThemeColor(activity, which)));
				// The screen re-applies the theme it remembers each time it starts: remember the new one.
				if (activity instanceof Podcast8185) ((Podcast8185) activity).themeStyle = which;
				else if (activity instanceof Facebook37864) ((Facebook37864) activity).themeStyle = which;
				dialog.dismiss();
			}
		});
		return builder.create();
	}
}
