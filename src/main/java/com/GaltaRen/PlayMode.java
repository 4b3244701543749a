package com.GaltaRen;

/**
 * How the episode screen's "play" gets a remote track that is not cached: STREAM plays it from
 * the network, DOWNLOAD_FIRST downloads it and plays the file. Names are the DEFAULT_PLAY_MODE
 * preference's values.
 */
public enum PlayMode
{
	STREAM,
	DOWNLOAD_FIRST
}
