/*
 * Command-line tool that gathers statistics on the files of a volume snapshot. main turns options,
 * each given in a short dash form or a long word form, into a Pairs table. scanThis opens the
 * inode file, runs a Scanner thread over it, waits for it and prints the results in the chosen
 * style. The public statics here are shared state: the expression nodes read debug and debugout
 * when they evaluate, so debugout has to be set whenever debug is true. main resets the debug,
 * print, age and count flags before parsing.
 */
package netapp.cmds;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.io.PrintWriter;

import netapp.util.InodeFile;
import netapp.util.Pairs;

//
//  Utility program to give information about files in a volume
//

public class DiskUsage {

  public static boolean printinodes;

  public static boolean debug = false;
  public static PrintWriter debugout = null;
  /**
   * Set by -c or count; stays -1 when the option is not given or its value is not a number.
   */
  public static int debugcnt = -1;

  /**
   * Which inode timestamp ages are measured from, chosen by -g; access time is the default.
   */
  final public static int AGE_ATIME  = 1;
  final public static int AGE_MTIME  = 2;
  final public static int AGE_CTIME  = 3;
  final public static int AGE_CRTIME = 4;

  public static int agetype = AGE_ATIME;
  
  public static String defaultStyle = "readable";
  /**
   * In this file the default ages and sizes lists appear only in the usage text.
   */
  final public static String defaultAges = "0,30D,60D,90D,120D";
  final public static String defaultSizes ="1K,10K,100K,1M,10M,100M,1G";

  public static void main(String[] args) {

    Pairs argsp = new Pairs();

    int windex = 0;
    String warg;
    String style = null;
    debug = false;
    printinodes = false;
    agetype = AGE_ATIME;
    debugcnt = -1;

    // Zero-argument options are checked first, and every other option needs a following value. So
    // a last argument that is not a zero-argument option, even an unknown one, is reported as
    // missing its argument.
    while (windex < args.length) {
      warg = args[windex++];
      // see if its a debug flag
      if (warg.equals("-d") || warg.equals("debug")) {
        debug = true;
        continue;
      }
      if (warg.equals("-i") || warg.equals("print")) {
        printinodes = true;
        continue;
      }
      // check for 0 argument options and remember them
      if (warg.equals("-q") || warg.equals("quotlike")) {
        argsp.set("quotlike","on");
        continue;
      }
      if (warg.equals("-r") || warg.equals("qtree")) {
        argsp.set("qtree","on");
        continue;
      }
      // the rest are 1 argument options (argument follows the option).
      // check for valid 1 argument options and remember them
      if (windex < args.length) {
        if (warg.equals("-a") || warg.equals("ages")) {
          argsp.set("ages",args[windex++]);        
          continue;
        }
        if (warg.equals("-e") || warg.equals("select") || warg.equals("expr")) {
          argsp.set("select",args[windex++]);        
          continue;
        }
        if (warg.equals("-s") || warg.equals("snapshot") || warg.equals("snap")) {
          argsp.set("snapshot",args[windex++]);        
          continue;
        }
        else if (warg.equals("-z") || warg.equals("sizes")) {
          argsp.set("sizes",args[windex++]);        
          continue;
        }
        else if (warg.equals("-t") || warg.equals("style")) {
          // A style other than table, html or readable is replaced by the default after a warning,
          // so the stored style is always one of those three.
          style = args[windex++];
          if (!(style.equals("table") ||
                style.equals("html") ||
                style.equals("readable"))) {
            System.err.println("Unrecognized style ("+style+
                               "), assuming "+defaultStyle);
            style = defaultStyle;
          }
          argsp.set("style",style);
          continue;
        }
        if (warg.equals("-c") || warg.equals("count")) {
          String s = args[windex++];
          try {
            debugcnt = Integer.parseInt(s);
          } catch (NumberFormatException e) {
            System.err.println("Bad number: "+s);
            debugcnt = -1;
          }
          continue;
        }
        if (warg.equals("-g") || warg.equals("timetype")) {
          String s = args[windex++];
          // An unknown time type ends the program instead of falling back to a default.
          if (s.equals("a")) agetype = AGE_ATIME;
          else if (s.equals("m")) agetype = AGE_MTIME;
          else if (s.equals("c")) agetype = AGE_CTIME;
          else if (s.equals("cr")) agetype = AGE_CRTIME;
          else {
            System.err.println("DiskUsage: bad -g type (expects a, m, c, or cr)");
            return;
          }
          continue;
        }
        if (warg.equals("-v") || warg.equals("vol") || warg.equals("volume")) {
          argsp.set("vol",args[windex++]);
          continue;
        }
        System.err.println("Unrecognized option: "+warg+"\n\n"+usage());
        return;
      }
      // missing the argument to a 1 argument option
      System.err.println("Missing argument for option: "+warg+"\n\n"+usage());
      return;
    } // while

    if (debug) {
      System.err.println("args="+argsp.toString());
      debugout = new PrintWriter(System.out,true);
    }

    // Snapshot is the only required option; scanThis checks it again since it is public and can be
    // called with any Pairs.
    if (argsp.get("snapshot") == null) {
      System.err.println("Missing required \"snapshot\" argument.\n\n"+usage());
      return;
    }

    try {
      scanThis(argsp,System.out);
    } catch (ScannerException e) {
      System.err.println("ScannerException: "+e.getMessage());
    } catch (FileNotFoundException e) {
      System.err.println("No such file: "+e.getMessage());
    }
  }

  private static String usage() {
    String ret = 
      "Usage: filestats [option-name option-value] ...\n\n"+
      "Option Name     Option Value\n"+
      "-----------     ------------\n"+
      "ages            list of ages (default is "+defaultAges+")\n"+
      "timetype        a (access, the default), m (modification),\n"+
      "                c (change), or cr (creation)\n"+
      "sizes           list of sizes (default is "+defaultSizes+")\n"+
      "                If sizes is *, all unique files sizes will be used\n"+
      "snapshot        snapshot name (REQUIRED)\n"+
      "volume          volume name\n\n"
      ;
    return ret;
  }

  public static void scanThis(Pairs args,OutputStream outfile)
    throws FileNotFoundException, ScannerException 
  {
    PrintWriter output = new PrintWriter(outfile,true);
    InodeFile i = null;
    Scanner s;
    String volume = args.get("vol");
    // Without a vol option the volume defaults to vol0.
    if (volume == null) volume = "vol0";
    String snapshot = args.get("snapshot");
    if (snapshot == null)
      throw new ScannerException("Cannot configure scanner, no snapshot parameter provided");
    i = new InodeFile(volume,snapshot);

    // The Scanner runs as its own thread over the inode file; the file is closed only after join
    // returns, and results are printed after that.
    s = new Scanner(i,output,volume,snapshot);
    if (!s.configure(args))
      throw new ScannerException("Cannot configure scanner, error in parameters");
    s.start();
    try {
      s.join();
      i.close();
    } catch (Exception e) {
      // Any failure in join or close, including an interrupt, becomes a ScannerException.
      throw new ScannerException("Error in cleanup of the scanning thread: "+e.getMessage());
    }
    // its done, print the results.
    String style = args.get("style");
    if (style == null)
      style = defaultStyle;
    // An unrecognized style, which can arrive when scanThis is called directly, gets a notice and
    // then the readable output.
    if (style == null || style.equals("readable"))
      s.printResultsReadable();
    else if (style.equals("table"))
      s.printResultsTable();
    else if (style.equals("html"))
      s.printResultsHTML();  
    else {
      output.println("Unrecognized style: "+style);
      s.printResultsReadable();
    }
  }
    
}
