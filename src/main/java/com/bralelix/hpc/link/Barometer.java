/*
 * Feeds phone pressure readings to native code, averaged in blocks, and tells native code whether
 * altitude variation may use them. The barometer counts as usable only when the device reports the
 * feature and its exact model string is in an allow list; init combines that with the stored
 * preference, default true, and also registers the pressure listener.
 */
package com.bralelix.hpc.link;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.bralelix.hpc.L;
import com.bralelix.hpc.R;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import roboguice.RoboGuice;

@Singleton
public class Barometer implements SensorEventListener {
  private boolean hasSensor;
  private SensorManager sensorManager;
  private Context context;
  /**
   * Compared by exact, case-sensitive equality with Build.MODEL.
   */
  private final List<String> allowedPhoneModels = 
      new LinkedList<String>(Arrays.asList(
          "GT-I9515",
          "GT-I9505",
          "SPH-L720",
          "GT-N7105",
          "SM-N9005",
          "SM-N920V",
          "SM-G920F",
          "SM-G928V",
          "Nexus 5",
          "Nexus 5X",
          "Nexus 6"));

  private boolean allowed;

  @Inject
  private BarometerFilterAverage filter;

  @Inject
  public Barometer(Context context) {
    L.i();
    // Populates this object's @Inject fields, including filter, from the injector tied to the
    // context.
    RoboGuice.injectMembers(context, this);

    this.context = context;

    String model = Build.MODEL;
    Log.v("Barometer","Phone model : "+model);

    this.allowed = allowedPhoneModels.contains(model);

    boolean exists = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER);
    if(exists) {
      Log.v("Barometer","Exists on this device"); 
      hasSensor = true;
      sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
    }
    else { 
      Log.w("Barometer","Doesn't exist on this device"); 
      hasSensor = false;
    }
  }


  public void init(){
    final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    boolean barometerIsUsed = settings.getBoolean(context.getResources().getString(R.string.barometer_key), true);
    activateBarometer(barometerIsUsed && barometerIsUsable());

    // The listener is registered whenever the sensor exists, even if altitude variation was just
    // disabled, so pressure keeps being published.
    if (hasSensor) {
      Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
      sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
    }
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    this.sensorChanged(event.values[0]);
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {}

  /**
   * With the five-sample filter only every fifth reading publishes, carrying the mean of those
   * five; the readings in between only fill the filter.
   */
  public void sensorChanged(float pressure) {
    // Average the pressure readings to smooth out sensor noise
    filter.setInput(pressure);

    if(filter.isReady()) {
      publishCurrentPressure(filter.getFilteredValue());
    }
  }

  public void Stop() {
    // sensorManager is null on devices without the feature, hence the guard.
    if (hasSensor)
      sensorManager.unregisterListener(this);
  }

  /* Barometer only works if sensor is present and if the phone is allowed to use barometer */
  public boolean barometerIsUsable() {
    return hasSensor && allowed;
  }

  public boolean isAllowed() {
    return allowed;
  }

  /* Check that the Phone embedded Barometer. */
  public boolean hasSensor() {
    return this.hasSensor;
  }


  /**  Force the use of barometer. 
   **/
  public void forceUseOfBarometer() {
    allowed = true;
  }

  public void activateBarometer(boolean isEnabled){
    // A request to enable is turned into false when the barometer is not usable.
    publishSetAltitudeVariationIsEnabled(isEnabled && barometerIsUsable());   
  }

  private native void publishCurrentPressure(double pressure);
  private native void publishSetAltitudeVariationIsEnabled(boolean enabled);
}
