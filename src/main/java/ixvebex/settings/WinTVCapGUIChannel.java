/*
 * Target channel value pairing a position with a name, stored as an int followed by a UTF string;
 * equality compares both fields.
 */
package ixvebex.settings;

import java.io.IOException;
import java.io.RandomAccessFile;

public class WinTVCapGUIChannel {
  private int mPosition;
  private String mChannelName;

  public WinTVCapGUIChannel(int position, String channelName) {
    mPosition = position;
    mChannelName = channelName;
  }

  public int getPosition() {
    return mPosition;
  }

  public String getChannelName() {
    return mChannelName;
  }

  /**
   * The version argument is unused: every version reads the same int and UTF layout that saveData
   * writes.
   */
  protected WinTVCapGUIChannel(RandomAccessFile in, int version)
      throws IOException {
    mPosition = in.readInt();
    mChannelName = in.readUTF();
  }

  protected void saveData(RandomAccessFile out) throws IOException {
    out.writeInt(mPosition);
    out.writeUTF(mChannelName);
  }

  @Override
  public String toString() {
    return getChannelName();
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof WinTVCapGUIChannel) {
      if (((WinTVCapGUIChannel) o).mChannelName.equals(mChannelName)
          && ((WinTVCapGUIChannel) o).mPosition == mPosition)
        return true;
      return false;
    }
    return false;
  }
}
