package com.GaltaRen;

/**
 * Order of play; the app always plays SEQUENTIAL.
 */
public enum ShuffleMode
{
	SEQUENTIAL,
	SHUFFLE
}
