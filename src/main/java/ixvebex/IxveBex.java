/*
 * Reads a broadcast's channel, title, start and length from command-line arguments, then has an
 * external capture application schedule a recording or start live TV or recording at once. It
 * first loads the installed application's version class by reflection and exits unless it is new
 * enough. For scheduling it builds an argument list and passes it to a scheduleTask method loaded
 * by reflection from a separate jar. For live TV or instant recording it writes a channel file and
 * launches the application's jar. With no arguments it only opens the settings dialog, and every
 * path ends in System.exit.
 */
package ixvebex;

import ixvebex.settings.IxveBexSettings;
import ixvebex.settings.IxveBexSettingsPanel;
import ixvebex.settings.WinTVCapGUIChannel;
import ixvebex.util.Localizer;
import ixvebex.util.StreamReader;
import ixvebex.util.WtvcgScheduler2TimePanel;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Kommunikationsklasse zwischen Clickfinder und WtvcgScheduler, diese Klasse wird aufgerufen wenn die Aufnahme vom Clickfinder
 * aus gestartet wird
 *
 */
public class IxveBex
{
  /**
   * Title of the settings dialog opened by showSettings.
   */
  private static final String TITLE = "Clickfinder2WinTVCap_GUI 0.9beta";


  /**
   * Initialisiert und startet die Anwendung
   */
  public static void main( String[] args )
  {
    try
    {
      // A failure here is only printed; the dialogs then use the default look and feel.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch ( Exception e )
    {
      e.printStackTrace();    // handle exception
    }

    String program = null;
    boolean isNeededWinTVCap_GUIVersion = false;
    try
    {
      // installierte WinTVCap_GUI-Version prüfen
      File version = new File(IxveBexSettings.getInstance().getProperty("path", "null") + "\\packages\\Version.jar");
      // If no "path" setting exists, the default "null" builds a path that is no file, the flag
      // stays false and the program exits below.
      if ( version.isFile() )
      {
        URL[] urls = { version.toURI().toURL() };
        // A separate loader with the system loader as parent lets the jar's version class be read
        // without being on the class path.
        ClassLoader classLoader = URLClassLoader.newInstance(urls, ClassLoader.getSystemClassLoader());
        Class<?> versionClass = classLoader.loadClass("version.Version");
        Field field = versionClass.getField("SHORT_VERSION");
        // The dot is escaped in a character class because split takes a regular expression.
        String[] versionStringParts = field.get(versionClass).toString().split("[.]");
        if ( Integer.parseInt(versionStringParts[0]) != 3 )
          isNeededWinTVCap_GUIVersion = Integer.parseInt(versionStringParts[0]) > 3;
        else if ( Integer.parseInt(versionStringParts[1]) != 3 )
          isNeededWinTVCap_GUIVersion = Integer.parseInt(versionStringParts[1]) > 3;
        else if ( versionStringParts.length > 2 && Integer.parseInt(versionStringParts[2]) != 6 )
          isNeededWinTVCap_GUIVersion = Integer.parseInt(versionStringParts[2]) > 6;
        else if ( versionStringParts.length > 3 && Integer.parseInt(versionStringParts[3]) < 2 )
          isNeededWinTVCap_GUIVersion = false;
        else
          isNeededWinTVCap_GUIVersion = true;
      }

    }
    catch ( Exception e )
    {
      /* ignore */
    }
    if ( !isNeededWinTVCap_GUIVersion )
    {
      JOptionPane.showMessageDialog(null, Localizer.getLocalizer().msg("installNewVersion") );
      System.exit(0);
    }
    try
    {
      boolean quickscheduling = false; // Schedule ohne Dialog eintragen
      boolean timescheduling = false; // Startzeit und Anzahl der Sekunden
      // anpassen
      boolean liveTV = false; // Livetv Startet sofort
      boolean instantRecording = false; // Aufnahme startet sofort
      Date date = null;
      int duration = 0;
      // With arguments the program schedules or starts at once; without, it only edits settings.
      if ( args.length > 0 )
      {
        ArrayList<String> cmdList = new ArrayList<String>();
        String channel = "";

        // Fixed leading arguments for the scheduler; every later option is appended after these.
        cmdList.add("/create");
        cmdList.add("/application");
        cmdList.add("AUTO_TUNER");
        for ( String arg : args )
        {
          // Keys are matched without regard to case, and the value is everything after the first
          // '='. A repeated key overwrites channel or duration, but a repeated sendung= appends
          // its task and file name arguments again.
          if ( arg.toLowerCase().startsWith("sender=") )
          {
            channel = arg.substring(arg.indexOf("=") + 1);
          }
          else if ( arg.toLowerCase().startsWith("sendung=") )
          {
            program = arg.substring(arg.indexOf("=") + 1);

            cmdList.add("-Taskname");
            // Punctuation becomes underscores, so "Tatort: Mord!" gives the task name "Tatort_
            // Mord__fromClickFinder"; spaces are kept.
            cmdList.add(program.replaceAll("\\p{Punct}", "_").replaceAll("_+?", "_") + "_fromClickFinder");

            cmdList.add("-Filename");
            cmdList.add(program.replaceAll("\\p{Punct}", "_").replaceAll("_+?", "_") + "_###");
          }
          else if ( arg.toLowerCase().startsWith("dauer=") )
          {
            // The value is minutes and is stored as seconds, so dauer=90 gives 5400; a non-number
            // throws into the outer handler.
            duration = Integer.parseInt(arg.substring(arg.indexOf("=") + 1)) * 60;
          }
          else if ( arg.toLowerCase().startsWith("beginn=") )
          {
            String value = arg.substring(arg.indexOf("=") + 1);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm");
            // Expects twelve digits for year, month, day, hour and minute; a parse error reaches
            // the outer handler.
            date = dateFormat.parse(value);
          }
          else if ( arg.equalsIgnoreCase("/quickscheduling") )
          {
            quickscheduling = true;
          }
          else if ( arg.equalsIgnoreCase("/timescheduling") )
          {
            timescheduling = true;
          }
          else if ( arg.equalsIgnoreCase("/livetv") )
          {
            liveTV = true;
          }
          else if ( arg.equalsIgnoreCase("/instantrecording") )
          {
            instantRecording = true;
          }

        }

        // A start time less than one minute ahead counts as already running and is refused, except
        // for live TV or instant recording, which ignore the start time.
        if ( date != null && date.getTime() <= System.currentTimeMillis() + 60 * 1000 && !liveTV && !instantRecording )
        {
          JOptionPane.showMessageDialog(null, Localizer.getLocalizer().msg("oldProgram"), "Clickfinder2WinTVCap_GUI", JOptionPane.ERROR_MESSAGE);
          System.exit(0);
        }

        WinTVCapGUIChannel ch = IxveBexSettings.getInstance().getChannel(channel);
        boolean settingsSaved = true;
        // An unknown channel opens settings preselected with that name; a channel with a blank
        // name opens them without preselection. Either way it is looked up again, and cancelling
        // leaves settingsSaved false so nothing is scheduled.
        if ( ch == null )
        {
          // Senderdaten falsch oder nicht vorhanden
          settingsSaved = showSettings(new IxveBexSettingsPanel(channel));
          ch = IxveBexSettings.getInstance().getChannel(channel);
        }
        else if ( ch.getChannelName().trim().length() < 1 )
        {
          settingsSaved = showSettings(new IxveBexSettingsPanel(null));
          ch = IxveBexSettings.getInstance().getChannel(channel);
        }

        // Any missing piece (duration, saved settings, a positioned channel, a start date, at
        // least one quality) skips scheduling without a message.
        if ( duration > 0 && settingsSaved && ch != null && ch.getPosition() != -1 && date != null
            && IxveBexSettings.getInstance().getQualities() != null && IxveBexSettings.getInstance().getQualities().length > 0
            && !liveTV && !instantRecording )
        {
          // The first configured quality is used unless the time dialog picks another.
          String quality = IxveBexSettings.getInstance().getQualities()[0];
          int pre = IxveBexSettings.getInstance().getPreStartTime();
          int past = IxveBexSettings.getInstance().getPastTime();

          // Lead time moves the start earlier and both margins lengthen the duration: 90 minutes
          // with 5 before and 10 after gives 5400 + 300 + 600 = 6300 seconds.
          date = new Date(date.getTime() - (pre * 60 * 1000));

          duration = duration + pre * 60 + past * 60;
          if ( timescheduling )
          {
            JSpinner startSpinner = new JSpinner();
            JSpinner endSpinner = new JSpinner();
            WtvcgScheduler2TimePanel start = new WtvcgScheduler2TimePanel(startSpinner, null, null, date);
            WtvcgScheduler2TimePanel end = new WtvcgScheduler2TimePanel(endSpinner, startSpinner, null, new Date(date.getTime() + (duration * 1000)));

            // Links the start spinner to the end panel's spinner; the end panel was already given
            // the start spinner.
            start.setNext(endSpinner);

            CellConstraints cc = new CellConstraints();
            FormLayout layout = new FormLayout("default:grow", // columns
                "default,5dlu,default"); // rows
            PanelBuilder pb = new PanelBuilder(layout);

            start.setBorder(BorderFactory.createTitledBorder(Localizer.getLocalizer().msg("startTime")));
            end.setBorder(BorderFactory.createTitledBorder(Localizer.getLocalizer().msg("endTime")));
            int y = 1;
            JComboBox qualities = new JComboBox(IxveBexSettings.getInstance().getQualities());
            // With more than one quality, four rows go in before the original three, so the
            // separator lands in row 1, the combo box in row 3, start in row 5 and end in row 7;
            // otherwise start and end use rows 1 and 3.
            if ( IxveBexSettings.getInstance().getQualities().length > 1 )
            {
              layout.insertRow(1, new RowSpec("10dlu"));
              layout.insertRow(1, new RowSpec("default"));
              layout.insertRow(1, new RowSpec("5dlu"));
              layout.insertRow(1, new RowSpec("default"));
              pb.addSeparator(Localizer.getLocalizer().msg("quality"), cc.xy(1, y++));
              y++;
              pb.add(qualities, cc.xy(1, y));
              y+=2;
            }
            pb.add(start, cc.xy(1, y++));
            y++;
            pb.add(end, cc.xy(1, y));

            int result = JOptionPane.showConfirmDialog(null, pb.getPanel(),
                Localizer.getLocalizer().msg("timeQuality"), JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE);
            // On OK the chosen quality and times replace the computed ones and the duration
            // becomes the spinner difference in seconds; cancel exits without scheduling.
            if ( result == JOptionPane.OK_OPTION )
            {
              quality = (String) qualities.getSelectedItem();
              date = (Date) startSpinner.getValue();
              duration = (int) ((((Date) endSpinner.getValue()).getTime() - date.getTime()) / 1000);

            }
            else
              System.exit(0);

          }
          // Start time and date are formatted separately as HH:mm and MM/dd/yyyy.
          cmdList.add("-seconds");
          cmdList.add(String.valueOf(duration));
          SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
          cmdList.add("-Starttime");
          cmdList.add(dateFormat.format(date));

          dateFormat = new SimpleDateFormat("MM/dd/yyyy");
          cmdList.add("-Startdate");
          cmdList.add(dateFormat.format(date));

          cmdList.add("-quality");
          cmdList.add(quality);
          cmdList.add("-autochannel");
          cmdList.add(String.valueOf(ch.getPosition()));

          if ( IxveBexSettings.getInstance().getAdditionalCli() != null
              && IxveBexSettings.getInstance().getAdditionalCli().trim().length() > 0 )
          {
            // Extra arguments from the settings are split on single spaces and appended after the
            // standard ones.
            String[] cliArr = IxveBexSettings.getInstance().getAdditionalCli().split(" ");

            for ( String cliString : cliArr )
            {

              cmdList.add(cliString);
            }
          }

          if ( quickscheduling )
          {
            // Quick scheduling adds a no-GUI, one-time, priority 5 task so no scheduler dialog
            // appears.
            cmdList.add("/nogui");
            cmdList.add("-type");
            cmdList.add("Once");
            cmdList.add("-priority");
            cmdList.add("5");

          }
          schedule(cmdList, program);

        }
        // Live TV and instant recording skip the scheduling branch and need only a found channel.
        if ( (liveTV || instantRecording) && ch != null )
        {
          startRecordingOrLiveTV(String.valueOf(ch.getPosition()), liveTV);
        }
      }
      else
      {
        // dann kommt IxveBexSettings
        showSettings(new IxveBexSettingsPanel(null));
      }

    }
    catch ( Throwable ee )
    {

      // The dialog lists the stack frames one per line under "FEHLER:".
      StackTraceElement[] stackTraces = ee.getStackTrace();
      JTextArea area = new JTextArea("FEHLER:");
      for ( StackTraceElement e : stackTraces )
      {

        area.setText(area.getText() + "\n" + e.toString());
      }

      JOptionPane.showMessageDialog(null, area);

    }
    // Explicit exit is needed because the Swing dialogs leave AWT threads that would keep the JVM
    // running.
    System.exit(0);
  }


  private static boolean showSettings( IxveBexSettingsPanel panel )
  {
    // Settings are saved only on OK, and the return value tells the caller whether that happened.
    if ( JOptionPane.showConfirmDialog(new JFrame(), panel, TITLE, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION )
    {
      panel.saveSettings();
      return true;
    }
    return false;
  }


  private static void schedule( ArrayList<String> cmdList, String program )
  {
    try
    {

      int processExitValue = 1;
      String outputText = "";

      // If the jar is missing, processExitValue stays 1 and the error dialog below shows with
      // empty text.
      File scheduler = new File(IxveBexSettings.getInstance().getWtvcgPath(), "ScheduleRecordTasks.jar");
      if ( scheduler.isFile() )
      {

        URL[] url = { scheduler.toURI().toURL() };
        URLClassLoader classLoader = URLClassLoader.newInstance(url);
        Class<?> scheduling = classLoader.loadClass("schedule.ScheduleRecordTasks");

        Method scheduleTaskMethod = scheduling.getMethod("scheduleTask", new Class[] { String[].class });

        // scheduleTask receives the argument list as one String array and returns an array holding
        // the exit code as an Integer and the output text.
        Object[] returnValues = (Object[]) scheduleTaskMethod.invoke(scheduling,
            new Object[] { cmdList.toArray(new String[cmdList.size()]) });

        processExitValue = ((Integer) returnValues[0]).intValue();

        outputText = (String) returnValues[1];
      }

      // Code 5 means a conflicting task and only warns; 0 and 3 count as success, and any other
      // code shows the scheduler's output as an error.
      if ( processExitValue == 5 )
      {

        JOptionPane.showMessageDialog(null, Localizer.getLocalizer().msg("taskConflict", program), Localizer.getLocalizer().msg("title.warning"), JOptionPane.WARNING_MESSAGE);
      }
      else if ( processExitValue != 0 && processExitValue != 3 ) // Beides sollte OK
                                                                 // sein
      {
        JOptionPane.showMessageDialog(null, outputText, Localizer.getLocalizer().msg("taskCouldNotCreated"), JOptionPane.ERROR_MESSAGE);

      }

    }
    catch ( Exception e )
    {
      e.printStackTrace();
      JOptionPane.showMessageDialog(null, e.toString(), Localizer.getLocalizer().msg("taskCouldNotCreated"), JOptionPane.ERROR_MESSAGE);
    }
  }


  /**
   * The thread is joined at once, so the caller waits until the files are written and the process
   * is started.
   */
  private static void startRecordingOrLiveTV( final String channel, final boolean liveTv ) throws InterruptedException
  {
    Thread t = new Thread("WtvcgScheduler2Thread")
    {

      @Override
      public void run()
      {

        if ( liveTv == true )
        {
          try
          {
            // The Live.txt marker is the only step that differs between live TV and instant
            // recording.
            File liveTV = new File(System.getProperty("user.home") + "\\.WinTVCap_GUI\\Live.txt");
            liveTV.createNewFile();
          }
          catch ( Exception ex )
          {

          }
        }

        try
        {

          RandomAccessFile write = new RandomAccessFile(System.getProperty("user.home") + "\\.WinTVCap_GUI\\channel.txt", "rw");

          // Truncating first removes leftover bytes when the new content is shorter than the old.
          write.setLength(0);

          // Writes the channel position and a "p" line, each ending in CRLF.
          write.writeBytes(channel + "\r\n");

          write.writeBytes("p\r\n");
          write.close();

        }
        catch ( Exception ex )
        {

        }

        File instance = new File(System.getProperty("user.home") + "\\.WinTVCap_GUI\\instance");
        // wenn die Datei nicht existiert oder gelöscht werden konnte

        if ( instance.exists() == false || instance.delete() == true )
        {
          String cli = "javaw.exe -jar \"" + IxveBexSettings.getInstance().getProperty("path", null) + "\\WinTVCap_GUI.jar\"";
          String[] cliArr = cli.split(" ");

          try
          {

            // The process runs in the application directory, and readers are started on its error
            // and output streams.
            Process process = Runtime.getRuntime().exec(cliArr, null, new File(IxveBexSettings.getInstance().getProperty("path", null)));
            StreamReader error = new StreamReader(process.getErrorStream());
            StreamReader output = new StreamReader(process.getInputStream());

            error.start();
            output.start();

          }
          catch ( Exception ex )
          {

          }

        }

      }

    };
    t.start();
    t.join();
  }

}
