/*
 * Debug-level constants; VERBOSE and DEBUG_NORMAL share the value 1.
 */
package netapp.daemons.sntp;

public class SntpDebug {
   public static final int VERBOSE = 1;
   public static final int DEBUG_NORMAL = 1;
   public static final int DEBUG_ALOT = 2;

}
