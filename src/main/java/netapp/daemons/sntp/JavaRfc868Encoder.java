/*
 * Codes RFC 868 time messages, whose payload is one 4-byte count of seconds, and picks a side by
 * the transport's local port. On RFC868_PORT it acts as the server: decode builds a client-mode
 * request without reading the data, and encode writes the seconds half of the transmit timestamp.
 * On any other port it acts as the client: encode sends four zero bytes as the request, and decode
 * turns the reply into a server-mode message carrying the seconds in both receive and transmit
 * timestamps.
 */
package netapp.daemons.sntp;

public class JavaRfc868Encoder extends SntpEncoder {
   protected SntpTypeEncoder typeEncoder_;

   public JavaRfc868Encoder() {
      typeEncoder_ = SntpTypeEncoder.getEncoder();
   }

   public SntpMessage decode( SntpXport x, byte[] data )
            throws SntpEncoderException {
      InetSntpXport xport;
      try {
         // Only InetSntpXport exposes the local port this codec switches on; any other transport
         // is refused with an SntpEncoderException.
         xport = ( InetSntpXport ) x;
      } catch( Exception e ) {
         throw ( new SntpEncoderException( e.toString() ) );
      }
      if( debugLevel_ == SntpDebug.DEBUG_ALOT ) {
         System.out.println( "rfc868 message:" );
         DumpBytes.dump( data, 0, 48, 0 );
      }

      SntpMessage message = new SntpMessage();

      if( xport.getLocalPort() == InetSntpXport.RFC868_PORT ) {
         message.leapIndicator = SntpMessage.LI_ALARM;
         message.version = SntpMessage.NTP_V4;
         message.mode = SntpMessage.MODE_CLIENT;
      } else {
         long ntpTime = typeEncoder_.decodeInt( data, 0 );
         // Moves the 32-bit seconds into the upper half of the 64-bit NTP timestamp and leaves the
         // fraction zero; sign-extension bits from the int are shifted out.
         ntpTime <<= 32;
         message.leapIndicator = SntpMessage.LI_NO_WARNING;
         message.version = SntpMessage.NTP_V4;
         message.mode = SntpMessage.MODE_SERVER;
         message.stratum = 0;
         message.poll = 0;
         message.precision = 0;
         message.rootDelay = 65536;
         message.rootDispersion = 65536;
         message.referenceId = 0;
         message.referenceTimestamp = 0;
         message.originateTimestamp = 0;
         message.receiveTimestamp = ntpTime;
         message.transmitTimestamp = ntpTime;
      }

      // XXX - what about the other stuff in the message
      //       that isn't specified in RFC868?

      return ( message );
   }

   public byte[] encode( SntpXport x, SntpMessage sm )
            throws SntpEncoderException {
      byte data[] = new byte[ 4 ];

      InetSntpXport xport;
      try {
         xport = ( InetSntpXport ) x;
      } catch( Exception e ) {
         throw ( new SntpEncoderException( e.toString() ) );
      }

      // Keep the upper 32 bits of the timestamp: whole seconds
      // since January 1 1900
      if( xport.getLocalPort() == InetSntpXport.RFC868_PORT ) {
         long time = ( sm.transmitTimestamp >> 32 );
         // The shift is arithmetic, so the mask clears copied sign bits: 0x8000000012345678 >> 32
         // is 0xFFFFFFFF80000000, masked to 0x80000000.
         time &= 0x00000000ffffffffL;
         typeEncoder_.encodeInt( data, 0, ( int ) time );
      } else {
         int value = 0;
         typeEncoder_.encodeInt( data, 0, value );
      }
      return ( data );
   }

}
