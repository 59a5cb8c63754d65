// Stand-in for the phone's MP3 player: plays the MPEG audio frames of a file on the phone's drives
// (the Siemens file stand-in's mapping) through JLayer, at the pace of real time, to this machine's
// sound line; where it has none, the samples are dropped and the pace kept.
package javax.microedition.media;

import java.io.FileInputStream;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;

import com.siemens.mp.io.File;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;
import javazoom.jl.player.AudioDevice;
import javazoom.jl.player.FactoryRegistry;

import org.microemu.MIDletBridge;

class Mp3Player implements Player, VolumeControl, Runnable {

  private String path;
  private Bitstream bitstream;
  private Decoder decoder = new Decoder();
  private AudioDevice audio;
  // The thread that plays the frames, null while stopped
  private Thread thread;
  private Vector listeners = new Vector();
  private int state = UNREALIZED;
  private int level = 100;

  Mp3Player(String path){
    this.path = path;
  }

  // Opens the file and reads its head: JLayer skips an ID3v2 tag there
  public synchronized void realize() throws MediaException{
    if(state!=UNREALIZED) return;
    try{
      bitstream = new Bitstream(new FileInputStream(File.localFile(path)));
    }
    catch(Exception e){
      throw new MediaException(e.toString());
    }
    try{
      audio = FactoryRegistry.systemRegistry().createAudioDevice();
      audio.open(decoder);
    }
    catch(Exception e){
      audio = null; // no sound line: the samples are dropped
    }
    state = REALIZED;
  }

  public synchronized void prefetch() throws MediaException{
    realize();
    state = PREFETCHED;
  }

  // Plays on from where it stopped
  public synchronized void start() throws MediaException{
    prefetch();
    thread = new Thread(this);
    thread.start();
    state = STARTED;
  }

  public synchronized void stop(){
    thread = null;
    if(state==STARTED) state = PREFETCHED;
  }

  public synchronized void close(){
    thread = null;
    state = CLOSED;
    try{
      bitstream.close();
      audio.close();
    }
    catch(Exception e){}
    MIDletBridge.removeMediaPlayer(this);
  }

  public void run(){
    double due = System.currentTimeMillis(); // when the next frame is due
    try{
      while(true){
        Header header;
        SampleBuffer samples;
        synchronized(this){
          if(thread!=Thread.currentThread()) return; // stopped or closed
          header = bitstream.readFrame();
          if(header==null) break;
          samples = (SampleBuffer)decoder.decodeFrame(header,bitstream);
          bitstream.closeFrame();
        }
        short[] buffer = samples.getBuffer();
        for(int i=0; i<samples.getBufferLength(); i++)
          buffer[i] = (short)(buffer[i]*level/100);
        if(audio!=null) audio.write(buffer,0,samples.getBufferLength());
        due += header.ms_per_frame();
        Thread.sleep((long)Math.max(0,due-System.currentTimeMillis()));
      }
    }
    catch(Exception e){} // a frame that cannot be decoded ends the media too
    synchronized(this){
      if(thread!=Thread.currentThread()) return;
      stop();
    }
    // Only END_OF_MEDIA reaches listeners in this stub; an MMAPI player also reports STARTED,
    // STOPPED and CLOSED.
    for(int i=0; i<listeners.size(); i++)
      ((PlayerListener)listeners.elementAt(i)).playerUpdate(this,PlayerListener.END_OF_MEDIA,null);
  }

  public void addPlayerListener(PlayerListener listener){
    listeners.addElement(listener);
  }

  public Control getControl(String name){
    return name.endsWith("VolumeControl")? this : null;
  }

  /**
   * Any level is kept as given here, whereas MMAPI's VolumeControl clamps it to 0 to 100.
   */
  public int setLevel(int level){
    return this.level = level;
  }

  public int getLevel(){
    return level;
  }

  public int getState(){ return state; }
  public void deallocate(){}
  public long setMediaTime(long time) throws MediaException{ throw new MediaException("not supported"); }
  public long getMediaTime(){ return TIME_UNKNOWN; }
  public long getDuration(){ return TIME_UNKNOWN; }
  public String getContentType(){ return "audio/mpeg"; }
  public void setLoopCount(int count){}
  public void removePlayerListener(PlayerListener listener){ listeners.removeElement(listener); }
  public Control[] getControls(){ return new Control[]{this}; }
  public void setMute(boolean mute){}
  public boolean isMuted(){ return false; }
}
