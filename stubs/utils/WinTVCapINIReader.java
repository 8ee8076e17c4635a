/*
 * Stand-in for WinTVCap_GUI's utils.WinTVCapINIReader (packages\Utils.jar), so that Clickfinder2WinTVCap_GUI
 * runs here without WinTVCap_GUI. It reads the channels and qualities from INI files of its own plain format:
 * a [Channels] section of "position=name" lines and a [Qualities] section of one name a line; lines that
 * start with ";" are comments.
 */
package utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class WinTVCapINIReader {

  private static WinTVCapINIReader instance;
  private List<Channel> channels = new ArrayList<Channel>();
  private List<String> qualities = new ArrayList<String>();

  public static WinTVCapINIReader getInstance() {
    if (instance == null)
      instance = new WinTVCapINIReader();
    return instance;
  }

  /**
   * Reads ini and, when it isn't null, directIni. The flag means nothing to this stand-in.
   */
  public void readINI(String ini, String directIni, boolean flag) throws IOException {
    channels.clear();
    qualities.clear();
    read(ini);
    if (directIni != null)
      read(directIni);
  }

  private void read(String file) throws IOException {
    String section = "";
    for (String line : Files.readAllLines(Paths.get(file))) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith(";"))
        continue;
      if (line.startsWith("["))
        section = line;
      else if (section.equals("[Channels]"))
        channels.add(new Channel(Integer.parseInt(line.substring(0, line.indexOf('=')).trim()),
            line.substring(line.indexOf('=') + 1).trim()));
      else if (section.equals("[Qualities]"))
        qualities.add(line);
    }
  }

  public Channel[] getChannels() {
    return channels.toArray(new Channel[channels.size()]);
  }

  public String[] getQualities() {
    return qualities.toArray(new String[qualities.size()]);
  }

  public static class Channel {
    private int position;
    private String name;

    Channel(int position, String name) {
      this.position = position;
      this.name = name;
    }

    public String getName() {
      return name;
    }

    public int getPosition() {
      return position;
    }
  }
}
