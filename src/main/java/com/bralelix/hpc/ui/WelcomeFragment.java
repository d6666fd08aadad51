/*
 * First disclaimer page: it inflates its own layout and supplies the text for the disclaimer's
 * button.
 */
package com.bralelix.hpc.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bralelix.hpc.R;

/**
 * First disclaimer item: the welcome page.
 */
public class WelcomeFragment extends DisclaimerFragment {

	@Override
	public String getButtonText() {
		return "Get started";
	}

	public WelcomeFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With false the view is not attached here; the container attaches the returned view.
		return inflater.inflate(R.layout.fragment_welcome, container, false);
	}
}
