import static org.junit.Assert.fail;

import java.io.File;
import java.util.function.Predicate;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.microemu.app.Headless;

// Runs AudioBook in MicroEmulator as the phone would, on a phone folder of its own
public abstract class Phone {

  @Rule public TemporaryFolder phone = new TemporaryFolder();

  // Ends the MIDlet, so that nothing of it plays on into the next test
  @After
  public void end(){
    AudioBook.instance.notifyDestroyed();
  }

  File file(String name){
    return new File(phone.getRoot(),name);
  }

  Displayable start(){
    System.setProperty("phone.dir",phone.getRoot().getPath());
    // Runs the MIDlet on the test's class loader, so AudioBook.instance and AudioBook.browser here
    // are the ones the MIDlet sets.
    Headless.main(new String[]{"--usesystemclassloader","AudioBook"});
    return await(d -> d!=null);
  }

  // Waits for the screen that the MIDlet's display shows
  Displayable await(Predicate<Displayable> shown){
    // 100 tries of 100 ms, so a screen gets about 10 s to show.
    for(int i=0; i<100; i++){
      Displayable d = Display.getDisplay(AudioBook.instance).getCurrent();
      if(shown.test(d)) return d;
      sleep(100);
    }
    fail("not shown: "+Display.getDisplay(AudioBook.instance).getCurrent());
    // fail always throws, so this return is never reached.
    return null;
  }

  static void sleep(int ms){
    try{ Thread.sleep(ms); } catch(InterruptedException e){}
  }

  Displayable awaitTitle(String title){
    return await(d -> d!=null && title.equals(d.getTitle()));
  }

  // Selects an entry of the browser's list
  void select(List list,String name){
    // Where no entry matches, the selection stays as it was; where several match, the last one is
    // selected.
    for(int i=0; i<list.size(); i++)
      if(list.getString(i).equals(name)) list.setSelectedIndex(i,true);
    AudioBook.browser.commandAction(List.SELECT_COMMAND,list);
  }

  static String[] entries(Displayable list){
    String[] names = new String[((List)list).size()];
    for(int i=0; i<names.length; i++) names[i] = ((List)list).getString(i);
    return names;
  }
}
