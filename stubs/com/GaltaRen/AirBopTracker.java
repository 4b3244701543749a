package com.GaltaRen;

/**
 * A plain stand-in for the AirBop push-notification service, which is not rebuilt here:
 * the preferences screen reports its stop to it, and nothing happens.
 */
public class AirBopTracker
{
	public static void onActivityStop()
	{
	}
}
