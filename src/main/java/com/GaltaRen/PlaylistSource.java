package com.GaltaRen;

/**
 * Where a playlist comes from: MANUAL is one made from the app's own track arrays.
 */
public enum PlaylistSource
{
	MANUAL
}
