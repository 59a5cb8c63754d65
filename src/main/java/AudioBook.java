import com.siemens.mp.io.File;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AudioBook extends MIDlet {

  static AudioBook     instance;
  static FileBrowser   browser;
  static PlayerScreen  player;
  static int           volume;

  public void startApp(){

    if(instance == this) return; // resumed after pauseApp: its screens go on
    instance = this;

    browser = new FileBrowser(Display.getDisplay(this),"Open file");

    player = null;
    try{
      // load the saved file and position
      File file = new File();
      int handle = file.open("config.bin");
      byte[] conf = new byte[512];
      file.read(handle, conf, 0, conf.length);
      file.close(handle);

      // This is the inverse of saveConfig: four 7-bit groups, low group first. Example: 200000 ms
      // is stored as 64, 26, 12, 0.
      int position = conf[2] | (conf[3]<<7) 
                             | (conf[4]<<14) 
                             | (conf[5]<<21);

      volume = conf[6];
      // Zero counts as unset, so a saved volume of 0, or a config written with no player, comes
      // back as 50.
      if (volume == 0) volume = 50;

      // A nonzero first byte means that a file name is stored
      if (conf[0] != 0) {
        // The name length is read unsigned from byte 1, and the UTF-8 name follows the 10-byte
        // header.
        String path = new String(conf,10,conf[1]&255,"utf-8");
        // Test for file existence
        if (File.exists(path) >= 0) {
          new PlayerScreen(Display.getDisplay(this),path,position);
          return;
        }
      }
    }
    catch(Exception e){};

    // Show file browser screen
    browser.show(null);
  }

  public void pauseApp(){

  }

  public void destroyApp(boolean unconditional){
    saveConfig();
  }

  // Save config
  public static void saveConfig(){
    // Compose stored data
    byte[] data = new byte[10]; // first bytes of data
    byte[] path = null; // will contain the file name in UTF-8
    // With no player all 10 bytes stay zero, so the next start shows the browser.
    if(player != null){ // the file and position are stored only while a player screen is open
      try{
        path = player.path.getBytes("utf-8");
        data[0] = 1; // marks a stored file name
        data[1] = (byte)path.length;
        data[2] = (byte)(player.position & 127);
        data[3] = (byte)((player.position >> 7) & 127);
        data[4] = (byte)((player.position >> 14) & 127);
        data[5] = (byte)((player.position >> 21) & 127);
        data[6] = (byte)volume;
      }
      catch(Exception e){}
    }
    // Save the data to config.bin file
    try{
      File file = new File();
      int handle = file.open("config.bin");    
      file.write(handle, data, 0, data.length);
      if(path!=null)
        file.write(handle, path, 0, path.length);
      file.close(handle);
    }
    catch(Exception e){}
  }

  public static void exitApp(){
    saveConfig();
    instance.notifyDestroyed();
  }

}
