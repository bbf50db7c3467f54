/*
 * Debug client for a transport: every message handed to upcall is printed to the given stream,
 * headed by the sender's address and port and the receiving transport's local port.
 */
package netapp.daemons.sntp;

import java.io.PrintStream;
import java.net.InetAddress;

/** Prints each message that reaches a transport, and its sender */
public class DebugXportClient implements SntpXportClient {
   protected PrintStream str_;

   public DebugXportClient( PrintStream str ) {
      str_ = str;
   }

   public void upcall( SntpXport xport, InetAddress from, int fromPort,
                       SntpMessage message ) {
      str_.println( "Message from " + from.getHostAddress() + "/" + fromPort
                    + " on port " + xport.getLocalPort() + ":" );
      message.print( str_ );
   }
}
