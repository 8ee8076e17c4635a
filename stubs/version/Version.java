/*
 * Stand-in for WinTVCap_GUI's version.Version (packages\Version.jar), so that Clickfinder2WinTVCap_GUI
 * runs here without WinTVCap_GUI: it gives the version that the program checks.
 */
package version;

public class Version {
  public static final String SHORT_VERSION = "3.3.6.2";
}
