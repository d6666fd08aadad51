/*
 * Builds a control screen whose buttons each forward a press to the object returned by
 * factory.getUi(), and which shows drone HDOP/VDOP, phone GPS accuracy and battery percentage
 * pushed in through a status listener registered on the injected MainHandler. The static block
 * loads the native library and turns off RoboGuice annotation databases before the activity runs.
 * RoboGuice then fills the @Inject and @InjectView fields, so the views can be used right after
 * setContentView in onCreate. Toasts report bad drone GPS quality and its recovery, a low battery
 * alert and the end of take-off.
 */
package com.bralelix.hpc;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.bralelix.hpc.link.Factory;
import com.bralelix.hpc.link.MainHandler;
import com.bralelix.hpc.link.UiReceiver;

import roboguice.RoboGuice;
import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.InjectView;

/**
 * Shows the drone's GPS and battery info and exposes buttons sending the raw
 * commands to the native library.
 */

public class MainActivity extends RoboFragmentActivity {


    static {
        // Loading in a static initializer means the library is loaded once, when the class is
        // first initialized; if it cannot be found, class initialization fails and the activity
        // never starts.
        System.loadLibrary("hexo-plus-controller");
        RoboGuice.setUseAnnotationDatabases(false);
    }

    @Inject
    MainHandler handler;
    @InjectView(R.id.hdop_value)
    private TextView drone_hdop;
    @InjectView(R.id.vdop_value)
    private TextView drone_vdop;
    @InjectView(R.id.accuracy_value)
    private TextView phone_accuracy;
    @InjectView(R.id.remaining_battery_value)
    private TextView remaining_battery;
    @InjectView(R.id.start_button)
    private Button start;
    @InjectView(R.id.stop_button)
    private Button stop;
    @InjectView(R.id.takeoff_button)
    private Button takeoff;
    @InjectView(R.id.land_button)
    private Button land;
    @InjectView(R.id.kill_button)
    private Button killButton;
    @InjectView(R.id.pause_button)
    private Button pause;
    @InjectView(R.id.benjamin_button)
    private Button benjaminBtn;
    @Inject
    Factory factory;
    /**
     * These two flags make the GPS-quality toasts alternate: a "bad quality" toast is shown once
     * and then suppressed until a "recovered" toast has been shown, and the reverse. For example,
     * callbacks (raised), (raised), (cleared), (cleared) give toasts only on the first and third
     * calls.
     */
    private boolean drone_bad_gps_quality_not_toasted = true;
    private boolean drone_bad_gps_quality_recover_not_toasted = true;


    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // Each button listener only records the press on factory.getUi(); none of them changes
        // this screen's state directly.
        benjaminBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                factory.getUi().setHeartBeatButtonIsPressed();
            }
        });



        takeoff.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                factory.getUi().setTakeoffButtonIsPressed();

            }
        });



        pause.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                factory.getUi().setPauseButtonIsPressed();
            }
        });




        start.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                factory.getUi().setStartButtonIsPressed();
            }
        });




        killButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                factory.getUi().setKillButtonIsPressed();
            }
        });



        land.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                factory.getUi().setLandButtonIsPressed();
            }
        });



        stop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                factory.getUi().setStopButtonIsPressed();
            }
        });

        handler.addStatusUpdateListener(new UiReceiver.UpdateStatusListener() {
            // Holds the latest is_accurate value between callbacks, since take-off enabling is
            // recomputed from it on both drone and phone updates; it starts false.
            boolean droneAccurate=false;

            public void onDroneGpsAccuracyUpdated (boolean is_accurate, int hdop, int vdop) {
                droneAccurate=is_accurate;
                drone_hdop.setText(Integer.toString(hdop));
                drone_vdop.setText(Integer.toString(vdop));

                setTakeOffButtonEnabled();



            }

            public void onPhoneGpsAccuracyUpdated (int accuracy) {
                phone_accuracy.setText(Integer.toString(accuracy));

                setTakeOffButtonEnabled();
            }

            // Only droneAccurate decides the state; the phone accuracy callback calls this too,
            // but its value plays no part.
            private void setTakeOffButtonEnabled() {
                takeoff.setEnabled(droneAccurate);

            }

            public void onPhoneGpsWarningUpdated (boolean is_raised,
                                                  boolean is_cleared) {
            }

            public void onDroneBadGpsQualityUpdated (boolean is_raised,
                                                     boolean is_cleared) {
                Context context = getApplicationContext();
                int duration = Toast.LENGTH_LONG;

                // Shows the warning only on the first raise after a recovery, then re-arms the
                // recovery toast.
                if (is_raised &&
                        drone_bad_gps_quality_not_toasted) {

                    Toast toast = Toast.makeText(context,
                            "Drone Bad GPS Quality!",
                            duration);
                    toast.show();
                    drone_bad_gps_quality_not_toasted =
                            false;
                    drone_bad_gps_quality_recover_not_toasted =
                            true;
                }
                // If both flags arrive true in one call, both branches run and both toasts are
                // shown, leaving the flags in the recovered state.
                if (is_cleared &&
                        drone_bad_gps_quality_recover_not_toasted)
                {
                    Toast toast = Toast.makeText(context,
                            "Drone GPS Quality Recovered",
                            duration);
                    toast.show();
                    drone_bad_gps_quality_not_toasted = true;
                    drone_bad_gps_quality_recover_not_toasted = false;
                }
            }

            public void onDroneBatteryAlertUpdated (boolean alert_low) {
                Context context = getApplicationContext();
                int duration = Toast.LENGTH_SHORT;
                CharSequence text = "Remaining Battery : ";
                if (alert_low) {
                    // The toast text becomes "Remaining Battery :  low " (the space before the
                    // colon and the one before "low" are both kept); nothing is shown when
                    // alert_low is false.
                    text += " low ";
                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();
                }
            }

            public void onBatteryStatusUpdated (int percentage_remaining,
                                                int mv_remaining) {
                // Only the percentage is displayed; mv_remaining is not shown.
                remaining_battery.setText(Integer.toString(percentage_remaining));
            }

            @Override
            public void onMagnetometerCalibrationSuccess () {

            }

            @Override
            public void onTakeOffFinished () {
                Context context = getApplicationContext();
                int duration = Toast.LENGTH_SHORT;
                CharSequence text = "Take off finished";
                Toast toast = Toast.makeText(context, text, duration);
                toast.show();

            }
        });

        // Take-off starts enabled and stays so until the first drone accuracy update sets it from
        // droneAccurate.
        takeoff.setEnabled(true);

    }

    // Back simply closes this activity
    @Override
    public void onBackPressed() {
        this.finish();
    }


    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }




    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is reported as handled without any action; every other item is
            // passed to the superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
