/*
 * Computes the phone's compass heading in degrees and publishes it to native code on every
 * magnetometer event. Start registers this object for the magnetic field and an inner listener for
 * the accelerometer; each magnetic event builds a rotation matrix from the latest pair, remaps it
 * for the screen rotation and takes the azimuth. Accelerometer reads the magnetic-field array live
 * through getMagneticField.
 */
package com.bralelix.hpc.link;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class Compass implements SensorEventListener {
  private SensorManager sensorManager;
  private float heading;
  /**
   * All zeros until the first accelerometer event; until then getRotationMatrix cannot form a
   * matrix.
   */
  private float[] acceleration = new float[3];
  private float[] magneticField = new float[3];
  private Context context;
  private Display display;
  private SensorEventListener accelerometerListener;

  @Inject
  Rotation rotation;

  @Inject
  public Compass(Context context) {
    this.context = context;
    display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

    // We monitor the gravity vector
    accelerometerListener = new SensorEventListener() {

      @Override
      public void onSensorChanged(SensorEvent event) {
        acceleration[0] = event.values[0];
        acceleration[1] = event.values[1];
        acceleration[2] = event.values[2];   
      }

      @Override
      public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };
  }

  public void Start() {
    sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
    Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_FASTEST);
    sensorManager.registerListener(accelerometerListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
  }

  /**
   * Start must run first, since sensorManager is assigned there.
   */
  public void Stop() {
    sensorManager.unregisterListener(this);
    sensorManager.unregisterListener(accelerometerListener);
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    magneticField[0] = event.values[0];
    magneticField[1] = event.values[1];
    magneticField[2] = event.values[2];

    float[] phoneOrientation = new float[3];
    float[] inclination = new float[3];
    float[] rotationMatrix = new float[9];
    float[] remappedRotationMatrix = new float[9];

    // Calculate rotation matrix / inclination matrix
    SensorManager.getRotationMatrix(rotationMatrix, inclination, acceleration, magneticField);

    // The matrix is remapped so the azimuth follows the screen's orientation; at ROTATION_90
    // device Y becomes the new X axis and device minus X the new Y axis.
    switch (display.getRotation() ) {
    case Surface.ROTATION_0:
      SensorManager.getOrientation(rotationMatrix, phoneOrientation);
      // Radians to degrees with pi taken as 3.1415; an azimuth of 1.5708 gives about 90.0, and the
      // range is roughly -180 to 180.
      heading = phoneOrientation[0] * 180 / 3.1415f;
      break;
    case Surface.ROTATION_90:
      SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, remappedRotationMatrix);
      SensorManager.getOrientation(remappedRotationMatrix, phoneOrientation);
      heading = phoneOrientation[0] * 180 / 3.1415f;
      break;
    case Surface.ROTATION_270:
      SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, remappedRotationMatrix);
      SensorManager.getOrientation(remappedRotationMatrix, phoneOrientation);
      heading = phoneOrientation[0] * 180 / 3.1415f;
      break;
    // heading keeps its previous value, so the last heading is published again.
    case Surface.ROTATION_180:
      break;
    }
    publishCompassHeading(heading);
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  /**
   * Returns the live array, not a copy; its contents change with each magnetometer event.
   */
  public float[] getMagneticField() {return this.magneticField;}
  private native void publishCompassHeading(float h);
}
