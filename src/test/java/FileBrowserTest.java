/*
 * Tests for the file browser: each test starts AudioBook in the emulator on an empty temporary
 * phone folder, where folder "0" is drive "0:" (Data). It then sends commands straight to
 * AudioBook.browser and waits for the resulting screen by its title. The last two tests put files
 * in place before the start, or check them after the app quits.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class FileBrowserTest extends Phone {

  @Test
  public void firstStartShowsTheDisks(){
    List disks = (List)start();
    assertEquals("Open file",disks.getTitle());
    assertArrayEquals(new String[]{"Data","MultiMediaCard","AudioBook"},entries(disks));
  }

  @Test
  public void foldersListSubfoldersThenMp3FilesAndBackGoesUp() throws Exception{
    file("0/Books/Sub").mkdirs();
    file("0/Books/a.mp3").createNewFile();
    file("0/Books/b.txt").createNewFile();
    select((List)start(),"Data");
    select((List)awaitTitle("0:"),"Books");
    List books = (List)awaitTitle("Books");
    // Subfolders come before MP3 files, and b.txt is left out.
    assertArrayEquals(new String[]{"Sub","a.mp3"},entries(books));

    AudioBook.browser.commandAction(FileBrowser.upCommand,books);
    // Up from Books goes back to the drive listing, which now also holds an AudioBook folder that
    // the test did not make.
    assertArrayEquals(new String[]{"AudioBook","Books"},entries(awaitTitle("0:")));
  }

  @Test
  public void backAtTheDiskListQuitsAndSavesNoFile() throws Exception{
    List disks = (List)start();
    AudioBook.browser.commandAction(FileBrowser.upCommand,disks);
    // With no book open, config.bin is ten zero bytes, only a header with no path after it.
    assertArrayEquals(new byte[10],Files.readAllBytes(file("0/AudioBook/config.bin").toPath()));
  }

  @Test
  public void aboutShowsTheAboutText(){
    List disks = (List)start();
    // The command is built here rather than taken from FileBrowser, so this passes only if the
    // browser does not match it by identity.
    AudioBook.browser.commandAction(new Command("About",Command.HELP,1),disks);
    assertEquals(FileBrowser.aboutText,((Alert)awaitTitle("AudioBook")).getString());
  }

  @Test
  public void savedBookThatIsGoneStartsInTheBrowser() throws Exception{
    file("0/AudioBook").mkdirs();
    byte[] path = "0:\\gone.mp3".getBytes("utf-8");
    // A ten-byte header with the UTF-8 path after it, with byte 1 holding the path length:
    // "0:\gone.mp3" is 11 bytes, so conf is 21 bytes long.
    byte[] conf = new byte[10+path.length];
    conf[0] = 1;
    conf[1] = (byte)path.length;
    System.arraycopy(path,0,conf,10,path.length);
    try(FileOutputStream out = new FileOutputStream(file("0/AudioBook/config.bin"))){ out.write(conf); }
    // The saved file does not exist, so the start shows the browser instead of a player.
    assertEquals("Open file",start().getTitle());
  }
}
