package netapp.daemons.sntp;

/** Encodes and decodes the types of the SNTP wire format, always in
  * network (big-endian) order: 32-bit integers, and 64-bit NTP times,
  * whose upper 32 bits are the seconds since January 1 1900 and whose
  * lower 32 bits are the fraction of a second.
  */
public class SntpTypeEncoder {
   static private SntpTypeEncoder encoder_ = new SntpTypeEncoder();

   public static SntpTypeEncoder getEncoder() {
      return ( encoder_ );
   }

   public int decodeInt( byte[] data, int off ) {
      return ( ( data[ off ] & 0xff ) << 24 | ( data[ off + 1 ] & 0xff ) << 16
               | ( data[ off + 2 ] & 0xff ) << 8 | ( data[ off + 3 ] & 0xff ) );
   }

   public long decodeTime( byte[] data, int off ) {
      return ( ( ( long ) decodeInt( data, off ) << 32 )
               | ( decodeInt( data, off + 4 ) & 0xffffffffL ) );
   }

   public void encodeInt( byte[] data, int off, int value ) {
      for( int i = 3; i >= 0; i-- ) {
         data[ off + i ] = ( byte ) value;
         value >>= 8;
      }
   }

   public void encodeTime( byte[] data, int off, long time ) {
      encodeInt( data, off, ( int ) ( time >> 32 ) );
      encodeInt( data, off + 4, ( int ) time );
   }
}
