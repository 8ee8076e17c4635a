/*
 * Looks up translated strings in the "translation" resource bundle of this class's package. It
 * prefers the default locale's bundle and falls back to the English bundle one key at a time.
 * getLocalizer builds a single instance on first use and shares it. Each msg overload does the
 * same two-step lookup, then swaps in literal "{0}" and "{1}" markers rather than using
 * MessageFormat.
 */
package ixvebex.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Handler for Localisation
 * 
 */
public class Localizer {

  private ResourceBundle mLocalizer;
  private ResourceBundle mDefaultLocalizer;
  private static Localizer mLocalizerCache;
  
  private Localizer() {
    
    // create the language bundle
    Locale locale = Locale.getDefault();
    String name = getClass().getPackage().getName() + ".translation";
      
    try {      
      // A missing default-locale bundle is swallowed here. The English bundle below must exist,
      // because its MissingResourceException is not caught.
      mLocalizer = ResourceBundle.getBundle(name, locale);      
    } catch (MissingResourceException e) {}
    
    // create the fallback bundle
    mDefaultLocalizer = ResourceBundle.getBundle(name, Locale.ENGLISH); 
    
  }

  /**
   * @return Localizer-instance
   */
  public static Localizer getLocalizer() {
    if (mLocalizerCache == null) {
      mLocalizerCache = new Localizer();
    }
    return mLocalizerCache;    
  }

  /**
   * translate
   * 
   * @param key
   * @return translated string
   */
  public String msg(String key) {
    
    // Returned unchanged when neither bundle has the key, so a missing key yields "nostring"
    // instead of an exception.
    String msg = "nostring";
    
    try {
      msg = mLocalizer.getString(key);
    } catch (MissingResourceException e) {
      try {
        msg = mDefaultLocalizer.getString(key);
      } catch (MissingResourceException e2) {}
    }
    
    return msg;
  }

  /**
   * @param key
   * @param replace
   * @return translated string
   */
  public String msg(String key, String replace) {

    String msg = "nostring";
    
    try {
      msg = mLocalizer.getString(key);
    } catch (MissingResourceException e) {
      try {
        msg = mDefaultLocalizer.getString(key);
      } catch (MissingResourceException e2) {}
    }

    // Every "{0}" is replaced, e.g. "Saved {0}" with "a.txt" gives "Saved a.txt".
    return msg.replace("{0}", replace);
    
  }

  /**
   * @param key
   * @param replace1
   * @param replace2
   * @return translated string
   */
  public String msg(String key, String replace1, String replace2) {

    String msg = "nostring";
    
    try {
      msg = mLocalizer.getString(key);
    } catch (MissingResourceException e) {
      try {
        msg = mDefaultLocalizer.getString(key);
      } catch (MissingResourceException e2) {}
    }
    
    return msg.replace("{0}", replace1).replace("{1}", replace2);
  
  }
  
}
