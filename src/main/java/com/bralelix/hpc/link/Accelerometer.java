/*
 * Turns linear-acceleration readings into a rotated vector using gravity and the compass's
 * magnetic field, and hands both the raw and rotated values to native code. Start registers this
 * object for linear acceleration and an inner listener for the raw accelerometer, whose readings
 * stand in for gravity; each linear-acceleration event then recomputes the rotated vector and
 * publishes both.
 */
package com.bralelix.hpc.link;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.bralelix.hpc.L;

@Singleton
public class Accelerometer implements SensorEventListener {

  private SensorManager sensor_manager;

  @Inject Compass compass;
  private float[] acc_I         = new float[4];
  /**
   * Latest raw accelerometer reading; stays all zeros until the first accelerometer event arrives.
   */
  private float[] gravity       = new float[3];

  private float x, y, z;

  private SensorEventListener gravity_listener;

  private Context context;


  @Inject
  public Accelerometer(Context context) {
    L.i();
    x = 0.f;
    y = 0.f;
    z = 0.f;

    this.context = context;

    // We monitor the gravity vector
    gravity_listener = new SensorEventListener() {

      @Override
      public void onSensorChanged(SensorEvent event) {
        gravity[0] = event.values[0];
        gravity[1] = event.values[1];
        gravity[2] = event.values[2];
      }

      @Override
      public void onAccuracyChanged(Sensor sensor, int accuracy) {};
    };
  }


  @Override
  public void onSensorChanged(SensorEvent event) {
    x = event.values[0];
    y = event.values[1];
    z = event.values[2];

    computeLinearAcceleration();
    publish();
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {}

  public void Start() {
    sensor_manager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
    Sensor accel = sensor_manager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
    sensor_manager.registerListener(this, accel, SensorManager.SENSOR_DELAY_FASTEST);
    sensor_manager.registerListener(gravity_listener, sensor_manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
  }

  /**
   * Start must run first, since sensor_manager is only assigned there.
   */
  public void Stop() {
    sensor_manager.unregisterListener(this);
    sensor_manager.unregisterListener(gravity_listener);
  }

  private void publish() {
    publishAccelerometer(x , y, z);
    publishLinearAcceleration(acc_I[0], acc_I[1], acc_I[2]);
  }

  private void computeLinearAcceleration() {
    // Sixteen-element arrays are used because android.opengl.Matrix works on 4x4 matrices, and
    // getRotationMatrix fills a 16-element array in that shape.
    float[] R    = new float[16];
    float[] Rinv = new float[16];
    // w is 0, so the multiplication only rotates the vector and applies no translation.
    float[] acc  = {x, y, z, 0.f};

    // compass.getMagneticField() returns the compass's live array, so the Compass must be started
    // for it to hold readings.
    SensorManager.getRotationMatrix(R, null, gravity, compass.getMagneticField());
    Matrix.invertM(Rinv, 0, R, 0);
    Matrix.multiplyMV(acc_I, 0, Rinv, 0, acc, 0);
  }


  private native void publishAccelerometer(float x, float y, float z);
  private native void publishLinearAcceleration(float x, float y, float z);
}
