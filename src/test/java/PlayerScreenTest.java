/*
 * Tests for the player screen: each test copies a 6 s MP3 to 0:\Books, opens it through the
 * browser, and then drives PlayerScreen with raw key codes. The checks read the screen's fields
 * (state, position, heldTicks, mediaPlayer, volumeControl) and AudioBook's statics. Several checks
 * time the playback, because the MP3 player plays its frames at the pace of real time.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PlayerScreenTest extends Phone {

  // 6 s of speech, CBR 32 kbit/s
  static final Path book = Paths.get("src/test/resources/book.mp3");

  /**
   * Walks the screens Data, 0:, Books and book.mp3, then waits until a PlayerScreen is shown.
   */
  PlayerScreen open() throws Exception{
    file("0/Books").mkdirs();
    Files.copy(book,file("0/Books/book.mp3").toPath());
    select((List)start(),"Data");
    select((List)awaitTitle("0:"),"Books");
    select((List)awaitTitle("Books"),"book.mp3");
    return (PlayerScreen)await(d -> d instanceof PlayerScreen);
  }

  // Holds a key until the player screen has counted the given 100 ms ticks
  static void hold(PlayerScreen player,int key,int ticks){
    player.keyPressed(key);
    while(player.heldTicks<ticks) sleep(10);
    player.keyReleased(key);
  }

  @Test
  public void openingABookPlaysIt() throws Exception{
    PlayerScreen player = open();
    assertEquals(1,player.state);
    assertEquals(Player.STARTED,player.mediaPlayer.getState());
    // 32 kbit/s divided by 8 gives 4000 bytes per second.
    assertEquals(4000,player.byteRate);
    int position = player.position;
    sleep(300);
    assertTrue(player.position>position);
    // Playing leaves the file unchanged.
    assertArrayEquals(Files.readAllBytes(book),Files.readAllBytes(file("0/Books/book.mp3").toPath()));
  }

  @Test
  public void playPauseKeysPauseAndResume() throws Exception{
    PlayerScreen player = open();
    // Both key codes toggle between pause and play.
    for(int key : new int[]{-4,-58}){
      player.keyPressed(key);
      // Stopping moves a started player back to PREFETCHED.
      assertEquals(Player.PREFETCHED,player.mediaPlayer.getState());
      int position = player.position;
      sleep(300);
      assertEquals(position,player.position);
      player.keyPressed(key);
      assertEquals(Player.STARTED,player.mediaPlayer.getState());
      sleep(300);
      assertTrue(player.position>position);
    }
  }

  @Test
  public void holdingRightForwardsAndLeftRewindsNoFurtherThanTheStart() throws Exception{
    PlayerScreen player = open();
    int position = player.position;
    hold(player,-62,3); // one 4 s step
    assertTrue(player.position-position>=4000 && player.position-position<5000);
    assertEquals(1,player.state);

    // Seven ticks would step back past the start, so position must clamp at 0.
    hold(player,-61,7); // a step back, then none below the start
    assertTrue(player.position>=0 && player.position<4000);
    assertEquals(1,player.state);
  }

  @Test
  public void seekingWhilePausedPlaysOnFromTheNewPosition() throws Exception{
    PlayerScreen player = open();
    player.keyPressed(-4);
    hold(player,-62,3);
    long started = System.currentTimeMillis();
    // After a 4 s step into the 6 s book, about 2 s are left, so reaching the end within 4 s shows
    // that play resumed from the new position.
    player.keyPressed(-4);
    awaitTitle("Books");
    assertTrue(System.currentTimeMillis()-started<4000);
  }

  @Test
  public void upAndDownChangeTheVolumeWithin0To100() throws Exception{
    PlayerScreen player = open();
    // The level starts at 50 and each press adds 10: 60, then five more presses would give 110,
    // which is capped at 100.
    player.keyPressed(-59);
    assertEquals(60,player.volumeControl.getLevel());
    for(int i=0; i<5; i++) player.keyPressed(-59);
    assertEquals(100,AudioBook.volume);
    player.keyPressed(-60);
    assertEquals(90,player.volumeControl.getLevel());
    // From 90, ten presses of 10 would give -10, which is floored at 0.
    for(int i=0; i<10; i++) player.keyPressed(-60);
    assertEquals(0,AudioBook.volume);
    assertEquals(0,player.volumeControl.getLevel());
  }

  @Test
  public void filesKeyPausesAndShowsTheBrowserWhoseBackReturns() throws Exception{
    PlayerScreen player = open();
    // The files key pauses the player (state 2) and opens the browser in the book's folder; back
    // returns to the same screen.
    player.keyPressed(-1);
    assertEquals(2,player.state);
    List files = (List)awaitTitle("Books");
    AudioBook.browser.commandAction(FileBrowser.backCommand,files);
    await(d -> d==player);
  }

  // Threads in a player screen's update loop
  static long updateThreads(){
    // Counts the live threads that have PlayerScreen.run on their stack.
    return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(
        frame -> frame.getClassName().equals("PlayerScreen") && frame.getMethodName().equals("run"))).count();
  }

  @Test
  public void openingAnotherBookEndsTheUpdatesOfTheLastScreen() throws Exception{
    PlayerScreen player = open();
    long threads = updateThreads();
    player.keyPressed(-1);
    select((List)awaitTitle("Books"),"book.mp3");
    await(d -> d instanceof PlayerScreen && d!=player);
    // Gives the old screen's loop time to end before the count is taken.
    sleep(300);
    assertEquals(threads,updateThreads());
  }

  @Test
  public void pausedAndResumedAppPlaysOnInTheSameScreen() throws Exception{
    PlayerScreen player = open();
    // Calls pauseApp and startApp directly, as the emulator does when the phone interrupts the
    // app.
    MIDletAccess app = MIDletBridge.getMIDletAccess(AudioBook.instance);
    app.pauseApp();
    app.startApp();
    assertSame(player,AudioBook.player);
    assertSame(player,Display.getDisplay(AudioBook.instance).getCurrent());
  }

  @Test
  public void endOfTheBookReturnsToTheBrowser() throws Exception{
    PlayerScreen player = open();
    hold(player,-62,3);
    long started = System.currentTimeMillis();
    awaitTitle("Books");
    // Reaching the end of the media clears AudioBook.player.
    assertNull(AudioBook.player);
    // playback went on from the new position
    assertTrue(System.currentTimeMillis()-started<4000);
  }

  @Test
  public void exitKeySavesTheBookWhichTheNextStartResumes() throws Exception{
    PlayerScreen player = open();
    // Raises the volume to 60 so the restart can show that it was saved.
    player.keyPressed(-59);
    sleep(1000);
    int position = player.position;
    player.keyPressed(-12);
    assertEquals(Player.CLOSED,player.mediaPlayer.getState()); // the emulator closed it

    // The new start reopens the saved book at the saved position, within the 1 s that passed
    // before exiting, and at the saved volume.
    PlayerScreen resumed = (PlayerScreen)start();
    assertEquals(player.path,resumed.path);
    assertTrue(resumed.position>=position && resumed.position<position+1000);
    assertEquals(60,AudioBook.volume);
    assertEquals(60,resumed.volumeControl.getLevel());
  }
}
