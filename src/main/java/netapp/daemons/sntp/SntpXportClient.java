package netapp.daemons.sntp;

import java.net.InetAddress;

/** A client of a transport: the transport hands it each message it
  * receives, with the sender's address and port.
  * @see SntpXport
  */
public interface SntpXportClient {
   public void upcall( SntpXport xport, InetAddress from, int fromPort,
                       SntpMessage message );
}
