/*
 * Finds files by trying, in order, each directory of a colon-separated path, or just the current
 * directory when the path is null, and returns the first existing match. findFileReader wraps the
 * match in a buffered reader, falling back to the platform default charset if the encoding name is
 * unsupported.
 */
package netapp.mml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class SearchPath {
  private Vector m_dirs;

  public SearchPath(String path) {
    m_dirs = new Vector();

    if (path == null) {
      m_dirs.addElement(".");
    }
    else {
      // Empty entries are dropped, so "a::b" yields a and b, and an empty path yields no
      // directories, making findFile always throw.
      StringTokenizer st = new StringTokenizer(path, ":", false);
      while (st.hasMoreTokens()) {
        m_dirs.addElement(st.nextToken());
      }
    }
  }

  public File findFile(String fileName) throws FileNotFoundException {
    for (Enumeration e = m_dirs.elements(); e.hasMoreElements();) {
      String dirName = (String) e.nextElement();

      try {
        File f = new File(dirName, fileName);
        if (f.exists()) {
          return f;
        }
      }
      catch (Exception ex) {
      }
    }
    throw new FileNotFoundException("Could not find file " + fileName);
  }

  public Reader findFileReader(String fileName) throws FileNotFoundException {
    return findFileReader(fileName, "UTF8");
  }

  public Reader findFileReader(String fileName, String encoding)
         throws FileNotFoundException {
    File f = findFile(fileName);
    InputStreamReader isr;
    try {
      isr = new InputStreamReader(new FileInputStream(f), encoding);
    }
    catch (UnsupportedEncodingException e) {
      isr = new InputStreamReader(new FileInputStream(f));
    }
    return new BufferedReader(isr);
  }
}
