package ixvebex.util;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFormattedTextField;
import javax.swing.SwingUtilities;

/**
 * Keeps the caret of a formatted text field where the user clicked and off the separators,
 * so that the arrows of a spinner change the part of the value under the caret
 * 
 */
public class CaretPositionCorrector extends MouseAdapter implements FocusListener {

  private JFormattedTextField mTextField;
  private char[] mSeparators;
  private char mDefaultSeparator;
  /**
   * -1 means no click is waiting; focusGained uses it and resets it.
   */
  private int mClickPosition = -1;

  private CaretPositionCorrector(JFormattedTextField textField, char[] separators, char defaultSeparator) {
    mTextField = textField;
    mSeparators = separators;
    mDefaultSeparator = defaultSeparator;
  }

  /**
   * @param textField the field to correct
   * @param separators the characters between the parts of the value
   * @param defaultSeparator the caret goes to the part before this separator when the focus doesn't come
   *          from a click
   */
  public static void createCorrector(JFormattedTextField textField, char[] separators, char defaultSeparator) {
    CaretPositionCorrector corrector = new CaretPositionCorrector(textField, separators, defaultSeparator);
    textField.addMouseListener(corrector);
    textField.addFocusListener(corrector);
  }

  public void mousePressed(MouseEvent e) {
    // Only the press that brings the focus is kept; in a focused field, mouseReleased corrects the
    // caret.
    if (!mTextField.hasFocus())
      mClickPosition = mTextField.viewToModel(e.getPoint());
  }

  public void mouseReleased(MouseEvent e) {
    // Skipped when the click dragged out a selection, so the selection stays.
    if (mTextField.hasFocus() && mTextField.getSelectionStart() == mTextField.getSelectionEnd())
      correct(mTextField.getCaretPosition());
  }

  /**
   * The field resets the caret after its focus listeners, so it is set again afterwards.
   */
  public void focusGained(FocusEvent e) {
    // A missing default separator gives -1, which correct turns into 0.
    final int position = mClickPosition != -1 ? mClickPosition : mTextField.getText().indexOf(mDefaultSeparator);
    mClickPosition = -1;
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        correct(position);
      }
    });
  }

  public void focusLost(FocusEvent e) {}

  private void correct(int position) {
    String text = mTextField.getText();
    position = Math.min(position, text.length());
    // Steps left off separators and the end: in "12:30", position 2 (':') becomes 1 and position 5
    // (the end) becomes 4.
    while (position > 0 && (position == text.length() || isSeparator(text.charAt(position))))
      position--;
    mTextField.setCaretPosition(Math.max(position, 0));
  }

  private boolean isSeparator(char c) {
    for (char separator : mSeparators)
      if (separator == c)
        return true;
    return false;
  }
}
