/*
 * Converts between SntpMessage and the fixed NTP header: a flags byte, three single-byte fields,
 * three 32-bit words at offsets 4, 8 and 12, and four 64-bit timestamps at 16, 24, 32 and 40,
 * ending at byte 48. Both directions share one SntpTypeEncoder for integer and timestamp layout.
 * Bytes beyond the header are ignored on decode and never written on encode.
 */
package netapp.daemons.sntp;

public class JavaSntpEncoder extends SntpEncoder {
   protected SntpTypeEncoder typeEncoder_;

   public JavaSntpEncoder() {
      typeEncoder_ = SntpTypeEncoder.getEncoder();
   }

   public SntpMessage decode( SntpXport x, byte[] data )
            throws SntpEncoderException {
      // Arrays shorter than MIN_LENGTH are rejected before any field is read.
      if( data.length < SntpMessage.MIN_LENGTH ) {
         throw ( new SntpEncoderException( "Message too short" ) );
      }

      if( debugLevel_ == SntpDebug.DEBUG_ALOT ) {
         System.out.println( "NTP message:" );
         DumpBytes.dump( data, 0, SntpMessage.MIN_LENGTH, 0 );
      }

      byte transmitted_flags = data[ 0 ];

      // The first byte packs leap indicator in bits 7-6, version in 5-3 and mode in 2-0: 0x1B,
      // binary 00 011 011, gives 0, 3 and 3. The mask after each shift drops sign bits carried in
      // from the signed byte.
      byte leapIndicator = ( byte ) ( ( transmitted_flags >> 6 ) & 0x03 );
      byte version = ( byte ) ( ( transmitted_flags >> 3 ) & 0x07 );
      byte mode = ( byte ) ( transmitted_flags & 0x07 );
      byte stratum = data[ 1 ];
      byte poll = data[ 2 ];
      byte precision = data[ 3 ];
      int rootDelay = typeEncoder_.decodeInt( data, 4 );
      int rootDispersion = typeEncoder_.decodeInt( data, 8 );
      int referenceId = typeEncoder_.decodeInt( data, 12 );
      long referenceTimestamp = typeEncoder_.decodeTime( data, 16 );
      long originateTimestamp = typeEncoder_.decodeTime( data, 24 );
      long receiveTimestamp = typeEncoder_.decodeTime( data, 32 );
      long transmitTimestamp = typeEncoder_.decodeTime( data, 40 );
      byte[] extra = null;

      SntpMessage message = new SntpMessage( leapIndicator, version, mode,
                               stratum, poll, precision, rootDelay,
                               rootDispersion, referenceId,
                               referenceTimestamp, originateTimestamp,
                               receiveTimestamp, transmitTimestamp, 0,
                               extra );
      return ( message );
   }

   public byte[] encode( SntpXport x, SntpMessage sm )
            throws SntpEncoderException {
      byte data[] = new byte[ SntpMessage.MIN_LENGTH ];

      // & binds tighter than |, so each field is masked before the three are joined; a version
      // above 7 loses its high bits instead of spilling into the leap bits.
      data[ 0 ] = ( byte ) ( ( sm.leapIndicator << 6 ) & 0xc0 |
                   ( sm.version << 3 ) & 0x38 |
                   ( sm.mode ) & 0x07 );
      data[ 1 ] = sm.stratum;
      data[ 2 ] = sm.poll;
      data[ 3 ] = sm.precision;

      if( debugLevel_ == SntpDebug.DEBUG_ALOT ) {
         System.out.println( "Encoded NTP message:" );
         DumpBytes.dump( data, 0, data.length, 0 );
      }

      typeEncoder_.encodeInt( data, 4, sm.rootDelay );
      typeEncoder_.encodeInt( data, 8, sm.rootDispersion );
      typeEncoder_.encodeInt( data, 12, sm.referenceId );

      typeEncoder_.encodeTime( data, 16, sm.referenceTimestamp );
      typeEncoder_.encodeTime( data, 24, sm.originateTimestamp );
      typeEncoder_.encodeTime( data, 32, sm.receiveTimestamp );
      typeEncoder_.encodeTime( data, 40, sm.transmitTimestamp );

      return ( data );
   }
}
