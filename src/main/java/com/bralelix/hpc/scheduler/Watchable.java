/*
 * Exposes a task's completion flag and its run times in milliseconds.
 */
package com.bralelix.hpc.scheduler;

public interface Watchable {
	boolean isFinished();
	long getCurrentExecutionDurationInMs();
	long getLastExecutionDurationInMs();
	long getTimeSinceStartInMs();
}
