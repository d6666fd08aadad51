/*
 * Inflates the safety distance disclaimer and lets its text view respond to taps on links; the
 * button text it reports is empty.
 */
package com.bralelix.hpc.ui;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralelix.hpc.R;

public class SafetyDistance extends DisclaimerFragment
{
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View v = inflater.inflate(R.layout.fragment_safety_distance, container, false);

      TextView text = (TextView)v.findViewById(R.id.disclaimer_safety_distance_text);
      // Without this movement method, links in the text would be drawn but would not react to
      // taps.
      text.setMovementMethod(LinkMovementMethod.getInstance());

      return v;
   }

   @Override
   public String getButtonText()
   {
      return "";
   }
}
