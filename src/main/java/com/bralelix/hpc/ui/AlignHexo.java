/*
 * Disclaimer page that inflates its layout and makes the links in its text tappable; its button
 * text is empty.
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
 * Disclaimer item asking to align the Hexo.
 */
public class AlignHexo extends DisclaimerFragment {

	@Override
	public String getButtonText() {
		return "";
	}
	
	/**
	 * Constructor
	 */
	public AlignHexo() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_align_hexo,
				container, false);
		TextView tv = (TextView) view.findViewById(R.id.disclaimer_align_hexo_text);
		// Without LinkMovementMethod the text's links are drawn but do not respond to taps.
		tv.setMovementMethod(LinkMovementMethod.getInstance());

		return view;
	}
}
