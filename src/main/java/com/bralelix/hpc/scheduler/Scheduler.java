/*
 * Runs a main task every 100 ms and a watchdog that times it, on a shared two-thread pool. Start
 * schedules both. Stop cancels them, waits for the pool to end and hands the watchdog's average
 * run, longest run and deadline flag to the injected storage.
 */
package com.bralelix.hpc.scheduler;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.bralelix.hpc.L;
import com.bralelix.hpc.persistence.CpuLoadStorage;
import com.bralelix.hpc.tasks.Main;
import com.bralelix.hpc.tasks.Watchdog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import roboguice.RoboGuice;

@Singleton
public class Scheduler {
	private final int mainTaskFrequencyInMs = 100;
	private final int mainTaskDelayInMs = 0;
	/**
	 * 0 + 50 + 100 = 150 ms, so with the same 100 ms period each watchdog tick lands halfway
	 * between two main task starts, the first one after the main task's second start.
	 */
	private final int watchdogDelayInMs = mainTaskDelayInMs + mainTaskFrequencyInMs/2 + mainTaskFrequencyInMs;
	
	private ScheduledExecutorService scheduler;
	private ScheduledFuture<?> mainTaskHandler;
	private ScheduledFuture<?> watchdogTaskHandler;
	private Main mainTask;
	private Watchdog watchdogTask;

	@Inject protected CpuLoadStorage storage;

	@Inject
	public Scheduler(Context context) {
		L.i();
		// With a null context nothing is injected and storage stays null, so Stop then needs a
		// subclass that sets storage.
		if (context != null)
			RoboGuice.getInjector(context).injectMembers(this);

		init();
	}

	protected void init() {
		scheduler = Executors.newScheduledThreadPool(2);
		// Create Main task
		mainTask = new Main();
		watchdogTask = new Watchdog(mainTask);
	}
	
	public void Start() {
		// Main task
		mainTaskHandler =
				scheduler.scheduleAtFixedRate(mainTask,
						mainTaskDelayInMs,
						mainTaskFrequencyInMs,
						TimeUnit.MILLISECONDS);
		
		// Watchdog
		watchdogTaskHandler = scheduler.scheduleAtFixedRate(watchdogTask,
				watchdogDelayInMs,
				mainTaskFrequencyInMs,
				TimeUnit.MILLISECONDS);
    }
	
	/**
	 * Start must have run first; the wait ignores interruption, so the statistics are stored even
	 * if it is cut short.
	 */
	public void Stop() {
		mainTaskHandler.cancel(true);
		watchdogTaskHandler.cancel(true);
		scheduler.shutdown();
		mainTask.stop();
		
		try {
			scheduler.awaitTermination(2, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		}
		storage.Store(watchdogTask.getAverageRunInMs(), watchdogTask.getLongestRunInMs(), watchdogTask.deadlineMissed());
	}

	public boolean deadlineMissed() {
		return watchdogTask.deadlineMissed();
	}

	public int getMainTaskPeriod() {
		return mainTaskFrequencyInMs;
	}
	
	public void stopNative() {
		// Cancels only the main task; the watchdog keeps running until Stop.
		mainTaskHandler.cancel(true);
	}
}
