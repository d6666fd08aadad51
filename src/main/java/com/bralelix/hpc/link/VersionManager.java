/*
 * Holds the firmware and parameter versions bundled with the app, plus the drone's firmware
 * consistency. Consistency starts as UP_TO_DATE until onFirmwareConsistencyReceived replaces it
 * from a code.
 */
package com.bralelix.hpc.link;

import com.google.inject.Singleton;
import com.bralelix.hpc.widgets.FirmwareConsistency;

@Singleton
public class VersionManager implements UiReceiver.GlobalNotificationListener {
	private int availableFwVersion;
	private int availableFwRevision;
	private int availableParametersVersion;
	private FirmwareConsistency firmwareConsistency;
	
	VersionManager() {
		availableFwVersion = 4;
		availableFwRevision = 4;
		availableParametersVersion = 7;
		firmwareConsistency=FirmwareConsistency.UP_TO_DATE;
	}
	
	public void onFirmwareConsistencyReceived(int code) {
		firmwareConsistency = FirmwareConsistency.fromInteger(code);
	}
	
	public FirmwareConsistency getFirmwareConsistency() {
		return firmwareConsistency;
	}
	
	public String getDefaultFirmwareVersionToUpload() {
		// Gives "4.4" with the constructor's values; UpdateFirmware shows it as the default dialog
		// entry.
		return availableFwVersion + "." + availableFwRevision;
	}
	
	public void initFirmwareVersion() {
		// Hands all three bundled values to native code.
		publishFirmwareAndParametersVersions(availableFwVersion, availableFwRevision, availableParametersVersion);
	}
	
	// Native interface
	private native void publishFirmwareAndParametersVersions(int firmwareVersion, int firmwareRevision, int parametersVersion);
}
