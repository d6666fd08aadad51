/*
 * Times each call of a native routine: run stamps the start, blocks in runNative, then stores the
 * elapsed time, and the Watchable getters read these volatile fields from other threads. stop
 * takes the same monitor as run's two short blocks, and that monitor is not held while runNative
 * executes.
 */
package com.bralelix.hpc.tasks;

import com.bralelix.hpc.scheduler.Watchable;

/**
 * Wrapper class for the native main process.
 */
public class Main implements Runnable, Watchable {
	
	private volatile long startTimeInMs;
	private volatile long lastDurationInMs;
	private volatile long currentDurationInMs;
	private volatile boolean isFinished;
    
	
	public Main() {
		startTimeInMs = System.currentTimeMillis();
		lastDurationInMs = 0;
		currentDurationInMs = 0;
		// Until the first run completes, the task reports finished with 0 ms.
		isFinished = true;
	}


	@Override
	public void run() {
		synchronized(this) {
			startTimeInMs = System.currentTimeMillis();
			isFinished = false;
		}
		runNative();
		synchronized(this) {
			// The previous run's time is kept before being overwritten; a run from 1000 to 1250 ms
			// makes current 250.
			lastDurationInMs = currentDurationInMs;
			currentDurationInMs = System.currentTimeMillis() - startTimeInMs;
			isFinished = true;
		}
	}
	
	
	@Override
	public long getLastExecutionDurationInMs() {
		return lastDurationInMs;
	}
	
	@Override
	public long getCurrentExecutionDurationInMs() {
		return currentDurationInMs;
	}
	
	@Override
	public long getTimeSinceStartInMs() {
		return System.currentTimeMillis() - startTimeInMs;
	}
	
	@Override
	public boolean isFinished() {
		return isFinished;
	}
	
	public synchronized void stop() {
		stopNative();
	}
	
	private native void runNative();
	private native void stopNative();
}
