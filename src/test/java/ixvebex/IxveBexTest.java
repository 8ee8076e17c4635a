package ixvebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ixvebex.settings.IxveBexSettingsPanel;
import ixvebex.settings.WinTVCapGUIChannel;
import ixvebex.util.WtvcgScheduler2TimePanel;

import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of Clickfinder2WinTVCap_GUI on the stand-in WinTVCap_GUI of stubs/: the settings panel in this JVM,
 * the program as Clickfinder starts it in a child JVM.
 */
public class IxveBexTest {

  private static final File STAND_IN = new File("target/stand-in").getAbsoluteFile();
  private static final File APP = new File(STAND_IN, "app");
  private static final String HOME = STAND_IN + "/home";

  @BeforeClass
  public static void layOutStandIn() throws Exception {
    assertEquals(0, new ProcessBuilder("bash", "-c", "rm -rf \"$0\" && bash stubs/lay-out.sh \"$0\"", STAND_IN.getPath())
        .inheritIO().start().waitFor());
    // Set before any panel is built, so this JVM and the children, which get the same -Duser.home,
    // share one home.
    System.setProperty("user.home", HOME);
    IxveBexSettingsPanel panel = new IxveBexSettingsPanel("ARD");
    // The first row is the ARD row, and position 1 is what the live TV test expects in
    // channel.txt.
    table(panel).setValueAt(new WinTVCapGUIChannel(1, "Das Erste (ARD)"), 0, 1);
    panel.saveSettings();
  }

  @Test
  public void settingsOfANewChannelAreSavedAndTheNextStartSchedulesWithThem() throws Exception {
    IxveBexSettingsPanel panel = new IxveBexSettingsPanel("ZDF");
    JTable table = table(panel);
    // A channel not yet in the settings is added as the last row, with its name in column 0.
    assertEquals("ZDF", table.getValueAt(table.getRowCount() - 1, 0));
    table.setValueAt(new WinTVCapGUIChannel(2, "ZDF"), table.getRowCount() - 1, 1);
    // Spinners and text fields are found by their order among the panel's direct children.
    components(panel, JSpinner.class).get(0).setValue(5);
    components(panel, JSpinner.class).get(1).setValue(10);
    components(panel, JTextField.class).get(0).setText("HQ;DVD");
    components(panel, JTextField.class).get(1).setText("/hibernate");
    panel.saveSettings();

    // The begin of 20:15 less the 5 lead minutes gives -Starttime 20:10, and 90 + 5 + 10 minutes
    // give -seconds 6300; the first quality of "HQ;DVD" is passed as -quality.
    runProgram("sender=ZDF", "sendung=Tatort", "dauer=90", "beginn=203012242015", "/quickscheduling");

    String[] tasks = read(new File(APP, "ScheduledTasks.txt")).split("\n");
    // The limit of 3 splits off the start and end milliseconds that the stub writes before the
    // arguments.
    assertEquals("/create /application AUTO_TUNER -Taskname Tatort_fromClickFinder -Filename Tatort_###"
        + " -seconds 6300 -Starttime 20:10 -Startdate 12/24/2030 -quality HQ -autochannel 2 /hibernate"
        + " /nogui -type Once -priority 5", tasks[tasks.length - 1].split(" ", 3)[2]);
  }

  @Test
  public void findChannelsLoadsWinTVCapGUIsChannelsAndQualitiesAndMatchesByName() {
    IxveBexSettingsPanel panel = new IxveBexSettingsPanel("WDR");
    JTable table = table(panel);
    // The first button loads channels and qualities through the stub INI reader.
    components(panel, JButton.class).get(0).doClick();

    assertEquals(new WinTVCapGUIChannel(3, "WDR Fernsehen"), table.getValueAt(table.getRowCount() - 1, 1));
    JComboBox choice = (JComboBox) ((DefaultCellEditor) table.getColumnModel().getColumn(1).getCellEditor())
        .getComponent();
    assertEquals(6, choice.getItemCount());
    assertEquals("DVD;HQ", components(panel, JTextField.class).get(0).getText());
  }

  @Test
  public void startAndEndSpinnersKeepTheirOrderAndTheStartStaysInTheFuture() {
    JSpinner startSpinner = new JSpinner();
    JSpinner endSpinner = new JSpinner();
    Date start = new Date(System.currentTimeMillis() + 30 * 60 * 1000);
    WtvcgScheduler2TimePanel startPanel = new WtvcgScheduler2TimePanel(startSpinner, null, null, start);
    new WtvcgScheduler2TimePanel(endSpinner, startSpinner, null, new Date(start.getTime() + 60 * 60 * 1000));
    startPanel.setNext(endSpinner);

    // Stepping down from the start yields the start itself.
    assertEquals(start, startSpinner.getPreviousValue());
    Date later = (Date) startSpinner.getNextValue();
    startSpinner.setValue(later);
    // Moving the start later pushes the end to one minute after it.
    assertEquals(new Date(later.getTime() + 60 * 1000), endSpinner.getValue());
    assertEquals(endSpinner.getValue(), endSpinner.getPreviousValue());
  }

  @Test
  public void liveTvAndInstantRecordingHandTheChannelOverAndStartWinTVCapGUI() throws Exception {
    // The backslashes match the Windows-style path the program writes to; on a Unix file system
    // they are ordinary characters in the file name.
    File channel = new File(HOME + "\\.WinTVCap_GUI\\channel.txt");
    File live = new File(HOME + "\\.WinTVCap_GUI\\Live.txt");

    runProgram("sender=ARD", "/instantrecording");
    // Position 1 comes from the ARD mapping saved in layOutStandIn.
    assertEquals("1\r\np\r\n", read(channel));
    assertFalse(live.exists());

    runProgram("sender=ARD", "/livetv");
    assertEquals("1\r\np\r\n", read(channel));
    assertTrue(live.exists());

    File log = new File(APP, "javaw.log");
    // Polls up to 50 times every 100 ms, about 5 seconds, until the stub log has a second line.
    for (int i = 0; i < 50 && read(log).split("\n").length < 2; i++)
      Thread.sleep(100);
    assertEquals(APP + " -jar \"" + APP + "\\WinTVCap_GUI.jar\"", read(log).split("\n")[1]);
  }

  @Test
  public void aProgrammeThatHasAlreadyBegunIsNotScheduled() throws Exception {
    runProgram("sender=ARD", "sendung=Begun", "dauer=30", "beginn=201001011200", "/quickscheduling");
    assertFalse(read(new File(APP, "ScheduledTasks.txt")).contains("Begun"));
  }

  @Test
  public void aNewerWinTVCapGUIIsAcceptedAndAnOlderOneRefused() throws Exception {
    try {
      installVersion("4.0");
      runProgram("sender=ARD", "sendung=Newer", "dauer=30", "beginn=203101012015", "/quickscheduling");
      installVersion("3.3.6.1");
      // A different begin time from the first run keeps the stub from refusing this task as an
      // overlap.
      runProgram("sender=ARD", "sendung=Older", "dauer=30", "beginn=203101022015", "/quickscheduling");
    } finally {
      installVersion("3.3.6.2");
    }
    String tasks = read(new File(APP, "ScheduledTasks.txt"));
    assertTrue(tasks.contains("Newer_fromClickFinder"));
    assertFalse(tasks.contains("Older_fromClickFinder"));
  }

  @Test
  public void aSchedulerThatCannotBeCalledIsShownToTheUser() throws Exception {
    File scheduler = new File(APP, "ScheduleRecordTasks.jar");
    File aside = new File(STAND_IN, "ScheduleRecordTasks.jar");
    Files.move(scheduler.toPath(), aside.toPath());
    try {
      // The copied jar exists but lacks the scheduler class, so the call fails.
      Files.copy(new File(APP + "\\packages\\Version.jar").toPath(), scheduler.toPath());
      runProgram("sender=ARD", "sendung=Lost", "dauer=30", "beginn=203101032015", "/quickscheduling");
    } finally {
      // REPLACE_EXISTING overwrites the copied Version.jar with the real stub again.
      Files.move(aside.toPath(), scheduler.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    // headless, the error dialog can't open: its HeadlessException shows that the user is told
    assertTrue(read(new File(STAND_IN, "program.log")).contains("java.awt.HeadlessException"));
  }

  private static void installVersion(String version) throws Exception {
    assertEquals(0, new ProcessBuilder("bash", "-c", "sed \"s/3\\.3\\.6\\.2/$1/\" stubs/version/Version.java"
        + " > \"$0/Version.java\" && javac -d \"$0/classes\" \"$0/Version.java\""
        + " && jar cf \"$0/app\\\\packages\\\\Version.jar\" -C \"$0/classes\" version", STAND_IN.getPath(), version)
        .inheritIO().start().waitFor());
  }

  private static void runProgram(String... args) throws Exception {
    List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
        "-Djava.awt.headless=true", "-Duser.home=" + HOME, "-cp", System.getProperty("java.class.path"),
        IxveBex.class.getName()));
    command.addAll(Arrays.asList(args));
    ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
        .redirectOutput(new File(STAND_IN, "program.log"));
    builder.environment().put("PATH", new File("stubs").getAbsolutePath() + ":" + System.getenv("PATH"));
    // Fails when the child has not ended within 60 seconds; its exit code is not checked.
    assertTrue(builder.start().waitFor(60, TimeUnit.SECONDS));
  }

  private static String read(File file) throws Exception {
    // A missing file reads as an empty string, so polls and contains checks work before it exists.
    return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
  }

  private static JTable table(IxveBexSettingsPanel panel) {
    return (JTable) components(panel, JScrollPane.class).get(0).getViewport().getView();
  }

  /**
   * Only direct children are searched, in the container's order, so nested components are not
   * found.
   */
  private static <T> List<T> components(Container container, Class<T> type) {
    List<T> found = new ArrayList<T>();
    for (Object component : container.getComponents())
      if (type.isInstance(component))
        found.add(type.cast(component));
    return found;
  }
}
