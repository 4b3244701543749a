package com.GaltaRen;

/**
 * OFF stops after the last track, ONE_TRACK repeats the current track, ALL_TRACKS wraps around.
 */
public enum RepeatMode
{
	OFF,
	ONE_TRACK,
	ALL_TRACKS
}
