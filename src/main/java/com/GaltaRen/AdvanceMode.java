package com.GaltaRen;

/**
 * Why the playlist moves on: MANUAL is the user's next button, AUTOMATIC the end of a track.
 */
public enum AdvanceMode
{
	MANUAL,
	AUTOMATIC
}
