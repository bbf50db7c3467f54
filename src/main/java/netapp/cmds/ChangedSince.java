/*
 * Command-line tool that scans the inode file of one volume and snapshot and prints, one per line,
 * the number of each in-use inode whose chosen timestamp is strictly later than a threshold in
 * seconds. Flags are read first, then three positional arguments. The threshold is either a number
 * or the modification time of a file given by an absolute path. Records are read in order with
 * readNext, and the running count of records read serves as the inode number.
 */
package netapp.cmds;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import netapp.util.InodeFile;

//
//  Utility program to find inodes that have changed since a given time
//
//    predicate is time > 'supplied value' (modification time by default)
//

public class ChangedSince {

  /**
   * Selectors for which timestamp the filter compares; main picks one from the flags, and uses
   * modification time if no flag is given.
   */
  final static int ATIME = 0;
  final static int MTIME = 1;
  final static int CTIME = 2;
  final static int CRTIME = 3;

  private static String usage() {
    String ret = 
      "Usage: ChangedSince [-a] [-c] [-cr] [-m] [-o outputfile] {time|file} {volume} {snapshot}";
    return ret;
  }

  public static void main(String[] args) {
    int windex = 0;
    String warg;
    long time = -1;
    String outputfilename = null;
    int time_type = MTIME;
    boolean debug = false;
    int inodenum = 0;

    // Flags are consumed until the first argument that does not start with a dash; unknown flags
    // are skipped, and -o takes the next argument as the output path.
    while (windex < args.length) {
      warg = args[windex++];
      if (warg.startsWith("-")) {
        if (warg.equals("-a")) {
          time_type = ATIME;
        } else if (warg.equals("-c")) {
          time_type = CTIME;
        } else if (warg.equals("-cr")) {
          time_type = CRTIME;
        } else if (warg.equals("-d")) {
          debug = true;
        } else if (warg.equals("-m")) {
          time_type = MTIME;
        } else if (warg.equals("-o")) {
          outputfilename = args[windex++];
        }
        continue;
      }
      // Steps back so the first positional argument is read again below.
      windex--;
      break;
    } // while
    // At least three positional arguments must remain; any after the third are ignored.
    if ((windex + 3) > args.length) {
        System.err.println(usage());
        return;
    }
    
    // get the parameters and convert them
    
    String ct_s = args[windex++];
    String volume = args[windex++];
    String snapshot = args[windex++];
    if (ct_s.startsWith("/")) {
      // File.lastModified gives milliseconds, or 0 if the file does not exist, so dividing by 1000
      // yields seconds; for example, 5999 ms becomes 5.
      time = new File(ct_s).lastModified() / 1000L;
      if (time == 0) {
        System.err.println("File does not exist: "+ct_s);
        return;
      }
      if (debug)
        System.out.println("file="+ct_s+" time="+time);
    } else {
      try {
        time = Long.parseLong(ct_s);
      } catch (NumberFormatException e) {
        System.err.println("Bad time value: "+ct_s);
        return;
      }
    }
    // A negative number parsed from the argument is rejected with the usage text.
    if (time < 0) {
      System.err.println(usage());
      return;
    }
    //
    // open the files
    //

    InodeFile i;
    try {
      i = new InodeFile(volume,snapshot);
    } catch (FileNotFoundException e) {
      System.err.println("Can't open InodeFile for volume=" + volume +
                         " snapshot=" + snapshot + ", msg=" + e.getMessage());
      return;
    }
    OutputStream out;
    // Standard output is used unless -o was given, and it is not closed at the end.
    if (outputfilename == null)
      out = System.out;
    else {
      try {
        FileOutputStream o = new FileOutputStream(outputfilename);
        out = new BufferedOutputStream(o);
      } catch (IOException e) {
        System.err.println("Unable to open: " + outputfilename +
                           " msg=" + e.getMessage());
       return;
      }
    }

    //
    // run the test
    //

    for (;;) {
      try {
        i.readNext();
      } catch (EOFException ex) {
        break;
      } catch (IOException ex) {
        System.out.println("Exception reading inode file, msg=" +ex.getMessage());
        break;
      }

      // inodes below 96 are not reported
      if (i.currentIsUsed() && inodenum >= InodeFile.FIRST_NONMETA_FILEID) {
                            
        boolean output = false;
        
        // The comparison is strict, so an inode whose time equals the threshold is not printed.
        if (time_type == MTIME) {
          if (i.currentMtime_seconds() > time) output = true;
        } else if (time_type == ATIME) {
          if (i.currentAtime_seconds() > time) output = true;
        } else if (time_type == CTIME) {
          if (i.currentCtime_seconds() > time) output = true;
        } else if (time_type == CRTIME) {
          if (i.currentCrtime_seconds() > time) output = true;
        }
        if (output) {
          // Each match is written as the decimal inode number followed by a newline, encoded with
          // the platform default charset.
          String l = (Integer.toString(inodenum))+"\n";
          byte[] buf = l.getBytes();
          try {
            out.write(buf);
          } catch (IOException ex) {
            System.out.println("Exception writing output file, msg=" +
                               ex.getMessage());
            break;
          }
        }
      } // if in use
      // Counts every record read, used or not, so the count stays aligned with the inode number of
      // the next record.
      inodenum++;
    }
    try {
      i.close();
    } catch (IOException e) {
    }
    // Closing the buffered file stream flushes any matches still held in its buffer.
    if (outputfilename != null) {
      try {
        out.close();
      } catch (IOException e) {
        System.out.println("Exception closing output file, msg=" +
                           e.getMessage());
      }
    }
  }
}
