package ixvebex.util;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.JSpinner;

/**
 * JPanel for Time-Selection in Scheduler 2
 * 
 */
public class WtvcgScheduler2TimePanel extends JPanel {

  /**
   * Each panel owns its own model, which links this spinner to its prev and next spinners.
   */
  private WtvcgScheduler2DateSpinnerModel model = new WtvcgScheduler2DateSpinnerModel();
  
  /**
   * Constructor
   * @param spinner
   * @param prev
   * @param next
   * @param startTime
   */
  public WtvcgScheduler2TimePanel(JSpinner spinner, JSpinner prev, JSpinner next, Date startTime) {
    model.setValue(startTime);
    model.setPrev(prev);
    model.setNext(next);
    spinner.setModel(model);
    // Must follow setModel, which installs a DateEditor for a date model. Before that, this cast
    // to DateEditor would fail.
    CaretPositionCorrector.createCorrector(((JSpinner.DateEditor) spinner.getEditor()).getTextField(), new char[]{'.','/','-',':',' '}, ':');
    GridBagLayout gridbag = new GridBagLayout();    
    GridBagConstraints c = new GridBagConstraints();    
    setLayout(gridbag);
    gridbag.setConstraints(spinner, c);       
    add(spinner);
  }

  /**
   * Setter for next Date
   * @param value
   */
  public void setNext(JSpinner value) {
      model.setNext(value);
  }

  /**
   * Setter for previous Date
   * @param value
   */
  public void setPrev(JSpinner value) {
      model.setPrev(value);
  }
  
}
