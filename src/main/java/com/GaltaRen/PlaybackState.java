package com.GaltaRen;

/**
 * State of the player; its names travel as the STATE extra of the audio broadcasts.
 */
public enum PlaybackState
{
	Stopped,
	Preparing,
	Playing,
	Paused
}
