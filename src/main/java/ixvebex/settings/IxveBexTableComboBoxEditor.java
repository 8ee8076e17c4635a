package ixvebex.settings;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;

/**
 * Cell editor that lets the user pick the WinTVCap_GUI channel from a combo box
 */
public class IxveBexTableComboBoxEditor extends DefaultCellEditor {

  public IxveBexTableComboBoxEditor(WinTVCapGUIChannel[] channels) {
    // Picking an item ends the edit and puts that channel in the cell.
    super(new JComboBox(channels));
  }
}
