/*
 * Listens to the phone's GPS provider once Start runs. On each fix it stores the latitude and
 * longitude and forwards them to the native controller along with altitude and accuracy. Stop
 * removes the listener. The getters keep returning the last fix, or 0 before any fix arrives.
 */
package com.bralelix.hpc.link;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.bralelix.hpc.L;

/**
 * Phone GPS: keeps the last location and publishes it, with its accuracy, to the native side.
 */
@Singleton
public class GpsReader implements LocationListener {
    private LocationManager locationManager;
    private double latitude;
    private double longitude;

    @Inject
    public GpsReader(Context context) {
        L.i();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void Start() {
        try {
            // A minimum time and distance of zero ask for every update the provider gives. A
            // missing permission or provider is logged, and the reader then gets no updates.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        } catch (SecurityException | IllegalArgumentException e) {
            L.e("Unable to listen to the GPS", e);
        }
    }

    public void Stop() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        // Altitude and accuracy are passed on to the native side but not kept here.
        publishLocation(latitude, longitude, location.getAltitude(), location.getAccuracy());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    private native void publishLocation(double latitude, double longitude, double altitude, float accuracy);
}
