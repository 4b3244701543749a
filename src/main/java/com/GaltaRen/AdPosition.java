package com.GaltaRen;

/**
 * Where a screen shows its ad. The app has no ads, so no screen shows one.
 */
public enum AdPosition
{
	NONE
}
