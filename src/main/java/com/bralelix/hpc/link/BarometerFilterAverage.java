/*
 * Averages pressure in non-overlapping blocks of five: each fifth input sets filteredValue to the
 * block's mean and clears the buffer.
 */
package com.bralelix.hpc.link;

import com.google.inject.Singleton;

@Singleton
public class BarometerFilterAverage {
  private static int DEFAULT_NUMBER_OF_SAMPLES = 5;
  private boolean filterReady = false;
  /**
   * Exactly five slots, so DEFAULT_NUMBER_OF_SAMPLES must not exceed the array length.
   */
  private Float[] values = new Float[] {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
  private int nbValue;
  private Float filteredValue = 0.0f;

  public BarometerFilterAverage() {
    Reset();
  }
  
 
  private void Reset() {
    for (int valueId = 0; valueId<DEFAULT_NUMBER_OF_SAMPLES; valueId++){
      values[valueId] = 0.0f;
    }
    nbValue = 0;
  }
  
  private Float ComputeAverage() {
    Float average = 0.0f;
    for (int valueId = 0; valueId < DEFAULT_NUMBER_OF_SAMPLES; valueId++) {
      average += values[valueId]; 
    }
    
    return average / DEFAULT_NUMBER_OF_SAMPLES;
  }
  
  public boolean isReady() {return filterReady;}
  public Float getFilteredValue() {return filteredValue;}
  
  public void setInput(Float inputValue) {
    values[nbValue] = inputValue;
    nbValue++;
    
    if (nbValue == DEFAULT_NUMBER_OF_SAMPLES) {
      // Stays true after the first block, because Reset does not clear it; between blocks
      // filteredValue keeps the previous mean.
      filterReady = true;
      // For example, inputs 1000, 1001, 1002, 1003 and 1004 give 1002.0.
      filteredValue = ComputeAverage();
      Reset();
    }
  }
    
}
