package netapp.daemons.ndmpd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

/**
 * Helper class for outputting debug messages.
 *
 * This class removes the overhead of generating messages 
 * which should not be output
 */

class NdmpDebug 
{
  // Settings. Control how much you see.
  protected static int verbose = 0;	// default is just errors
  protected static boolean stack=false;	// print stacks for exceptions?
  protected static boolean screen=true;	// print messages to screen?
  protected static boolean file=true;	// print messages to file?

  protected static String logfilename="ndmpdlog.";// file to write log messages
  protected static int logoldestday=8;	// oldest date to keep in file
  // Private data
  private static String curlogfilename=null;
  private static PrintWriter curlogfile=null;
  private static Hashtable hashtable=new Hashtable();
  private static long lastlog;
  private static final int timeout=1000;// now many milliseconds to buffer log

  private PrintWriter p;
  private int sessionid;
  private boolean cleaned;

  /**
   * If the log file cannot be opened, p stays null and messages only go to the screen.
   */
  protected NdmpDebug(String basename, int id) {

    p = getlogfile(basename);
    sessionid = id;
    cleaned = false;
  }
  protected void finalize() {
    cleanup();
  }
  /**
   * Each open log file carries a count of sessions using it. The last session to clean up closes
   * it, and clears curlogfile if it was the current one, so the next session opens a new file.
   */
  protected void cleanup() {
    synchronized (hashtable) { // the log files and their counts are shared by all sessions
    if (cleaned == true) return; // avoid double cleanups
    cleaned = true;
    if (p != null) {
      // Logged before p is released so that the closing line reaches the file.
      println(10, "End of log");
      int t = ((Integer) hashtable.get(p)).intValue();
      if (--t == 0) {
    	p.close();
	hashtable.remove(p);
	if (p==curlogfile) {
	  curlogfilename=null;
	  curlogfile=null;
	}
      } else hashtable.put(p, new Integer(t));
      p = null;
    }
    }
  }
  /**
   * Builds basename + logfilename + yyyyMMdd. basename is joined as-is, so it must end with a
   * separator (as "/etc/" does). Returns null when basename is not a directory.
   */
  private String getNextFileName(String basename) {

    if (basename == null) return null;
    // get the date for the filename
    Date d = new Date();
    SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd");
    int curdate = Integer.parseInt(s.format (d));
    String ret = basename + logfilename + (new Integer(curdate)).toString();

    // delete log files older than oldestday days ago
    File dir = new File(basename);
    if (!dir.isDirectory()) return null;
    String[] files=dir.list();
    // The cutoff is computed on yyyyMMdd integers. A day that falls below 01 shows up above 31:
    // MMdd 0305 minus 8 gives 0297, and minus 68 gives 0229.
    int oldestdate = curdate - logoldestday;
    if (oldestdate % 100 > 31) oldestdate -= 68;
    // When month 00 results, minus 8800 moves to month 12 of the previous year: year Y month 00
    // becomes year Y-1 month 12 (minus 10000, plus 1200).
    if (oldestdate % 10000 < 100) oldestdate -= 8800;
    // Names shorter than the prefix plus 8 characters, or with a non-numeric date, throw inside
    // the try and are skipped.
    for (int i=0; i<files.length; i++) try {
      if (files[i].substring(0, logfilename.length()).equals(logfilename)
               && (Integer.parseInt(
                      files[i].substring(logfilename.length(),
                                        logfilename.length()+8))
                                        < oldestdate))
        (new File(basename + files[i])).delete();
    } catch (Exception e) { }
    return ret;
  }
  /**
   * A session on the same day reuses the current file and increments its count. A new day opens a
   * new file. The previous file is not closed here; it stays open until its own sessions clean up.
   */
  private PrintWriter getlogfile(String basename) {
    synchronized (hashtable) {
  	
	 try {
      String fnom = getNextFileName(basename);
    // p is still null during construction, so this warning goes only to the screen.
    if (fnom == null || file == false) {
    println(50, "Warning: debugfile disabled");
    return null;
    }
    if (fnom.equals(curlogfilename)) {
      Integer t = (Integer) hashtable.get(curlogfile);
      t = new Integer(t.intValue()+1);
      hashtable.put(curlogfile, t);
    } else {
      java.io.RandomAccessFile rf;
      java.io.FileOutputStream fo;
      rf = new java.io.RandomAccessFile(fnom, "rw");
      // The stream shares the file descriptor, so seeking here makes every write append to
      // existing content.
      fo = new java.io.FileOutputStream(rf.getFD());
      rf.seek(rf.length()); // Position at end of file
	  curlogfile = new java.io.PrintWriter(fo);
      hashtable.put(curlogfile, new Integer(1));
      curlogfilename=fnom;
    }
    return curlogfile;
	 } catch (IOException ioe) {
	 	println(ioe, "Warning: debugfile disabled: ");
	 	return null;
	 }
    }
  }
  protected void flush() {
    if (p != null) p.flush();
  }
  protected void println(String s) {
    println(0, s);
  }

  /**
   * Messages with a cutoff above verbose are dropped. A higher cutoff means the message is shown
   * only at higher verbosity.
   */
  protected void println(int cutoff, String s) {
  
    if (cutoff > verbose) return;
    Date d = new Date();
    long t = d.getTime();
	SimpleDateFormat s_date = new SimpleDateFormat("MMM dd hh:mm:ss");
    String message = s_date.format(d) + " [ndmpd:" + sessionid + "]: " + s;
    
    if (screen) System.out.println(message);
    if (p == null) return;
    // Sessions on the same day share one writer, so writes lock on it. lastlog is static, so the
    // flush interval is shared by all sessions.
    synchronized (p) {
      p.println(message);
      if (t > lastlog + timeout) {
    	p.flush(); // flush at most once per timeout
    	lastlog = t;
      }
    }
  }
  protected void println(Throwable e, String s) {
    println(0, e, s);
  }
  protected void println(int cutoff, Throwable e, String s) {

    if (cutoff > verbose) return;
    if (e == null) println(s);
    else {
      println(s + e.getMessage());
      if (stack == false) return;
      if (screen) e.printStackTrace(System.out);
      if (p == null) return;
      synchronized (p) {
    	e.printStackTrace(p);
      }
    }
  }
}
