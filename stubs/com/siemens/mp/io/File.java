// Stand-in for Siemens' file API (com.siemens.mp.io.File), which only the phone has.
// Drive N of the phone ("0:" Data, "4:" MultiMediaCard) is the folder N inside the folder
// given by the system property phone.dir; files are this machine's files.
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Vector;

public class File {

  // Open files, indexed by handle
  private Vector files = new Vector();

  // The MIDlet's own folder on drive 0
  private static final String appDir = "0:\\AudioBook\\";

  // This machine's file for a Siemens path such as 0:\Books\a.mp3 or 0:/Books/a.mp3;
  // a relative name is taken in the MIDlet's own folder
  public static java.io.File localFile(String path){
    if(path.indexOf(':')==-1) path = buildPath(path);
    return new java.io.File(System.getProperty("phone.dir"),
                            path.replace(":","").replace('\\','/'));
  }

  public static String buildPath(String name){
    localFile(appDir).mkdirs(); // the phone makes it at install
    return appDir + name;
  }

  public static int exists(String path){
    return localFile(path).exists()? 0 : -1;
  }

  public static boolean isDirectory(String path){
    return localFile(path).isDirectory();
  }

  // Names in a folder, folder names ending in '/'
  public static String[] list(String path){
    java.io.File[] entries = localFile(path).listFiles();
    if(entries==null) return null;
    String[] names = new String[entries.length];
    for(int i=0; i<entries.length; i++)
      names[i] = entries[i].getName() + (entries[i].isDirectory()? "/" : "");
    Arrays.sort(names);
    return names;
  }

  // Opens the file, making it where it is missing; returns its handle
  public int open(String path) throws IOException{
    files.addElement(new RandomAccessFile(localFile(path),"rw"));
    return files.size()-1;
  }

  private RandomAccessFile file(int handle){
    return (RandomAccessFile)files.elementAt(handle);
  }

  public int read(int handle, byte[] buf, int off, int len) throws IOException{
    return file(handle).read(buf,off,len);
  }

  public int write(int handle, byte[] buf, int off, int len) throws IOException{
    file(handle).write(buf,off,len);
    return len;
  }

  public int seek(int handle, int position) throws IOException{
    file(handle).seek(position);
    return position;
  }

  public int length(int handle) throws IOException{
    return (int)file(handle).length();
  }

  public int close(int handle) throws IOException{
    file(handle).close();
    return 0;
  }
}
