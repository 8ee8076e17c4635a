/*
 * Date spinner model that keeps linked start and stop spinners at least one minute apart and
 * blocks stepping into the past. Stepping up pushes the next spinner forward. A step down that
 * would break a limit is refused by returning the current value.
 */
package ixvebex.util;

import java.util.Date;

import javax.swing.SpinnerDateModel;

/**
 * SpinnerDateModel for Start/stoptime
 * 
 */
public class WtvcgScheduler2DateSpinnerModel extends SpinnerDateModel {

  private javax.swing.JSpinner prev;
  private javax.swing.JSpinner next;

  /**
   * Setter for previos Date
   * @param value
   */
  public void setPrev(javax.swing.JSpinner value) {
    prev = value;
  }

  /**
   * Setter for next Date
   * @param value
   */
  public void setNext(javax.swing.JSpinner value) {
    next = value;
  }
  
  /**
   * getNextValue
   * @return next Date
   */
  public Object getNextValue() { 
    Date d = (Date) super.getNextValue();
    if (next == null) return d; 
    Date d1 = (Date) next.getValue();
    
    // Moves next to one minute past the new value when it would be closer than that, e.g. new
    // 10:00 with next at 10:00:30 moves next to 10:01.
    if (d1.getTime() - 60 * 1000 <= d.getTime())
        next.setValue(new Date(d.getTime() + 60000));
    return d;
  }
  
  /**
   * getPreviousValue
   * @return previous Date
   */
  public Object getPreviousValue() {
    Date d = (Date) super.getPreviousValue();
    if (prev == null) {
        // With no previous spinner, a step landing at or before the current time returns the
        // unchanged current value.
        if (d.getTime() <= System.currentTimeMillis()) return getValue(); 
        else return d;
    } else {
        Date d1 = (Date) prev.getValue();    
        if (d.getTime() - 60 * 1000 < d1.getTime())
            return getValue();  
        else 
            return d;
    }
  }
}
