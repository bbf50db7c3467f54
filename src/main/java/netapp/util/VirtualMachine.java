package netapp.util;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Provides access to information specific to the
 * Java Virtual Machine.
 *
 *
 */
public final class VirtualMachine {

   /**
    * Minimum stack size allowed.
    */
   private static final int MIN_STACK = 24 * 1024;

   /**
    * Maximum stack size allowed.
    */
   private static final int  MAX_STACK = 1024 * 1024;

   /**
    * Dont allow this class to be created.
    */
   private VirtualMachine() { }

   /**
    * Changes the current working directory.
    *
    * @param dirname Path of directory to make current directory.
    *
    * @exception IOException if not a directory or a problem encountered.
    *
    */
   public static void setCwd(String dirname) throws IOException {
      SecurityManager sm = System.getSecurityManager();
      if (sm != null) {
         // The permission check runs before any filesystem access, with the target name built from
         // dirname as given.
         sm.checkSecurityAccess("cwd:"+dirname);
      }
      File f = new File(dirname);
      if (!f.isDirectory()) {
         throw new IOException("Not a directory: "+dirname);
      }

      // The native call gets the canonical path, so relative paths and links are resolved first. A
      // nonzero return means the change failed.
      int retval = setCwd0(f.getCanonicalPath());
      if (retval != 0) {
         throw new IOException("Can't change directory: "+dirname);
      }
   }

   /**
    * Appends to the system property 'java.class.path'.
    *
    * @param Path to append to the classpath; if null, then simply
    *             return the current classpath.
    *
    * @return The resulting classpath.
    *
    * @exception IOException if the path doesn't exist or a problem encountered.
    * @exception SecurityException if the SecurityManager won't allow it.
    *
    */
   public static String classpath(String path) throws IOException {
      SecurityManager sm = System.getSecurityManager();
      if (sm != null) {
         sm.checkSecurityAccess("classpath:"+path);
      }

      // A null path skips the existence check and simply returns the current class path.
      if (path != null && !(new File(path)).exists()) {
         throw new IOException("Path doesn't exist");
      }

      // did it change?
      Hashtable props = System.getProperties();
      String oldpath = (String) props.get("java.class.path");
      if (path == null) {
         return oldpath;
      }
      // Compares exact strings, so the same directory written differently, for example relative or
      // with a trailing separator, is appended again.
      StringTokenizer st = new StringTokenizer(oldpath, File.pathSeparator);
      while (st.hasMoreTokens()) {
         if (path.equals(st.nextToken())) {
            // already present
            return oldpath;
         }
      }

      String newpath = classpath0(path);
      if (newpath == null) {
         throw new IOException("Can't change path.");
      }

      // set the system property
      props.put("java.class.path", newpath);

      return newpath;
   }

   /**
    * Sets the size of the stack for all future threads that
    * are created. Stack size must be between {@link #MIN_STACK}
    * and {@link #MAX_STACK}.
    */
   public static void setStackSize(int size) throws Exception {
      // The bounds are inclusive, 24576 to 1048576. Out-of-range sizes are rejected before the
      // security check.
      if (size < MIN_STACK || size > MAX_STACK) {
         throw new Exception("Bad stack size "+size);
      }

      // if we have a SecurityManager, ask it if we can
      // change the stack size
      SecurityManager sm = System.getSecurityManager();
      if (sm != null) {
         sm.checkSecurityAccess("StackSize");
      }

      // A nonzero return from the native call means the size was not applied.
      int retval = setStackSize0(size);
      if (retval != 0) {
         throw new Exception("Can't set stack size "+size);
      }
   }

   /**
    * Gets the current stack size.
    * Can be set via {@link #setStackSize(int)}.
    *
    * @return The size of the current stack.
    *
    */
   public static int getStackSize() {
      return getStackSize0();
   }

   /**
    * Dumps all thread stacks.
    */
   public native static void dumpThreads();

   /**
    * Dumps all objects locked on monitors.
    */
   public native static void dumpMonitors();

   /**
    * Dumps all objects still on heap.
    */
   public native static void dumpHeap();

   // Tries to append a path to the class path; returns the new class path or null.
   native private static String classpath0(String path);

   // Tries to set the current working directory of Java.
   native private static int setCwd0(String path);

   // Tries to set the stack size.
   native private static int setStackSize0(int size);

   // Tries to get the stack size.
   native private static int getStackSize0();
}
