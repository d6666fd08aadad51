/*
 * Listens to the device rotation vector sensor at the fastest rate and forwards the four values of
 * each reading to native code through publishRotation. Start looks up the sensor manager and
 * registers the listener. Stop unregisters it using the manager that Start stored, so Start has to
 * run first.
 */
package com.bralelix.hpc.link;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.bralelix.hpc.L;

@Singleton
public class Rotation implements SensorEventListener {
    private SensorManager sensorManager;
    /**
     * Latest reading, zero until the first sensor event.
     */
    private float x, y, z, scal;

    private Context context;

    @Inject
    public Rotation(Context context) {
        L.i();
        x = 0.f;
        y = 0.f;
        z = 0.f;
        scal = 0.f;

        this.context = context;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Reads indices 0 to 3, so the event must carry at least four values.
        x = event.values[0];
        y = event.values[1];
        z = event.values[2];
        scal = event.values[3];

        publish();
    }

    public void Start() {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
    }

    public void Stop() {
        sensorManager.unregisterListener(this);
    }

    private void publish() {
        publishRotation(x, y, z, scal);
    }

    private native void publishRotation(float x, float y, float z, float scal);
}
