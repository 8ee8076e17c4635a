/*
 * Holds the plugin's channel mapping, target channels, recording qualities, extra command-line
 * text and the two time values as one lazily created shared instance. The private constructor
 * reads a binary settings file and a properties file from a data directory. save writes the binary
 * file in the same field order the constructor reads it. loadWinTVCapGUIChannels refreshes the
 * target channels and qualities by loading a reader class from a jar at runtime and calling it
 * only through reflection. The settings panel reads and changes these fields through the protected
 * accessors and then calls save.
 */
package ixvebex.settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class IxveBexSettings {

  private static IxveBexSettings mInstance;

  /**
   * Maps each source channel name to the chosen target channel; on disk each entry is its UTF key
   * followed by the channel record.
   */
  private Hashtable<String, WinTVCapGUIChannel> mChannelTable;
  /**
   * Both the fallback path and the reflection loader put a placeholder with position -1 and an
   * empty name at index 0, which the panel uses as "no channel".
   */
  private WinTVCapGUIChannel[] mAvailableChannels;
  private String[] mQualities;
  private String mAddCli;
  private int mPreTime;
  private int mPastTime;

  /**
   * The result of new is discarded: this works only because the constructor stores itself in
   * mInstance as its first step.
   */
  public static IxveBexSettings getInstance() {
    if (mInstance == null)
      new IxveBexSettings();
    return mInstance;
  }

  public WinTVCapGUIChannel getChannel(String clickfinderChannel) {
    return mChannelTable.get(clickfinderChannel);
  }

  private IxveBexSettings() {
    IxveBexSettings.mInstance = this;
    mChannelTable = new Hashtable<String, WinTVCapGUIChannel>();
    RandomAccessFile read;
    // The appdata subfolder is preferred; the dot-prefixed folder in the user's home replaces it
    // only when that folder exists, otherwise the first path is kept even if it is missing.
    mDataDir = new File(System.getenv("appdata"), "WinTVCap_GUI");
    if (!mDataDir.isDirectory()) {
      File tempDataDir = new File(System.getProperty("user.home"),
          ".WinTVCap_GUI");
      if (tempDataDir.isDirectory())
        mDataDir = tempDataDir;
    }

    try {
      // Layout read here: int version, int count of (UTF key, channel) pairs, int count of
      // channels, int count of UTF qualities, and from version 2 on a UTF command-line string and
      // two ints.
      read = new RandomAccessFile(mDataDir + "\\clickfinder.set", "r");
      int version = read.readInt();
      int n = read.readInt();
      for (int i = 0; i < n; i++) {
        String key = read.readUTF();
        WinTVCapGUIChannel ch = new WinTVCapGUIChannel(read, version);
        mChannelTable.put(key, ch);
      }
      n = read.readInt();
      mAvailableChannels = new WinTVCapGUIChannel[n];
      for (int i = 0; i < n; i++)
        mAvailableChannels[i] = new WinTVCapGUIChannel(read, version);
      n = read.readInt();
      mQualities = new String[n];
      for (int i = 0; i < n; i++)
        mQualities[i] = read.readUTF();
      // Files below version 2 end after the qualities, so defaults are used instead of reading
      // further.
      if (version < 2) {
        mAddCli = CLI_PARAMETER_DEFAULT;
        mPreTime = 0;
        mPastTime = 0;
      } else {
        mAddCli = read.readUTF();
        mPreTime = read.readInt();
        mPastTime = read.readInt();
      }

    } catch (Exception e) {
      // Any failure, such as a missing or truncated file, resets channels, qualities, command line
      // and times to defaults, while mChannelTable keeps whatever pairs were already read.
      mAvailableChannels = new WinTVCapGUIChannel[1];
      mAvailableChannels[0] = new WinTVCapGUIChannel(-1, "");
      mQualities = new String[1];
      mQualities[0] = "DVD";
      mAddCli = CLI_PARAMETER_DEFAULT;
      mPreTime = 0;
      mPastTime = 0;
    }

    // If loading fails the Properties stay empty, so getWtvcgPath then returns null.
    mWinTVCapGUISettings = new Properties();
    try {
      InputStream in = new FileInputStream(mDataDir + "\\WinTVCap_GUI.set");
      mWinTVCapGUISettings.load(in);
      in.close();
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Writes fields in exactly the constructor's read order and always writes VERSION, so the
   * trailing version-2 fields are included; I/O errors are only printed.
   */
  protected void save() {
    try {
      RandomAccessFile out = new RandomAccessFile(mDataDir
          + "\\clickfinder.set", "rw");
      out.writeInt(VERSION);
      out.writeInt(mChannelTable.size());
      Enumeration<String> keys = mChannelTable.keys();
      while (keys.hasMoreElements()) {
        String key = keys.nextElement();
        out.writeUTF(key);
        mChannelTable.get(key).saveData(out);
      }
      out.writeInt(mAvailableChannels.length);
      for (WinTVCapGUIChannel ch : mAvailableChannels)
        ch.saveData(out);
      out.writeInt(mQualities.length);
      for (String quality : mQualities)
        out.writeUTF(quality);
      out.writeUTF(mAddCli);
      out.writeInt(mPreTime);
      out.writeInt(mPastTime);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  protected Hashtable<String, WinTVCapGUIChannel> getChannelTable() {
    return mChannelTable;
  }

  protected WinTVCapGUIChannel[] getAvailableChannels() {
    return mAvailableChannels;
  }

  protected WinTVCapGUIChannel[] loadWinTVCapGUIChannels() {

    // The field takes the loader's result as it is, including null when loading failed.
    mAvailableChannels = loadWinTVCapGUIChannelsPerReflection();

    return mAvailableChannels;
  }

  @SuppressWarnings("unchecked")
  private WinTVCapGUIChannel[] loadWinTVCapGUIChannelsPerReflection() {
    WinTVCapGUIChannel newChannelArr[] = null;
    try {
      // The jar is looked up under the directory named by the "path" property, and the new class
      // loader delegates to the system class loader first.
      File iniReaderFile = new File(getWtvcgPath() + "\\packages\\Utils.jar");
      URL[] urls = { iniReaderFile.toURI().toURL() };
      URLClassLoader classLoader = URLClassLoader.newInstance(urls,
          ClassLoader.getSystemClassLoader());
      Class iniReaderClass = classLoader.loadClass("utils.WinTVCapINIReader");
      Method m = iniReaderClass.getMethod("getInstance");
      // getInstance is static, so invoke ignores the object passed as target.
      Object iniReader = m.invoke(iniReaderClass);
      m = iniReaderClass.getMethod("readINI", new Class[] { String.class,
          String.class, boolean.class });

      File WinTVCap = new File(mWinTVCapGUISettings
          .getProperty("wintvcappath", ""));
      File GBRecord = new File(mWinTVCapGUISettings
          .getProperty("gbrecordpath", ""));

      // The INI file sits beside the executable with the same base name, e.g. "C:\\tv\\cap.exe"
      // gives "C:\\tv\\cap.ini"; a name without ".exe" makes substring throw, which the catch
      // turns into a null result.
      File WinTVCapINI = new File(WinTVCap.getParentFile(), WinTVCap.getName()
          .substring(0, WinTVCap.getName().lastIndexOf(".exe"))
          + ".ini");
      File DirectINI = new File(GBRecord.getParentFile(), "direct.ini");
      // The direct.ini path is passed only when the configured record program path is an existing
      // file; otherwise null is passed.
      m.invoke(iniReader, WinTVCapINI.getAbsolutePath(),
          (GBRecord.isFile() ? DirectINI.getAbsolutePath() : null), false);

      m = iniReaderClass.getMethod("getChannels");
      Object[] channels = (Object[]) m.invoke(iniReader);
      // One extra slot keeps index 0 for the placeholder, so reader channel i lands at index i +
      // 1.
      newChannelArr = new WinTVCapGUIChannel[channels.length + 1];
      newChannelArr[0] = new WinTVCapGUIChannel(-1, "");
      for (int i = 0; i < channels.length; i++) {
        Method getName = channels[i].getClass().getMethod("getName");
        Method getPosition = channels[i].getClass().getMethod("getPosition");
        String name = (String) getName.invoke(channels[i]);
        int pos = ((Integer) getPosition.invoke(channels[i])).intValue();
        newChannelArr[i + 1] = new WinTVCapGUIChannel(pos, name);
      }

      // Qualities are replaced only after all channels were read; if getQualities fails,
      // mQualities keeps its old value and the method returns null.
      mQualities = loadQualitiesPerReflection(iniReaderClass, iniReader);

    } catch (Exception e) {
      return null;
    }
    return newChannelArr;
  }

  private static String[] loadQualitiesPerReflection(Class iniReaderClass,
      Object iniReader) throws SecurityException, NoSuchMethodException,
      IllegalArgumentException, IllegalAccessException, InvocationTargetException {
    Method m = iniReaderClass.getMethod("getQualities");
    return (String[]) m.invoke(iniReader);
  }

  private Properties mWinTVCapGUISettings;
  private static File mDataDir;
  private static final String CLI_PARAMETER_DEFAULT = "/hibernate";
  /**
   * save always writes this number; files read with a smaller version lack the command-line and
   * time fields.
   */
  private static final int VERSION = 2;

  public String getWtvcgPath() {
    return mWinTVCapGUISettings.getProperty("path");
  }

  /**
   * Returns the default when the settings object is absent or has no entry for the key.
   */
  public String getProperty(String key, String defaultValue) {
    if (mWinTVCapGUISettings != null)
      return mWinTVCapGUISettings.getProperty(key, defaultValue);
    return defaultValue;
  }

  public String[] getQualities() {
    return mQualities;
  }

  public String getAdditionalCli() {
    return mAddCli;
  }

  public int getPreStartTime() {
    return mPreTime;
  }

  public int getPastTime() {
    return mPastTime;
  }

  protected void setQualities(String[] qualities) {
    mQualities = qualities;
  }

  protected void setAdditionalCli(String addCli) {
    mAddCli = addCli;
  }

  protected void setPreStartTime(int preTime) {
    mPreTime = preTime;
  }

  protected void setPastRunTime(int pastTime) {
    mPastTime = pastTime;
  }
}
