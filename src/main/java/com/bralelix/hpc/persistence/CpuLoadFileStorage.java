/*
 * Writes one set of CPU timing figures as a line appended to a file, creating the folder when it
 * is missing. A failed write is logged and those figures are lost.
 */
package com.bralelix.hpc.persistence;

import android.os.Environment;

import com.bralelix.hpc.L;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends one line per run, "time;average ms;longest ms;deadline missed", to
 * <external storage>/HexoPlus/cpu_load.csv.
 */
public class CpuLoadFileStorage implements CpuLoadStorage {

	@Override
	public void Store(long avgDuration, long maxDuration, boolean deadlineMissed) {
		File dir = new File(Environment.getExternalStorageDirectory(), "HexoPlus");
		// If the folder cannot be made, the FileWriter below throws and the catch logs it.
		dir.mkdirs();
		try (FileWriter writer = new FileWriter(new File(dir, "cpu_load.csv"), true)) {
			writer.write(System.currentTimeMillis() + ";" + avgDuration + ";" + maxDuration + ";" + deadlineMissed + "\n");
		} catch (IOException e) {
			L.e("Unable to store the CPU load", e);
		}
	}
}
