/*
 * Sink for average and longest run time and the deadline flag.
 */
package com.bralelix.hpc.persistence;

public interface CpuLoadStorage {
	void Store(long avgDuration, long maxDuration, boolean deadlineMissed);
}
