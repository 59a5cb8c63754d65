/*
 * Lets the user browse storage and pick an MP3 file to play. An empty currentDir means the root
 * list of storage names; any other value is a backslash-separated folder whose listing refresh
 * rebuilds as a new List. Choosing a folder descends into it, choosing a file opens a
 * PlayerScreen, and Back cuts the last path part, leaving the app from the root. The parent given
 * to show decides whether the list offers Back to that screen or About.
 */
import com.siemens.mp.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class FileBrowser implements CommandListener{

  /**
   * Stays null if any icon fails to load, since it is set in the same try. Otherwise the
   * separators become backslashes, a trailing one is cut, and everything up to the first backslash
   * is dropped: 0:\Misc\ gives Misc.
   */
  public static String rootPath;
  public static String aboutText = "AudioBook v1.0\n"
           +"(c) Vesper\n\n"
           +"Supported format: MP3 (bitrate 32-384, VBR files not supported)\n\n"
           +"Controls:\n"
           +"LEFT - rewind\n"
           +"RIGHT - forward\n"
           +"UP,DOWN - volume";

  public static Command backCommand = new Command("Back",Command.OK,1);
  /**
   * Has an empty label, but commandAction dispatches by type, so it runs the go-up branch.
   */
  public static Command upCommand = new Command("",Command.BACK,2);
  public static Command aboutCommand = new Command("About",Command.HELP,1);

  Display display;
  /**
   * Screen that OK returns to, or null when the browser opens on its own, in which case About
   * replaces Back.
   */
  Displayable parent;

  List list;
  String currentDir;
  /**
   * Screen that was current before the last refresh, restored by Back instead of reading the
   * folder again.
   */
  Displayable lastScreen;
  String title;

  String[] names = new String[10];
  int[] sizes = new int[10];

  static Image diskIcon = null;
  static Image mmcIcon = null;
  static Image folderIcon = null;
  static Image fileIcon = null;

  static { // try to load images
    try{
      diskIcon = Image.createImage("/images/disk.png");
      mmcIcon = Image.createImage("/images/mmc.png");
      folderIcon = Image.createImage("/images/folder.png");
      fileIcon = Image.createImage("/images/file.png");

      rootPath = File.buildPath("").replace('/','\\');
      if (rootPath!=null) {
        if (rootPath.endsWith("\\"))
          rootPath = rootPath.substring(0,rootPath.length()-1);
        // cut off the root "disk"
        int i = rootPath.indexOf('\\');
        if (i!=-1)
          rootPath = rootPath.substring(i+1);
      }
    }
    catch(Exception e){};
  }

  public FileBrowser(Display display,String title){

    this.display = display;
    this.title = title;

    currentDir = "";
    refresh(false);
    lastScreen = null;
  }

  public void show(Displayable parent){
    this.parent = parent;
    updateCommands();
    display.setCurrent(list);
  }

  public void commandAction(Command c,Displayable d){
    String name;
    int i;

    switch(c.getCommandType()){
      case Command.SCREEN:
        name = list.getString(list.getSelectedIndex());
        // At the root, the chosen name is mapped to a drive prefix, or for rootPath to the full
        // build path without its trailing separator.
        if(currentDir.length()==0){
          // Disk root
          if (name.equals("Data"))
            currentDir = "0:";
          else if (name.equals("Config"))
            currentDir = "3:";
          else if (name.equals("MultiMediaCard"))
            currentDir = "4:";
          else if (name.equals(rootPath)) {
            currentDir = File.buildPath("");
            if (currentDir.endsWith("\\") || currentDir.endsWith("/"))
              currentDir = currentDir.substring(0, currentDir.length()-1);
          }
          refresh(true);
          // Going back from the rootPath folder must rebuild the root list rather than restore the
          // screen recorded by refresh.
          if (name.equals(rootPath))
            lastScreen = null;
        } else {
          String fullName = currentDir + "\\" + name;
          try{
            if(File.isDirectory(fullName)) {
              currentDir = fullName;
              refresh(true);
            } else openFile(fullName);
          }
          catch(Exception e2){}
        }
        break;
      case Command.BACK:
        if(currentDir.length()==0){
          AudioBook.player = null;
          AudioBook.exitApp();// We are at the disk list and user quits.
          return;
        }

        // For example, 0:\Books\A becomes 0:\Books, while 0: has no backslash and returns to the
        // root.
        i = currentDir.lastIndexOf('\\');
        if( i==-1) currentDir = "";
        else
          currentDir = currentDir.substring(0,i);
        if(lastScreen!=null) {
          display.setCurrent(lastScreen);
          // Only one level is kept, since lastScreen is cleared right after.
          list = (List)lastScreen;
        } else refresh(true);
        lastScreen = null;
        break;
      // The OK command is backCommand, which returns to the player screen.
      case Command.OK:
        if(parent!=null){
          display.setCurrent(parent);
        }
        break;
      case Command.HELP:
        Alert alert = new Alert("AudioBook",aboutText,null,null);
        display.setCurrent(alert, display.getCurrent());
        break;
    }
  }

  public void refresh(boolean show){
    String head;
    
    if(currentDir.length()==0){
      list = new List(title,List.IMPLICIT);
      list.append("Data",diskIcon);
      list.append("MultiMediaCard",mmcIcon);

      if (rootPath!=null) list.append(rootPath,folderIcon);
    }
    else{
      int i = currentDir.lastIndexOf('\\');
      head = i==-1? currentDir : currentDir.substring(i+1);

      int k;

      list = new List(head,List.IMPLICIT);

      try{
        // Listing errors are swallowed, leaving an empty list.
        String[] elements = File.list(currentDir+"\\");

        // Seek directories
        String name;
        // First pass: folders are listed first and nulled out, so the second pass sees only files.
        for(k=0; k<elements.length; k++){
          name = elements[k];
          // Names may end with a slash, which is cut before the directory test.
          if(name.endsWith("/")) elements[k]=name=name.substring(0,name.length()-1);
          if(File.isDirectory(currentDir+"\\"+name))
          {
            list.append(name,folderIcon);
            elements[k] = null;
          }
        }
        // Seek files
        for(k=0; k<elements.length; k++)
          if(elements[k]!=null && // directories are null
             elements[k].toLowerCase().endsWith("mp3")) // we only support mp3
          {
            list.append(elements[k],fileIcon);
          }
      }
      catch(Exception e){}
    }
    updateCommands();
    // Recorded before the new list is shown, so Back can restore the previous screen.
    lastScreen = display.getCurrent();
    if(show) display.setCurrent(list);
  }

  /**
   * Runs on each new List, because refresh replaces the list object and its commands and listener
   * with it.
   */
  private void updateCommands(){
    // add commands to list
    list.addCommand(upCommand);
    if(parent!=null){
      list.addCommand(backCommand);
      list.removeCommand(aboutCommand);
    }
    else{
      list.addCommand(aboutCommand);
      list.removeCommand(backCommand);
    }

    // set a listener for list
    list.setCommandListener(this);
  }
 
  private void openFile(String name){
    // The old player is stopped so that its file handle is closed before the new screen opens the
    // chosen file from the start.
    if(AudioBook.player!=null){
      AudioBook.player.stop();
      AudioBook.player = null;
    }
    new PlayerScreen(display, name,0);
  }

}
