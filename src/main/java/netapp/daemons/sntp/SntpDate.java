package netapp.daemons.sntp;

/** Converts between NTP times (seconds since January 1 1900, unsigned,
  * in the upper 32 bits, and the fraction of a second in the lower 32)
  * and Java times (milliseconds since January 1 1970).
  */
public class SntpDate {
   /* seconds from 1900 to 1970 */
   static final public long OFFSET_1900_TO_1970 = 2208988800L;

   public static long convertToDate( long ntpTime ) {
      long seconds = ntpTime >>> 32;
      long fraction = ntpTime & 0xffffffffL;
      return ( ( seconds - OFFSET_1900_TO_1970 ) * 1000
               + ( ( fraction * 1000 ) >>> 32 ) );
   }

   public static long convertToNtpTime( long milliseconds ) {
      long seconds = Math.floorDiv( milliseconds, 1000L ) + OFFSET_1900_TO_1970;
      long fraction = ( Math.floorMod( milliseconds, 1000L ) << 32 ) / 1000;
      return ( ( seconds << 32 ) | fraction );
   }
}
