/*
 * Samples a Watchable each time run is called and keeps running statistics: the longest observed
 * duration, an integer running mean, and a flag that is set once the longest exceeds 100 ms and is
 * never cleared.
 */
package com.bralelix.hpc.tasks;

import com.bralelix.hpc.common.Flurry;
import com.bralelix.hpc.scheduler.Watchable;

public class Watchdog implements Runnable {
	
	private Watchable task;
	private long longestRunInMs;
	private long averageRunInMs;
	private boolean deadlineMissed;
	private long nbRun;
	
	public Watchdog(Watchable task) {
		this.task = task;
		this.longestRunInMs = 0;
		this.averageRunInMs = 0;
		this.deadlineMissed = false;
		this.nbRun = 0;
	}

	@Override
	public void run() {
		long lastDuration;
		// A finished task's current duration is its latest run; a run in progress counts from its
		// start.
		if (task.isFinished()) {
			lastDuration = task.getCurrentExecutionDurationInMs();
		}
		else {
			lastDuration = task.getTimeSinceStartInMs();
		}

		longestRunInMs = Math.max(lastDuration, longestRunInMs);
		// The running mean is truncated to an integer: a mean of 10 over 2 samples plus a new 40
		// gives (20+40)/3 = 20.
		averageRunInMs = (averageRunInMs * nbRun + lastDuration) / (nbRun + 1);
		++nbRun;
		
		// longestRunInMs never decreases, so once it passes 100 ms every later call logs the event
		// again and the flag stays true.
		if (longestRunInMs > 100) {
			synchronized (this) {
				Flurry.event("Watchdog_Fail").add("Longest_Run", longestRunInMs).log();
				deadlineMissed = true;
			}
		}
	}
	
	public boolean deadlineMissed() {
		return deadlineMissed;
	}

	public long getLongestRunInMs() {
		return longestRunInMs;
	}

	public long getAverageRunInMs() {
		return averageRunInMs;
	}
}
