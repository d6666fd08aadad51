package com.bralelix.hpc.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/*
 * Provides access to the hardware vibrator in the phone.
 */
@Singleton
public class HpcVibrator {
    private Vibrator vibrator;

    @Inject
    HpcVibrator(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }


    /*
     * Play a vibration pattern a given number of times
     */
    public void vibrate(int n, int onms, int offms) {
        // When n is zero the loop below posts nothing.
        if (n < 0) return;

        // The Handler uses the calling thread's Looper, so this must be called from a thread that
        // has one.
        Handler h = new Handler();

        final Runnable r = new Runnable() {
          @Override
          public void run() {
            vibrator.vibrate(onms);
          }
        };

        for (int i = 0; i < n; ++i) {
            // Each pulse starts one full period after the last. For example, onms=200 and
            // offms=100 give starts at 0, 300 and 600 ms.
            h.postDelayed(r, (onms + offms) * i);
        }
    }
}
