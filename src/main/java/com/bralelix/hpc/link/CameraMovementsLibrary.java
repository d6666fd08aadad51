/*
 * Keeps the last selected camera-movement name in Java and forwards selection and preset queries
 * to native code; the constructor calls native create, so the native library must be loaded before
 * construction.
 */
package com.bralelix.hpc.link;

import com.bralelix.hpc.L;

public class CameraMovementsLibrary {
  private String selectedMovementName;

  CameraMovementsLibrary() {
    L.i();
    selectedMovementName = null;
    create();
  }

  public void selectNewCameraMovement(String name) {
    // The name is recorded before the native call runs.
    selectedMovementName = name;
    selectCameraMovement(name);
  }

  public void selectNewCameraMovementWithOrientation(String name, double orientation) {
    selectedMovementName = name;
    selectCameraMovementWithOrientation(name, orientation);

  }

  public String getSelectedCameraMovement() {
    return this.selectedMovementName;
  }

  private native void create();
  public native String[] presetsNames();
  private native void selectCameraMovement(String name);
  private native void selectCameraMovementWithOrientation(String name, double angle);
  public native boolean isOrientable(String name) ;
}
