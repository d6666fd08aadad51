/*
 * Guice module mapping the interfaces injected elsewhere, such as IoManagerInterface in
 * HexoPlusService, to concrete classes, and setting the lifetimes of a few shared objects.
 */
package com.bralelix.hpc;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.bralelix.hpc.link.BarometerFilterAverage;
import com.bralelix.hpc.link.BluetoothManager;
import com.bralelix.hpc.link.BtAdapter;
import com.bralelix.hpc.link.CameraMovementsLibrary;
import com.bralelix.hpc.link.DeviceAdapterInterface;
import com.bralelix.hpc.link.FlightStateHandler;
import com.bralelix.hpc.link.FlightStateHandlerInterface;
import com.bralelix.hpc.link.IoManagerInterface;
import com.bralelix.hpc.link.PreflightChecksHandler;
import com.bralelix.hpc.link.PreflightChecksHandlerInterface;
import com.bralelix.hpc.link.Ui;
import com.bralelix.hpc.persistence.CpuLoadFileStorage;
import com.bralelix.hpc.persistence.CpuLoadStorage;

public class HpcModule extends AbstractModule {

	@Override
	protected void configure() {
		// Unscoped bindings give each injection point a new instance unless the implementation
		// class declares its own scope.
		bind(DeviceAdapterInterface.class).to(BtAdapter.class);
		bind(IoManagerInterface.class).to(BluetoothManager.class);
		bind(CpuLoadStorage.class).to(CpuLoadFileStorage.class);
		// Eager singletons are built as soon as the injector is created, not on first use.
		bind(Ui.class).asEagerSingleton();
		bind(FlightStateHandlerInterface.class).to(FlightStateHandler.class);
		bind(PreflightChecksHandlerInterface.class).to(PreflightChecksHandler.class);
		// A single shared instance, created lazily on first request.
		bind(BarometerFilterAverage.class).in(Singleton.class);
		bind(CameraMovementsLibrary.class).asEagerSingleton();
	}
}
