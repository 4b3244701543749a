package com.GaltaRen;

/**
 * Where a screen shows its ad. Ads are not rebuilt, so no screen shows one.
 */
public enum AdPosition
{
	NONE
}
