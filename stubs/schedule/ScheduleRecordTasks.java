/*
 * Stand-in for WinTVCap_GUI's schedule.ScheduleRecordTasks (ScheduleRecordTasks.jar), so that
 * Clickfinder2WinTVCap_GUI runs here without WinTVCap_GUI. scheduleTask records each task with all its
 * arguments as a line "start end arguments" (start and end in milliseconds) in ScheduledTasks.txt beside
 * its jar, and answers {exit code, output}: 5 when the task overlaps one already recorded (then nothing is
 * recorded), 1 when -Taskname, -Starttime, -Startdate or -seconds is missing or unreadable, else 0.
 */
package schedule;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Collections;

public class ScheduleRecordTasks {

  public static Object[] scheduleTask(String[] args) {
    try {
      String name = option(args, "-Taskname");
      SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm");
      format.setLenient(false);
      long start = format.parse(option(args, "-Startdate") + " " + option(args, "-Starttime")).getTime();
      long end = start + Integer.parseInt(option(args, "-seconds")) * 1000L;
      File jar = new File(ScheduleRecordTasks.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      File tasks = new File(jar.getParentFile(), "ScheduledTasks.txt");
      if (tasks.isFile())
        for (String task : Files.readAllLines(tasks.toPath())) {
          String[] times = task.split(" ");
          if (start < Long.parseLong(times[1]) && Long.parseLong(times[0]) < end)
            return new Object[] { 5, name + " overlaps with a scheduled task: " + task };
        }
      Files.write(tasks.toPath(), Collections.singleton(start + " " + end + " " + String.join(" ", args)),
          StandardOpenOption.CREATE, StandardOpenOption.APPEND);
      return new Object[] { 0, name + " scheduled" };
    } catch (Exception e) {
      return new Object[] { 1, "The task could not be scheduled: " + e };
    }
  }

  private static String option(String[] args, String name) {
    for (int i = 0; i < args.length - 1; i++)
      if (args[i].equalsIgnoreCase(name))
        return args[i + 1];
    throw new IllegalArgumentException(name + " is missing");
  }
}
