/*
 * Disclaimer page holding the acceptance checkbox. It builds a text with two clickable ranges,
 * each opening a dialog with its own title and content, and reports every check state change to
 * the hosting activity. The hosting activity must be a DisclaimerActivity, since the listener
 * casts to it.
 */
package com.bralelix.hpc.ui;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bralelix.hpc.DisclaimerActivity;
import com.bralelix.hpc.R;

/**
 * Conditions Of Use fragment (= disclaimer item)
 * 
 */
public class ConditionsOfUseFragment extends DisclaimerFragment {

	@Override
	public String getButtonText() {
		return "";
	}
	
	/**
	 * Constructor
	 */
	public ConditionsOfUseFragment() {}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_conditions_of_use, container, false);

		// The spans attached to this builder are what make the two ranges tappable once it is set
		// as a view's text.
		SpannableStringBuilder sb = new SpannableStringBuilder();

		TextView tv = (TextView) view.findViewById(R.id.disclaimer_gcu_text);
		sb.append(getActivity().getResources().getString(R.string.disclaimer_gcu_privacy_text));
		// Offsets 13–38 and 47–61 are fixed character positions in the privacy string, so every
		// translation must place its links there; an end past the text length throws.
		sb.setSpan(new CustomClickableSpan(getActivity(), R.string.disclaimer_gcu_content, 
				R.string.disclaimer_gcu_title), 13, 38, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.setSpan(new CustomClickableSpan(getActivity(), R.string.disclaimer_privacy_content, 
				R.string.disclaimer_privacy_title), 47, 61, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setMovementMethod(LinkMovementMethod.getInstance());


		TextView tv_check = (TextView) view.findViewById(R.id.disclaimer_gcu_checkbox_text);
		CheckBox check = (CheckBox) view.findViewById(R.id.disclaimer_gcu_checkbox);
		// The spanned text is shown on the checkbox label, which needs LinkMovementMethod for its
		// spans to receive taps.
		tv_check.setText(sb);
		tv_check.setMovementMethod(LinkMovementMethod.getInstance());
		check.setMovementMethod(LinkMovementMethod.getInstance());
		// Both checking and unchecking call acceptDisclaimer with the new state, so acceptance can
		// be withdrawn.
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				((DisclaimerActivity)getActivity()).acceptDisclaimer(isChecked);
			}
		});

		return view;
	}


}
