/*
 * Shows the safety and warranty disclaimer as one text with two tappable ranges. Each range is a
 * CustomClickableSpan given a content string and a title string, one pair for safety and one for
 * warranty. The button text it reports is empty.
 */
package com.bralelix.hpc.ui;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralelix.hpc.R;

public class SafetyAndWarantyFragment extends DisclaimerFragment
{
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View v = inflater.inflate(R.layout.fragment_safety_and_warranty, container, false);

      SpannableStringBuilder sb = new SpannableStringBuilder();
      TextView text = (TextView)v.findViewById(R.id.disclaimer_security_text_3);
      // LinkMovementMethod is what makes the TextView pass taps on to the clickable spans.
      text.setMovementMethod(LinkMovementMethod.getInstance());

      // The full text is appended first, because spans can only cover characters already in the
      // builder.
      sb.append(getActivity().getResources().getString( R.string.disclaimer_warranty_security_text) );
      // Clickable ranges are fixed character offsets into the disclaimer text
      sb.setSpan(new CustomClickableSpan(getActivity(), R.string.disclaimer_safety_content, R.string.disclaimer_security_title), 18, 34, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      // This span covers characters 43 to 60 (the end is exclusive), so the string resource must
      // be at least 61 characters long or setSpan throws an IndexOutOfBoundsException.
      sb.setSpan(new CustomClickableSpan(getActivity(), R.string.disclaimer_warranty_content, R.string.disclaimer_warranty_title), 43, 61, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

      text.setMovementMethod(LinkMovementMethod.getInstance());
      text.setText(sb);

      return v;
   }

   @Override
   public String getButtonText()
   {
      return "";
   }
}
