package com.GaltaRen;

/**
 * State of a PlaylistStore or PlaylistBuilder task.
 */
public enum TaskState
{
	PENDING,
	RUNNING,
	DONE,
	ERROR,
	CANCELLED
}
