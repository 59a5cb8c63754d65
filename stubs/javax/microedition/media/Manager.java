// Stand-in for the phone's media API Manager: it takes the place of MicroEmulator's Manager and
// gives the stand-in for the phone's MP3 player for a file locator, file:///0:/Books/a.mp3.
package javax.microedition.media;

import java.io.IOException;

import org.microemu.MIDletBridge;

public final class Manager {

  public static Player createPlayer(String locator) throws IOException, MediaException{
    // A null locator throws NullPointerException here, where MMAPI throws
    // IllegalArgumentException.
    Player player = new Mp3Player(locator.substring("file:///".length()));
    // the emulator closes it when the MIDlet ends
    MIDletBridge.addMediaPlayer(player);
    return player;
  }
}
