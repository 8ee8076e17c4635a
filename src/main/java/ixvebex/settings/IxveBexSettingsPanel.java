/*
 * Builds the settings form: a two-column table that maps each source channel name to a target
 * channel chosen in a combo editor, spinners for the two times, text fields for qualities and
 * extra command-line text, a reload button and a help text. All values come from the shared
 * IxveBexSettings instance when the panel is built. saveSettings copies the edited values back and
 * calls save. The reload button fetches target channels and qualities again, installs a new editor
 * and runs guessChannels to preselect targets by name.
 */
package ixvebex.settings;

import ixvebex.util.Localizer;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.HyperlinkListener;
import javax.swing.table.DefaultTableModel;

public class IxveBexSettingsPanel extends JPanel {

  private WinTVCapGUIChannel[] mAvailableChannels;
  private JTextField mAddCli;
  private DefaultTableModel mModel;
  private JTable table;

  private JSpinner mPreTimeSpinner;

  private JSpinner mPastTimeSpinner;

  private JTextField mQualities;

  /**
   * A non-null newChannel adds one extra row set to the placeholder target; if that name is
   * already a key, two rows exist and saveSettings keeps the value of the later row.
   */
  public IxveBexSettingsPanel(String newChannel) {
    Hashtable<String, WinTVCapGUIChannel> channelTable = IxveBexSettings
        .getInstance().getChannelTable();
    String[] title = { Localizer.getLocalizer().msg("channel.clickfinder"),
        Localizer.getLocalizer().msg("channel.wtvcg") };
    Object[][] tableValues = new Object[channelTable.size()
        + (newChannel != null ? 1 : 0)][2];
    Enumeration<String> keys = channelTable.keys();
    mAvailableChannels = IxveBexSettings.getInstance()
        .getAvailableChannels();
    int i = 0;
    while (keys.hasMoreElements()) {
      tableValues[i][0] = keys.nextElement();
      tableValues[i][1] = channelTable.get(tableValues[i][0]);
      i++;
    }
    if (newChannel != null) {
      tableValues[i][0] = newChannel;
      tableValues[i][1] = mAvailableChannels[0];
    }

    mModel = new DefaultTableModel(tableValues, title);
    // Only column 1, the target channel, is editable; source names in column 0 stay fixed.
    table = new JTable(mModel) {
      @Override
      public boolean isCellEditable(int row, int column) {
        if (column != 0)
          return true;
        return false;
      }
    };
    table.getColumnModel().getColumn(1).setCellEditor(
        new IxveBexTableComboBoxEditor(mAvailableChannels));
    table.setRowHeight(28);
    JScrollPane scrollPane = new JScrollPane(table);
    // Columns are indent, label, gap and a growing field; odd row numbers hold components and even
    // ones are spacing, matching the cc.xy row arguments below.
    setLayout(new FormLayout(
        "5dlu,default,2dlu,default:grow",
        "default,5dlu,default,2dlu,default,10dlu,default,5dlu,fill:default:grow,10dlu,default,5dlu,default,2dlu,default,5dlu,default,5dlu,default,5dlu,pref"));
    setBorder(Borders.DIALOG_BORDER);
    CellConstraints cc = new CellConstraints();

    add(DefaultComponentFactory.getInstance().createSeparator(
        Localizer.getLocalizer().msg("time")), cc.xyw(1, 1, 4));
    add(DefaultComponentFactory.getInstance().createLabel(
        Localizer.getLocalizer().msg("time.pre")), cc.xy(2, 3));
    add(DefaultComponentFactory.getInstance().createLabel(
        Localizer.getLocalizer().msg("time.past")), cc.xy(2, 5));

    // The spinners allow 0 to 60 in steps of 1; a stored value outside that range makes the
    // SpinnerNumberModel constructor throw.
    mPreTimeSpinner = new JSpinner(new SpinnerNumberModel(
        IxveBexSettings.getInstance().getPreStartTime(), 0, 60, 1));
    mPastTimeSpinner = new JSpinner(new SpinnerNumberModel(
        IxveBexSettings.getInstance().getPastTime(), 0, 60, 1));
    add(mPreTimeSpinner, cc.xy(4, 3));
    add(mPastTimeSpinner, cc.xy(4, 5));

    add(DefaultComponentFactory.getInstance().createSeparator(
        Localizer.getLocalizer().msg("channel")), cc.xyw(1, 7, 4));
    add(scrollPane, cc.xyw(2, 9, 3));

    add(DefaultComponentFactory.getInstance().createSeparator(
        Localizer.getLocalizer().msg("misc")), cc.xyw(1, 11, 4));

    add(DefaultComponentFactory.getInstance().createLabel(
        Localizer.getLocalizer().msg("qualities")), cc.xy(2, 13));
    add(DefaultComponentFactory.getInstance().createLabel(
        Localizer.getLocalizer().msg("addcli")), cc.xy(2, 15));

    mQualities = new JTextField();
    mAddCli = new JTextField(IxveBexSettings.getInstance()
        .getAdditionalCli());
    // Qualities are shown joined by ";" with the trailing separator removed, e.g. {"DVD","HQ"}
    // becomes "DVD;HQ".
    StringBuffer buf = new StringBuffer();
    for (String qual : IxveBexSettings.getInstance().getQualities())
      buf.append(qual).append(";");
    if (buf.length() > 0)
      buf.delete(buf.length() - 1, buf.length());
    mQualities.setText(buf.toString());
    add(mQualities, cc.xy(4, 13));
    add(mAddCli, cc.xy(4, 15));
    scrollPane.setPreferredSize(new Dimension(340, 200));

    JButton findNew = new JButton(Localizer.getLocalizer().msg("buttonText"));
    findNew.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Finishes any open edit so the chosen value reaches the model before the editor is
        // replaced.
        if (table.getCellEditor() != null)
          table.getCellEditor().stopCellEditing();
        mAvailableChannels = IxveBexSettings.getInstance()
            .loadWinTVCapGUIChannels();
        table.getColumnModel().getColumn(1).setCellEditor(
            new IxveBexTableComboBoxEditor(mAvailableChannels));
        String[] qualities = IxveBexSettings.getInstance()
            .getQualities();
        StringBuffer buf = new StringBuffer();
        for (String qual : qualities)
          buf.append(qual).append(";");
        if (buf.length() > 0)
          buf.delete(buf.length() - 1, buf.length());
        mQualities.setText(buf.toString());
        guessChannels();
      }
    });
    add(new JSeparator(), cc.xyw(1, 17, 4));
    add(findNew, cc.xyw(1, 19, 4));
    JEditorPane helpLabel = createHtmlHelpTextArea(Localizer.getLocalizer()
        .msg("help"), null);
    add(helpLabel, cc.xyw(1, 21, 4));
    setPreferredSize(new Dimension(500, 450));
  }

  /**
   * Names are compared after removing punctuation and whitespace and lowercasing, e.g. "BBC One
   * HD" becomes "bbconehd" and matches target "BBC One" ("bbcone") by containment. The first
   * containment match in either direction wins, a later exact match overrides it, and rows with no
   * match get the placeholder; index 0 is skipped. A target whose normalized name is empty matches
   * every row.
   */
  private void guessChannels() {
    for (int i = 0; i < mModel.getRowCount(); i++) {
      String ch = (String) mModel.getValueAt(i, 0);
      boolean found = false;
      for (int j = 1; j < mAvailableChannels.length; j++) {
        String wChannel = mAvailableChannels[j].getChannelName()
            .replaceAll("\\p{Punct}|\\s+", "").toLowerCase();
        String tChannel = ch.replaceAll("\\p{Punct}|\\s+", "").toLowerCase();
        if (!found
            && (tChannel.indexOf(wChannel) != -1 || wChannel
                .indexOf(tChannel) != -1)) {
          mModel.setValueAt(mAvailableChannels[j], i, 1);
          found = true;
        } else {
          if (tChannel.equals(wChannel))
            mModel.setValueAt(mAvailableChannels[j], i, 1);
        }
      }
      if (!found)
        mModel.setValueAt(mAvailableChannels[0], i, 1);
    }
  }

  /**
   * Stops editing first so a value still in the open editor is saved; rows whose target is null
   * are removed from the channel table.
   */
  public void saveSettings() {
    if (table.isEditing())
      table.getCellEditor().stopCellEditing();
    Hashtable<String, WinTVCapGUIChannel> channelTable = IxveBexSettings
        .getInstance().getChannelTable();
    for (int i = 0; i < mModel.getRowCount(); i++)
      if (mModel.getValueAt(i, 1) != null)
        channelTable.put((String) mModel.getValueAt(i, 0),
            (WinTVCapGUIChannel) mModel.getValueAt(i, 1));
      else
        channelTable.remove(mModel.getValueAt(i, 0));

    // Text is split on ";", e.g. "DVD;HQ" gives two qualities; split drops trailing empty strings,
    // and blank text is replaced below by the single quality "DVD".
    if (mQualities.getText().indexOf(";") != -1) {
      IxveBexSettings.getInstance().setQualities(
          mQualities.getText().split(";"));
    } else
      IxveBexSettings.getInstance().setQualities(
          new String[] { mQualities.getText() });
    if (mQualities.getText().trim().length() < 1)
      IxveBexSettings.getInstance().setQualities(
          new String[] { "DVD" });
    IxveBexSettings.getInstance().setAdditionalCli(mAddCli.getText());
    // The spinner models were built from ints, so their values are Integer objects.
    IxveBexSettings.getInstance().setPreStartTime(
        (Integer) mPreTimeSpinner.getValue());
    IxveBexSettings.getInstance().setPastRunTime(
        (Integer) mPastTimeSpinner.getValue());
    IxveBexSettings.getInstance().save();
  }

  /**
   * If the text contains "<html>", only the part between "<html>" and "</html>" is kept, then
   * wrapped in a div using the default label font name and size; the pane is made transparent,
   * read-only and unfocusable.
   */
  private static JEditorPane createHtmlHelpTextArea(String html,
      HyperlinkListener listener) {
    if (html.indexOf("<html>") >= 0)
      html = html.substring(html.indexOf("<html>") + 6, html
          .indexOf("</html>"));
    Font font = new JLabel().getFont();
    html = "<html><div style=\"color:#000000;font-family:" + font.getName()
        + "; font-size:" + font.getSize() + ";\">" + html + "</div></html>";
    JEditorPane pane = new JEditorPane("text/html", html);
    pane.setBorder(BorderFactory.createEmptyBorder());
    pane.setEditable(false);
    pane.setFont(font);
    pane.setOpaque(false);
    pane.setFocusable(false);

    if (listener != null)
      pane.addHyperlinkListener(listener);
    return pane;
  }

}
