import com.siemens.mp.io.File;

import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class PlayerScreen extends Canvas
                          implements Runnable,
                                     PlayerListener{

  static public Font   plainFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
  static public Font   boldFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
  static public char[] digits = "0123456789".toCharArray();

  // MP3 bitrates in kbit/s, indexed by the version and layer bits and the bitrate index of a frame header
  static public int bitrates[] = {
               0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,8,16,24,32,40,48,56,64,80,96,112,128,144,160,
               0,0,8,16,24,32,40,48,56,64,80,96,112,128,144,160,0,0,32,48,56,64,80,96,112,128,144,160,176,192,224,256,
               0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,32,40,48,56,64,80,96,112,128,160,192,224,256,320,
               0,0,32,48,56,64,80,96,112,128,160,192,224,256,320,384,
               0,0,32,64,96,128,160,192,224,256,288,320,352,384,416,448,0};

  Display               display;
  Player                mediaPlayer;
  VolumeControl         volumeControl;

  // 0 - new, 1 - playing, 2 - paused, 3 - starting, 4 - closed
  int                   state;
  String                path;
  File                  file;
  int                   fileHandle;
  int                   stateBeforeSeek;
  // Key code of the held seek key, 0 if none
  int                   keyHeld;
  Image                 buffer;
  Graphics              bufferGraphics;

  // Number of 100 ms ticks a seek key has been held
  int                   heldTicks = 0;

  // Current playing position in milliseconds
  int                   position = 0;
  // System time corresponding to the start of the track
  int                   startTime = 0;
  int                   duration = 10000000; // used until the bitrate is known

  // Number of MP3 bytes played per second
  int                   byteRate = 0;

  // Screen variables
  static int width,height,fontHeight;

  public PlayerScreen(Display display,String path,int position){

    this.display = display;

    try{
      width = getWidth();
      height = getHeight();

      fontHeight = plainFont.getHeight();

      state = 0;

      if(File.exists(path)<0) throw new Exception("Cannot find "+path);
      file = new File();
      fileHandle = file.open(path);
      if(fileHandle<0) throw new Exception("Cannot open "+path);

      this.path = path;

      // Set this as the player screen
      AudioBook.player = this;

      // This leaves 30+fontHeight pixels at the bottom for the progress bar and soft key bar drawn
      // in paint.
      buffer = Image.createImage(width,height-30-fontHeight);

      // Prepare buffer image
      bufferGraphics = buffer.getGraphics();

      // Draw background
      bufferGraphics.setFont(boldFont);
      bufferGraphics.setColor(0xc0ffff);
      bufferGraphics.fillRect(0,0,width,height);
      bufferGraphics.setColor(0xffffff);
      bufferGraphics.fillRect(0,0,width,fontHeight+2);
      bufferGraphics.setColor(0x90c0c0);
      bufferGraphics.drawLine(0,fontHeight+1,width,fontHeight+1);
      bufferGraphics.setColor(0);
      bufferGraphics.drawString("AudioBook",1,2,Graphics.TOP|Graphics.LEFT);

      bufferGraphics.setColor(0xc08000);
      bufferGraphics.setFont(plainFont);
      String name = this.path.replace('\\','/');
      int i=0;
      // Skip any pathes leading to the file
      if (name.lastIndexOf('/') != -1) name = name.substring(name.lastIndexOf('/')+1);
      // Four characters are cut, assuming a dot before mp3.
      if (name.toLowerCase().endsWith("mp3")) name = name.substring(0,name.length()-4);
      int n = name.length();
      // Trailing spaces keep substringWidth and charAt in range while the last line is measured.
      String paddedName = name + "                                                        ";

      // If file name is too long for displaying, make it multi-line
      int y;
      int w;
      for(y=7+fontHeight;i<n;i+=w,y+=fontHeight+1){
        int lastSpace = 0;
        for (w=0;plainFont.substringWidth(paddedName,i,w+1)<width-2;w++){
          if(paddedName.charAt(i+w)==' ') lastSpace=w; // remember the last space
          if(i+w>=n) break;
        }
        // A space at index 0 counts as none, so the line is cut at the width instead.
        if(lastSpace!=0) w=lastSpace; // break the line at the last space
        bufferGraphics.drawString(paddedName.substring(i,i+w),width/2,y,Graphics.TOP|Graphics.HCENTER);
      }
      

      this.position = position;

      // Determine the bitrate/duration information

      int fileSize = file.length(fileHandle);
      
      byte[] buf = new byte[4096];
      readAt(0,buf,0,buf.length);

      // Check for ID3 tag and read the data behind it
      if (buf[0]=='I' && buf[1]=='D' && buf[2]=='3') {
        // The tag size is four 7-bit bytes and leaves out the 10-byte header, so this read starts
        // 10 bytes early. The sync scan below passes over them.
        readAt(buf[6]<<21 | buf[7]<<14 | buf[8]<<7 | buf[9],buf,0,buf.length);
      }

      // Find frame sync
      for(i=0; i<3500; i++){
        if((buf[i]&255)==255 && (buf[i+1]&224)==224){
          // The index is bits 3-1 of the second header byte times 16, plus the bitrate index.
          // Example: bytes FF FB 90 give 80+9 = 89.
          i = (buf[i+1]&14)<<3 | (buf[i+2]&240)>>4;
          i = bitrates[i];
          if(i!=0){
            // Example: 128 kbit/s gives 16000 bytes/s, so a 4,000,000-byte file lasts 250,000 ms.
            // The long keeps the product from overflowing.
            byteRate = i*1000/8;
            duration = (int)((long)fileSize*1000/byteRate);
          }
          break;
        }
      }

      // Start the update thread
      (new Thread(this)).start();

      play(position);

      this.display.setCurrent(this);
    }
    catch(Exception e){
      // Fields not yet set only raise exceptions that stop() swallows.
      stop();
      Alert alert = new Alert("Exception",e.getMessage(),null,null);
      this.display.setCurrent(alert, this.display.getCurrent());

      // clear the player screen reference
      AudioBook.player = null;
    }
  }

  // Still player can throw exceptions when realize(),prefetch()
  // or opening the thing
  public void play(int position) throws Exception{

    // Each call is guarded on its own, so the first play, with no player yet, goes on.
    try{
      mediaPlayer.stop();
    }
    catch(Exception e){}
    try{
      mediaPlayer.close();
    }
    catch(Exception e){}

    state = 3;

    // save the first bytes of the file
    byte[] buf = new byte[10];
    readAt(0,buf,0,buf.length);
    
    // The offset is counted past the file's own tag too, so that tag is skipped along with the
    // played part.
    int off = bytesForTime(position);
    // skip the file's own ID3 tag too
    if (buf[0]=='I' && buf[1]=='D' && buf[2]=='3')
      off += buf[6]<<21 | buf[7]<<14 | buf[8]<<7 | buf[9];

    // write an ID3 tag to the beginning of the track, so that
    // playback starts at the given position
    byte[] id3 = new byte[10];
    // Overwrites the first 10 bytes with a tag whose size is off, so the player skips everything
    // up to the wanted position as tag data. The size is split into 7-bit groups, so at most
    // 2^28-1. Example: an off of 16000 gives 0, 0, 125, 0.
    id3[0] = 'I';
    id3[1] = 'D';
    id3[2] = '3';
    id3[3] = 3;
    id3[4] = 0;
    id3[5] = 0;
    id3[6] = (byte)((off>>21)&127);
    id3[7] = (byte)((off>>14)&127);
    id3[8] = (byte)((off>>7)&127);
    id3[9] = (byte)(off&127);
    
    writeAt(0,id3,0,id3.length);
    
    // Errors are held so the original first bytes are written back before any is thrown, and the
    // file never keeps the added tag.
    Exception e2 = null;
    try{
      mediaPlayer = Manager.createPlayer("file:///"+path.replace('\\','/'));
      mediaPlayer.realize();
      mediaPlayer.prefetch();

      volumeControl = (VolumeControl)mediaPlayer.getControl("VolumeControl");
      if(volumeControl!=null) volumeControl.setLevel(AudioBook.volume);
      mediaPlayer.start();

      // This makes now minus startTime equal the start position. The long is cut to 32 bits, but
      // the later int cast of the difference keeps only the low bits, so the elapsed time still
      // comes out right.
      startTime = (int)(System.currentTimeMillis()-this.position);

      state = 1;
      mediaPlayer.addPlayerListener(this);

      Thread.sleep(100);
    }
    catch(Exception e){
      e2 = e;
    }

    // restore data into the beginning of the file
    writeAt(0,buf,0,buf.length);

    if (e2!=null) throw(e2);
    
    repaint();
  }

  public void pause(){
    if(state==1){
      try{
        mediaPlayer.stop();
        position = (int)(System.currentTimeMillis()-startTime);
        state = 2;
      }
      catch(Exception e){};
    }
    repaint();
  }

  public void resume(){
    if(state==2)
      try{
        play(position); // from the position, which a seek may have moved
      }
      catch(Exception e){
        display.setCurrent(new Alert("Exception",e.getMessage(),null,null),this);
      };
    repaint();
  }

  public void stop(){
    try{
      mediaPlayer.stop();
    }
    catch(Exception e){}
    try{
      mediaPlayer.close();
    }
    catch(Exception e){}
    try{
      file.close(fileHandle);
    }
    catch(Exception e){}
    position = (int)(System.currentTimeMillis()-startTime);
    // State 4 ends the update thread's loop.
    state = 4;

    // clear the player screen reference
    AudioBook.player = null;
  }

  protected void paint(Graphics g){

    // Define what button mean
    String key = state==1? "Pause" : "Play";

    // General background
    g.setColor(0xc0ffff);
    g.fillRect(0,0,width,height);
    g.drawImage(buffer,0,0,Graphics.TOP|Graphics.LEFT);
 
    // Draw interface
    g.setColor(0x90c0c0);
    g.drawLine(0,height-3-fontHeight,width,height-3-fontHeight);
    g.setColor(0xffffff);
    g.fillRect(0,height-2-fontHeight,width,fontHeight+2);
    g.setColor(0);
    g.setFont(boldFont);
    // Date.toString has the form EEE MMM dd HH:mm:ss zzz yyyy, so characters 11-16 are HH:mm.
    g.drawString((new Date()).toString().substring(11,16), width-2, 2,Graphics.TOP|Graphics.RIGHT);

    g.drawString("Files",width/4-2,height,Graphics.BOTTOM|Graphics.HCENTER);
    g.drawString(key,width-width/4+2,height,Graphics.BOTTOM|Graphics.HCENTER);
    g.setFont(plainFont);

    char[] ch = new char[8];
    // Example: 3725000 ms gives 01:02:05. Under an hour only mm:ss, characters 3-7, is drawn.
    int d = position/1000;
    int s = d%60;
    ch[6]=digits[s/10];
    ch[7]=digits[s%10];
    s = d/60%60;
    ch[3]=digits[s/10];
    ch[4]=digits[s%10];
    s = d/3600;
    ch[0]=digits[s/10];
    ch[1]=digits[s%10];
    ch[5]=':';
    ch[2]=':';
 
    if(s==0) // get rid of hours information while playing under an hour
      g.drawChars(ch,3,5,width/2,height-fontHeight-4,Graphics.BOTTOM|Graphics.HCENTER);
    else
      g.drawChars(ch,0,8,width/2,height-fontHeight-4,Graphics.BOTTOM|Graphics.HCENTER);

    // Compute sizes for box etc
    int timeLen=width-12;
    // Example: 125000 ms of 250000 on a 120-pixel bar fills 60. The large default duration keeps
    // the bar near empty while the bitrate is unknown.
    int lineLen=(int)((long)position*timeLen/duration);
    if(lineLen>timeLen) lineLen=timeLen;

    g.setColor(0);
    g.fillRect(4,height-fontHeight-34,timeLen+4,12);
    g.setColor(0xffffff);
    g.fillRect(5,height-fontHeight-33,timeLen+2,10);
    g.setColor(0x80);
    g.fillRect(6,height-fontHeight-32,lineLen,8);
  }

  protected void keyPressed(int keyCode) {

    switch(keyCode){
      case -1: // Files screen
        pause();
        AudioBook.browser.show(this);
        return;
      // Both codes toggle, and a long -58 also exits through keyRepeated.
      case -58: // Play or Pause
      case -4:
        if (state==1) pause(); else resume();
        break;
      case -61: // rewind while held
        stateBeforeSeek = state;
        keyHeld = -61;
        repaint();
        break;
      case -62: // forward while held
        stateBeforeSeek = state;
        keyHeld = -62;
        repaint();
        break;
      case -12: // exit
        AudioBook.exitApp();
        break;
      case -59: // volume increase
        if (volumeControl==null) return;
        AudioBook.volume += 10;
        if(AudioBook.volume>100) AudioBook.volume = 100;
        volumeControl.setLevel(AudioBook.volume);
        break;
      case -60: // volume decrease
        if (volumeControl==null) return;
        AudioBook.volume -= 10;
        if(AudioBook.volume<0) AudioBook.volume = 0;
        volumeControl.setLevel(AudioBook.volume);
        break;
    }
  }
  
  protected void keyRepeated(int keyCode) {
    switch(keyCode){
      case -58: // exit on long press
        AudioBook.exitApp();
        break;
    }
  }

  protected void keyReleased(int keyCode) {
    keyHeld = 0;
    switch(keyCode){
      case -62: // continue playing
      case -61:
        try{
          // Playback resumes from the moved position only if seeking paused a playing track. A
          // release before the second tick never paused it.
          if(stateBeforeSeek==1 && state!=1) play(position);
        }
        catch(Exception e){
          display.setCurrent(new Alert("Exception",e.getMessage(),null,null),this);
        };
        break;
    }
  }

  // Synchronize all read operation to avoid thread synchronization problems
  private int readAt(int offset, byte[] buf, int off, int len) throws Exception{
    synchronized(this){
      file.seek(fileHandle,offset);
      return file.read(fileHandle,buf,off,len);
    }
  }

  // Synchronize all write operations to avoid thread synchronization problems
  private int writeAt(int offset, byte[] buf, int off, int len) throws Exception{
    synchronized(this){
      file.seek(fileHandle,offset);
      return file.write(fileHandle,buf,off,len);
    }
  }

  // Update thread: moves the position while a seek key is held and refreshes the screen, until stop()
  public void run(){
    int lastSecond = 0;
    int idleTicks = 0, d;
    while (state!=4){
      try{
        Thread.sleep(100);
      }
      catch (Exception e){}
      switch(keyHeld){
        case -62:
        case -61:
          // The track is paused at the second tick. The position then moves 4 s every second tick,
          // and every tick past 25, which is 20 s then 40 s per second held.
          heldTicks++;
          // fast rewind/forward
          if (heldTicks==2) pause();
          if (heldTicks>25 || (heldTicks>=2 && (heldTicks&1)==0)){
            d = 4000;
            if(keyHeld==-61) d = -d;
            // bytesForTime returns 0 for a target at or before the start, or while the bitrate is
            // unknown, so such steps are refused.
            if (bytesForTime(position+d)!=0){
              position += d;
            }
            repaint();
          }
          break;
        default:
          heldTicks=0;
          break;
      }

      if(state==1){
        // While playing, the position follows the wall clock from startTime.
        position = (int)(System.currentTimeMillis()-startTime);
        // repaint once per displayed second
        int s = position/1000;
        if(s!=lastSecond) repaint();
        lastSecond = s;
        continue;
      }

      // Refresh the screen once a second while not playing
      idleTicks++;
      // Repainting every 10 ticks, about once a second, keeps the clock current.
      if((idleTicks%=10)==0) repaint();
    }
  }

  /**
   * Gets the MP3 byte offset corresponding to a particular
   * time (milliseconds) into the track.  This method assumes CBR.
   * @param ms Time, in msecs, of the song to convert from
   *           to number of bytes
   */
  public int bytesForTime(int ms) {
    if (ms<=0)
      return 0;
    if (byteRate==0) {
      return 0;
    } else {
      int byteoff = (int)(((long)ms*byteRate)/1000);
      // A positive time never yields 0, which run() reads as the start.
      if (byteoff<16)
        byteoff = 16;
      return byteoff;
    }
  }
  
  // closes the player and returns to the file browser at the end of the track
  public void playerUpdate(Player player, String event, Object eventData){
    if(event==PlayerListener.END_OF_MEDIA) {
      stop();
      AudioBook.browser.show(null);
    }
  }
}
