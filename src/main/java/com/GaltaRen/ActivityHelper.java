package com.GaltaRen;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * Knows the hosts (R.array.external_hosts) whose links open outside the web screen.
 */
public class ActivityHelper
{
	private static List<String> externalHosts;

	public static void initialize(Activity activity)
	{
		externalHosts = Arrays.asList(activity.getResources().getStringArray(R.array.external_hosts));
	}

	/**
	 * Opens the host in another app when it is listed; the host comes lower case.
	 */
	public static boolean openExternalHost(Activity activity, String host)
	{
		boolean opened = false;
		if (externalHosts != null && externalHosts.contains(host))
		{
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + host)));
			opened = true;
		}
		return opened;
	}
}
