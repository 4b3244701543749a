package com.GaltaRen;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Finds the action bar icon of the given name among the app's drawables.
 */
public class ActionBarHelper2
{
	/**
	 * Null when the app has no drawable of that name.
	 */
	@SuppressWarnings("deprecation")
	public Drawable getIcon(Context context, String name)
	{
		Resources resources = context.getResources();
		int id = resources.getIdentifier(name, "drawable", context.getPackageName());
		return id == 0 ? null : resources.getDrawable(id);
	}
}
