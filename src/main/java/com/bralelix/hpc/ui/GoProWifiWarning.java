/*
 * Disclaimer page that inflates its warning layout and makes the links in its text tappable; its
 * button text is empty.
 */
package com.bralelix.hpc.ui;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralelix.hpc.R;

/**
 * Disclaimer item warning about the GoPro Wi-Fi.
 */
public class GoProWifiWarning extends DisclaimerFragment {
	
	@Override
	public String getButtonText() {
		return "";
	}

	public GoProWifiWarning() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_go_pro_wifi_warning,
				container, false);
		TextView tv = (TextView) view.findViewById(R.id.disclaimer_gopro_text);
		// LinkMovementMethod lets taps on the text's links open them instead of being ignored.
		tv.setMovementMethod(LinkMovementMethod.getInstance());

		return view;
	}

}
