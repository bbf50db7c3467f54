package netapp.daemons.sntp;

import java.net.InetAddress;

/** The server role of the time daemon: answers each client request
  * that reaches its transport with the current time.  On the SNTP
  * transport the answer is a server message (RFC 2030); the RFC 868
  * transport sends the whole seconds of its transmit time.
  */
public class ServerXportClient implements SntpXportClient {
   /* the filer's own clock, with the stratum that servers give a local
      clock; it counts milliseconds: about 2^-10 seconds */
   static final public byte STRATUM = 10;
   static final public byte PRECISION = -10;

   public void upcall( SntpXport xport, InetAddress client, int port,
                       SntpMessage request ) {
      if( request.mode != SntpMessage.MODE_CLIENT ) {
         return;
      }
      long now = SntpDate.convertToNtpTime( System.currentTimeMillis() );
      SntpMessage reply = new SntpMessage( SntpMessage.LI_NO_WARNING,
                               request.version, SntpMessage.MODE_SERVER,
                               STRATUM, request.poll,
                               PRECISION, 0, 0, 0, now,
                               request.transmitTimestamp, now, now, 0,
                               null );
      try {
         xport.send( reply, client, port );
      } catch( Exception e ) {
         // the transport counts it; the client asks again
      }
   }
}
