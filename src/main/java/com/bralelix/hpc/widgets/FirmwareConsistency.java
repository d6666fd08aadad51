/*
 * Lists the firmware consistency states, each with an index equal to its declaration position;
 * NUMBER_OF_STATES gives the count of the six real states.
 */
package com.bralelix.hpc.widgets;

public enum FirmwareConsistency
{
   UP_TO_DATE(0),
   INTERNAL_ERROR(1),
   FIRMWARE_OUTDATED(2),
   PARAMETERS_OUTDATED(3),
   UPDATE_PARAMETERS_MANUALLY(4),
   APPLICATION_OUTDATED(5),
   NUMBER_OF_STATES(6);

   private int index;

   FirmwareConsistency(int index)
   {
      this.index = index;
   }

   public static FirmwareConsistency fromInteger(int x)
   {
      // Looks up by position in values(), not by the index field; the two agree here, and a value
      // outside 0–6 throws ArrayIndexOutOfBoundsException.
      return values()[x];
   }
}
