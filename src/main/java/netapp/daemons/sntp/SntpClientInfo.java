package netapp.daemons.sntp;

/** What one server reply tells of the local clock (RFC 2030), from the
  * local times at which the request was sent and the reply received:
  * the displacement, the time the exchange took on the local clock
  * (negative if the clock was set back meanwhile), and the skew, the
  * local time less the server's, in milliseconds.
  */
public class SntpClientInfo {
   public long displacement;
   public long skew;

   public SntpClientInfo( SntpMessage reply, long sent, long received ) {
      long serverReceived = SntpDate.convertToDate( reply.receiveTimestamp );
      long serverSent = SntpDate.convertToDate( reply.transmitTimestamp );

      displacement = received - sent;
      skew = ( ( sent - serverReceived ) + ( received - serverSent ) ) / 2;
   }
}
