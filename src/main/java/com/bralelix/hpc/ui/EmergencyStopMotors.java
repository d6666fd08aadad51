package com.bralelix.hpc.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bralelix.hpc.R;

/**
 * Last disclaimer item: how to stop the motors in an emergency. Its button ends the disclaimer.
 */
public class EmergencyStopMotors extends DisclaimerFragment {

	@Override
	public String getButtonText() {
		return "I understand";
	}

	public EmergencyStopMotors() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_emergency_stop_motors, container, false);
	}
}
