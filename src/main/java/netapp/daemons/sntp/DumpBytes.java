package netapp.daemons.sntp;

/** Prints bytes in hex on standard output, 16 to a line, each line
  * headed by the offset of its first byte, counted from base.
  */
public class DumpBytes {
   public static void dump( byte[] data, int off, int len, int base ) {
      StringBuffer line = new StringBuffer();
      for( int i = 0; i < len; i++ ) {
         if( i % 16 == 0 ) {
            if( i > 0 ) {
               System.out.println( line );
               line.setLength( 0 );
            }
            line.append( String.format( "%04x:", base + i ) );
         }
         line.append( String.format( " %02x", data[ off + i ] & 0xff ) );
      }
      System.out.println( line );
   }
}
