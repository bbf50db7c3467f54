/*
 * Sends SNTP messages over UDP and receives replies on a background thread, converting bytes to
 * messages through a pluggable SntpEncoder. A constructor opens the socket and creates the
 * receiving thread but does not start it, so startThread must follow. run then loops on receive,
 * decode and clientUpcall until discard sets discard_ and closes the socket. send may be called
 * from other threads and shares sock_ with the receiver. xportState_ moves from S_NEW to S_RUNNING
 * when run begins and to S_DONE when it returns, which is what done reports.
 */
package netapp.daemons.sntp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class InetSntpXport extends SntpXport implements Runnable {
   /* Java implementation - inet SNTP protocol stack */
   static final public int NTP_PORT    = 123;
   /**
    * JavaRfc868Encoder compares the local port with RFC868_PORT to decide whether it acts as the
    * server or the client side.
    */
   static final public int RFC868_PORT = 37;

   /**
    * Size of the receive buffer; DatagramSocket.receive truncates any longer datagram to this many
    * bytes.
    */
   static final public int SNTP_PACKET_SZ = 1024;

   /* states */
   static final protected int S_NEW = 0;
   static final protected int S_RUNNING = 1;
   static final protected int S_DONE = 2;

   /* transport */
   protected volatile DatagramSocket sock_;

   /* thread for receiving packets */
   protected Thread xportThread_;

   protected SntpEncoder encoder_;
   protected int port_;

   /**
    * Set by discard and read by the receiving thread on each pass; volatile so the loop sees the
    * change without locking.
    */
   protected volatile boolean discard_;

   protected int xportState_;

   /* transport stats */
   public InetSntpXportStats stats_;

   /* public methods */
   public InetSntpXport( SntpEncoder encoder )
            throws SntpXportException {
      try {
         xportState_ = S_NEW;
         String threadName = Thread.currentThread().getName();
         threadName += "_InetSntp_";
         // stats_ is created before the socket so every catch block below can count into it.
         stats_ = new InetSntpXportStats();
         encoder_ = encoder;
         // With no port argument the socket binds any free local port, which port_ records and the
         // thread name includes: caller thread "main" on port 50123 gives "main_InetSntp_50123".
         sock_ = new DatagramSocket();
         port_ = sock_.getLocalPort();

         discard_ = false;
         // The thread is only created here; nothing is received until startThread runs it.
         xportThread_ = new Thread( this, threadName + port_ );
      } catch( SocketException e ) {
         stats_.nSocketException++;
         if( debugLevel_ >= SntpDebug.VERBOSE ) {
            System.out.println( "Socket exception in InetSntpXport: "
                                + e.toString() + "\n" + "Encoder: " + encoder );
         }
         throw ( new SntpXportException( "Socket exception: " + e.toString() ) );
      } catch( IllegalThreadStateException e ) {
         stats_.nIllegalThreadStateException++;
         throw ( new SntpXportException( "Thread state exception"
                                         + e.toString() ) );
      } catch( Exception e ) {
         stats_.nUnknownException++;
         throw ( new SntpXportException( e.toString() ) );
      }
   }

   public InetSntpXport( SntpEncoder encoder, int port )
            throws SntpXportException {
      try {
         xportState_ = S_NEW;
         stats_ = new InetSntpXportStats();
         encoder_ = encoder;
         // Binds the given port, such as NTP_PORT for a server; a port already in use, or one the
         // process may not bind, fails here with SocketException, while port 0 picks a free port
         // that getLocalPort then reports.
         sock_ = new DatagramSocket( port );
         port_ = sock_.getLocalPort();

         discard_ = false;
         xportThread_ = new Thread( this );
      } catch( SocketException e ) {
         stats_.nSocketException++;
         System.out.println( "Socket exception in InetSntpXport: "
                             + e.toString() + "\n" + "Encoder: " + encoder
                             + " Port: " + port );
         throw ( new SntpXportException( "SocketException" + e.toString() ) );
      } catch( IllegalThreadStateException e ) {
         stats_.nIllegalThreadStateException++;
         throw ( new SntpXportException( "Thread state exception"
                                         + e.toString() ) );
      } catch( Exception e ) {
         stats_.nUnknownException++;
         throw ( new SntpXportException( e.toString() ) );
      }
   }

   public void send( SntpMessage sm, InetAddress hs, int hp )
            throws SntpXportException, SntpEncoderException, IOException {
      // sock_ is null once discard has run, so a send after discard fails here rather than at the
      // socket.
      if( sock_ == null ) {
         stats_.nSntpXportException++;
         throw ( new SntpXportException( "Socket uninitialized" ) );
      }

      try {
         // The encoder picks the wire format: JavaSntpEncoder returns an SntpMessage.MIN_LENGTH
         // header, JavaRfc868Encoder returns 4 bytes.
         byte[] encoded = encoder_.encode( this, sm );

         if( debugLevel_ == SntpDebug.DEBUG_ALOT ) {
            DumpBytes.dump( encoded, 0, encoded.length, 0 );
         }

         /***
            * Send encoded packet to host
            ***/

         DatagramPacket dgram =
                  new DatagramPacket( encoded, encoded.length, hs, hp );
         sock_.send( dgram );
      } catch( SntpEncoderException e ) {
         // Encoder errors keep their own type; any other failure, including an IOException from
         // the socket, reaches the caller wrapped as an SntpXportException.
         stats_.nSntpEncoderException++;
         throw e;
      } catch( Exception e ) {
         stats_.nUnknownException++;
         throw ( new SntpXportException( e.toString() ) );
      }
   }

   public String type() {
      return ( "UDP/IP" );
   }

   /**
    * Synchronized so that of two concurrent discards only the first finds sock_ non-null and
    * closes it; run never takes this lock.
    */
   public synchronized void discard() {
      if( debugLevel_ == SntpDebug.DEBUG_ALOT ) {
         System.out.println( "InetSntpXport.discard called on " + this
                             + "xportThread_ " + xportThread_ );
      }
      // Set first so the receive loop stops at its next check without delivering another message.
      discard_ = true;

      /* unregister self from events */

      try {
         // A failure while unregistering is ignored so that the thread and socket are still shut
         // down.
         resetClient();
      } catch( Exception e ) {}

      // interrupt the receiving thread before the socket is closed;
      // it clears xportThread_ when it ends

      Thread thread = xportThread_;
      // Testing the local copy means the receiving thread clearing the field right after the check
      // cannot cause a null dereference at interrupt.
      if( thread != null ) {
         if( debugLevel_ == SntpDebug.DEBUG_ALOT ) {
            System.out.println( "calling interrupt" );
         }
         thread.interrupt();
      }

      if( sock_ != null ) {
         if( debugLevel_ == SntpDebug.DEBUG_ALOT ) {
            System.out.println( "calling close" );
         }
         // Closing the socket makes a receive blocked in run throw a SocketException, which run
         // counts as an IOException before it sees discard_ and leaves the loop.
         sock_.close();
         sock_ = null;
      }
   }

   public void startThread() {
      // Call once after construction: Thread.start throws IllegalThreadStateException on a second
      // call, and once run ends xportThread_ is null.
      xportThread_.start();
   }

   public void run() {
      // One buffer and packet serve every receive, so each datagram overwrites the array the
      // previous message was decoded from.
      byte[] rcvBuf = new byte[ SNTP_PACKET_SZ ];
      DatagramPacket rcvPacket = new DatagramPacket( rcvBuf, SNTP_PACKET_SZ );

      xportState_ = S_RUNNING;
      if( debugLevel_ == SntpDebug.DEBUG_ALOT ) {
         System.out.println( "xportThread_ " + xportThread_ + " started" );
      }

      while( !discard_ ) {
         // discard nulls sock_ after closing it, so this catches a discard that completed between
         // passes.
         if( sock_ == null ) {
            break; // sock was closed in discard
         }
         try {
            if( debugLevel_ == SntpDebug.DEBUG_ALOT ) {
               System.out.println( "InetSntpXport.run: waiting on receive" );
            }
            sock_.receive( rcvPacket );
            // A close in discard normally surfaces as an exception, but a datagram that arrived
            // just before discard_ was set is dropped here.
            if( discard_ ) {
               if( debugLevel_ == SntpDebug.DEBUG_ALOT ) {
                  System.out.println( "InetSntpXport.run: discard after rcv" );
               }
               break;
            }

            System.currentTimeMillis();

            SntpMessage sm =
                     encoder_.decode( this, rcvPacket.getData() );

            if( debugLevel_ == SntpDebug.DEBUG_ALOT ) {
               System.out.print( "Received time from "
                                 + rcvPacket.getAddress() + "/"
                                 + rcvPacket.getPort() + ": " );
               sm.printTime( System.out, "receiveTimestamp",
                                 sm.receiveTimestamp );
               System.out.println();
            }

            // Checked again because decoding takes time; a discard in that window suppresses the
            // upcall.
            if( discard_ ) {
               if( debugLevel_ == SntpDebug.DEBUG_ALOT ) {
                  System.out.println( "InetSntpXport.run: discard before "
                                      + "upcall" );
               }
               break;
            }

            // The sender's address and port travel with the message so the client knows which
            // server replied.
            clientUpcall( rcvPacket.getAddress(), rcvPacket.getPort(), sm );
         } catch( IOException e ) {
            if( debugLevel_ == SntpDebug.DEBUG_ALOT ) {
               System.out.println( "InetSntpXport.run: IOException received" );
            }
            // Each error ends only the current pass: it is counted and the loop returns to
            // receive, so one malformed datagram does not stop the transport.
            stats_.nIOException++;
         } catch( SntpEncoderException e ) {
            if( debugLevel_ == SntpDebug.DEBUG_ALOT ) {
               System.out.println( "InetSntpXport.run: "
                                   + "SntpEncoderException rcved" );
            }
            stats_.nSntpEncoderException++;
         } catch( Exception e ) {
            if( debugLevel_ == SntpDebug.DEBUG_ALOT ) {
               System.out.println( "InetSntpXport.run: Exception received" );
            }
            stats_.nUnknownException++;
         }
      }
      if( debugLevel_ == SntpDebug.DEBUG_ALOT ) {
         System.out.println( "xportThread_ " + xportThread_ + " exiting"
                             + ", discard_ " + discard_ );
      }
      try {
         // discard may have set discard_ without yet closing the socket; a second close of a
         // DatagramSocket has no effect, and any error here is ignored.
         if( sock_ != null ) {
            sock_.close();
         }
      } catch( Exception e ) {}
      xportThread_ = null;

      // Set last so done turns true only after the socket is closed and xportThread_ cleared.
      xportState_ = S_DONE;
      if( debugLevel_ == SntpDebug.DEBUG_ALOT ) {
         System.out.println( "xportThread_ done" );
      }
      return;
   }

   public int getLocalPort() {
      // Port recorded at construction; still returned after discard has closed the socket.
      return ( port_ );
   }

   public boolean done() {
      if( xportThread_ != null && debugLevel_ == SntpDebug.DEBUG_ALOT ) {
         System.out.println( "done: xportThread_ " + xportThread_ + "state: "
                             + xportState_ );
      }
      // True only after run has returned; a transport whose thread never started stays at S_NEW
      // and reports false.
      if( xportState_ != S_DONE ) {
         return ( false );
      } else {
         return ( true );
      }
   }
}
