/*
 * Runs a one-shot SNTP query from the command line and can set the clock from the reply. main
 * parses the flags and resolves the target. It then wires an SntpClient to an InetSntpXport using
 * JavaSntpEncoder, sends one message to the NTP port and waits up to ten seconds. The reply
 * arrives on the transport thread through upcall, which prints the server's date or hands the
 * timing to adjTime, then wakes main through the shared monitor and done_. adjTime averages the
 * skews it gets and changes the clock only when the offset lies between the tolerance and the
 * optional maximum.
 */
package netapp.daemons.sntp;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

import netapp.util.ONTAP;

public class SntpClient implements SntpXportClient {
   /**
    * Passed as max_skew to switch off the upper limit in adjTime.
    */
   static final public long DEFAULT_SKEW = -1;
   /**
    * Offsets smaller than this are left alone when upcall calls adjTime.
    */
   static final public long MINIMUM_SNTP_SKEW = 50; // milliseconds

   static final public long MINIMUM_RFC868_SKEW = 1500; // milliseconds

   protected Object waiter_;
   protected String target_;
   protected boolean setTime_;
   protected PrintStream str_;
   protected boolean verbose_;
   protected int debugLevel_;
   /**
    * Written in upcall and tested in sleep, both while holding the client's lock.
    */
   protected boolean done_;

   /* time info */
   protected long activeOriginateTimestamp_;

   /* client options */
   static final public int HAVE_NOTHING = 0;
   /**
    * Each flag is its own bit, so several can be OR'd into one options word and tested with &.
    */
   static final public int HAVE_VERBOSE = 1;
   static final public int HAVE_SET = 2;
   static final public int HAVE_TARGET = 4;
   static final public int HAVE_DEBUG = 8;
   static final public int HAVE_DEBUG_ALOT = 16;

   public static void main( String[] args ) {
      Thread waiter = Thread.currentThread();
      waiter.setName( "SntpClient" );
      String target = "???";
      int options = HAVE_NOTHING;

      for( int i = 0; i < args.length; i++ ) {
         if( args[ i ].equals( "-target" ) ) {
            // A second -target is a usage error, as is -target with no value after it.
            if( ( options & HAVE_TARGET ) != 0 ) {
               usage( System.err, args[ i ] );
               return;
            }
            if( i + 1 >= args.length ) {
               usage( System.err, args[ i ] );
               return;
            }
            // Pre-increment consumes the value so the loop does not treat it as a flag.
            target = args[ ++i ];
            options |= HAVE_TARGET;
         } else if( args[ i ].equals( "-verbose" ) ) {
            options |= HAVE_VERBOSE;
         } else if( args[ i ].equals( "-debug" ) ) {
            options |= HAVE_DEBUG;
         } else if( args[ i ].equals( "-debug_alot" ) ) {
            options |= HAVE_DEBUG_ALOT;
         } else if( args[ i ].equals( "-set" ) ) {
            options |= HAVE_SET;
         } else {
            // Any unrecognised argument prints the general usage and ends the program.
            usage( System.err );
            return;
         }
      }

      /* make sure that the -target flag is included */
      if( ( options & HAVE_TARGET ) == 0 ) {
         usage( System.err, "-target not specified" );
         return;
      }

      /* don't allow the target to change the time on the simulator */
      if( ( options & HAVE_SET ) != 0 ) {
         // -set is refused when ONTAP reports a simulator, before any network work.
         if( ONTAP.isSimulator() ) {
            usage( System.err, "-set specified on simulator" );
            return;
         }
      }

      InetAddress targetAddress = null;
      try {
         targetAddress = InetAddress.getByName( target );
         boolean setTime = ( options & HAVE_SET ) != 0;
         boolean verbose = ( options & HAVE_VERBOSE ) != 0;
         int debugLevel = 0;
         if( ( options & HAVE_DEBUG ) != 0 ) {
            debugLevel = SntpDebug.DEBUG_NORMAL;
         }
         // Tested after -debug so -debug_alot wins when both are given.
         if( ( options & HAVE_DEBUG_ALOT ) != 0 ) {
            debugLevel = SntpDebug.DEBUG_ALOT;
         }

         SntpClient client =
                  new SntpClient( waiter, target, setTime, System.out,
                                  verbose, debugLevel );
         SntpEncoder encoder = new JavaSntpEncoder();
         SntpXport xport = null;

         encoder.setDebugLevel( debugLevel );
         try {
            xport = new InetSntpXport( encoder );
            xport.setDebugLevel( debugLevel );
            xport.addClient( client );
            xport.startThread();

            SntpMessage m = new SntpMessage();
            // Local send time in milliseconds, taken just before send; upcall pairs it with the
            // arrival time when building SntpClientInfo.
            client.activeOriginateTimestamp_ = System.currentTimeMillis();
            xport.send( m, targetAddress, InetSntpXport.NTP_PORT );

            // Returns on the reply's notify or after 10000 ms; done_ then tells the two apart.
            client.sleep( 10000 );
            if( ! client.done_ ) {
               System.out.println( "No response from " + target );
            }
         } catch( SntpXportException e ) {
            System.out.println( "Transport exception: " + args[ 0 ] );
         } catch( SntpEncoderException e ) {
            System.out.println( "Encoder exception: " + args[ 0 ] );
         } catch( IOException e ) {
            System.out.println( "IOException" );
         } catch( InterruptedException e ) {
            System.out.println( "Interrupt" );
         }

         // Once created, the transport is discarded on every path, which stops its thread and
         // closes the socket.
         if( xport != null ) {
            xport.discard();
         }
      } catch( UnknownHostException e ) {
         System.out.println( "Unknown host: " + target );
      }
   }

   SntpClient( Object w, String target, boolean setTime, PrintStream str,
               boolean verbose, int debugLevel ) {
      waiter_ = w;
      target_ = target;
      setTime_ = setTime;
      str_ = str;
      verbose_ = verbose;
      debugLevel_ = debugLevel;
      done_ = false;
   }

   public synchronized void sleep( long milliseconds )
            throws InterruptedException {
      // done_ is tested under the same lock that upcall holds, so a reply that lands before main
      // gets here skips the wait instead of waiting out the full timeout.
      if( ! done_ )
         wait( milliseconds );
   }

   public synchronized void upcall( SntpXport xport, InetAddress server,
                                    int port, SntpMessage p ) {
      // Arrival time on the local clock, taken first so that conversion and logging do not inflate
      // it.
      long receiveTimestamp = System.currentTimeMillis();

      long convertedTime = SntpDate.convertToDate( p.transmitTimestamp );

      Date date = new Date( convertedTime );

      if( debugLevel_ == SntpDebug.DEBUG_ALOT ) {
         str_.print( "Received upcall containing new time: " );
         str_.println( "referenceTimestamp " + p.referenceTimestamp );
      }
      if( debugLevel_ == SntpDebug.DEBUG_ALOT ) {
         p.print( str_ );
      }
      // With -set the single reply goes to adjTime as a one-element list, with no maximum skew,
      // the 50 ms SNTP tolerance and syslog enabled.
      if( setTime_ ) {
         SntpClientInfo ci = new SntpClientInfo( p, activeOriginateTimestamp_,
                                  receiveTimestamp );
         SntpClientInfo[] cl = new SntpClientInfo[ 1 ];
         cl[ 0 ] = ci;
         adjTime( cl, target_, server, DEFAULT_SKEW, MINIMUM_SNTP_SKEW,
                  str_, true, verbose_, debugLevel_ );
      } else {
         str_.println( "Date: " + date.toString() );
      }

      // Set and notified under the lock, so main either sees done_ in sleep or is woken from its
      // wait.
      done_ = true;
      notify();
   }

   public static boolean adjTime( SntpClientInfo[] infoList, String target,
            InetAddress server, long max_skew, long tolerance_skew,
            PrintStream str, boolean syslogEnabled, boolean verbose,
            int debugLevel ) {
      String actual;

      if( debugLevel == SntpDebug.DEBUG_ALOT ) {
         str.println( "adjTime called with " + infoList.length + " entries " );
      }
      long skewTotal = 0;
      int skewCount = 0;
      long skew = 0;

      for( int i = 0; i < infoList.length; i++ ) {
         // Null slots are skipped, so callers may pass a partly filled array.
         if( infoList[ i ] != null ) {
            SntpClientInfo ci = infoList[ i ];
            // A negative displacement marks a reply taken across a backward clock step; it is
            // logged and left out of both total and count.
            if( ci.displacement < 0 ) {
               ONTAP.syslog( ONTAP.LOG_INFO, "Time update from " + server
                                + " arrived during a backward clock "
                                + " change, ignoring" );
               continue;
            }

            if( debugLevel >= SntpDebug.VERBOSE ) {
               str.println( "Skew according to reply is " + ci.skew );
            }
            skew = ci.skew;
            skewTotal += skew;
            skewCount++;
         }
      }

      // XXX - need to look at throwing away outliers in the
      // timed version

      if( skewCount == 0 ) {
         if( verbose || debugLevel >= SntpDebug.VERBOSE ) {
            System.out.println( "adjTime: no useful updates" );
         }
         return ( false );
      }

      // Compute the average of the skews we received
      long adjustTimeBy = -( skewTotal / skewCount );

      /*
     * Or, maybe we want to use the median? But for now this will
     * work...
     */

      long calculatedMaximumSkew;
      // The average truncates toward zero and its sign flips: skews of 120 and 80 ms average 100,
      // giving adjustTimeBy -100, so the clock moves back 100 ms, and the magnitude 100 is what
      // both thresholds below test.
      if( adjustTimeBy < 0 ) {
         calculatedMaximumSkew = -adjustTimeBy;
      } else {
         calculatedMaximumSkew = adjustTimeBy;
      }

      actual = printableSecs( true, adjustTimeBy );
      if( debugLevel >= SntpDebug.VERBOSE ) {
         str.println( "Average skew is " + actual );
      }

      // Set a new time only if the skew we've got is over a
      // threshold
      if( max_skew != DEFAULT_SKEW
          && calculatedMaximumSkew > max_skew ) {
         // Reached only when a maximum is set and exceeded: with max_skew 1000 and adjustTimeBy
         // -1500, 1500 is over the limit, so a syslog warning is written and the clock stays
         // untouched.
         String maxskew = printableSecs( false, max_skew );
         // If the requested offset is more than
         // "max_skew_when_setting_time" seconds,
         // don't actually do the set but rather warn the user
         // that it is
         // being ignored. If the adjustment is within that
         // limit, then adjust
         // the time for the user.
         long newReportedTime = System.currentTimeMillis() + adjustTimeBy;
         Date newReportedDate = new Date( newReportedTime );
         ONTAP.syslog( ONTAP.LOG_INFO, "NTP server '" + target + "' reports that "
                          + "the time is " + newReportedDate + ",\n"
                          + "but the filer thinks the time is "
                          + new Date( System.currentTimeMillis() ) + ".\n"
                          + "This time offset is too large to cause us "
                          + "to modify the time automatically\n"
                          + "(max allowable skew: " + maxskew + ").  If the "
                          + "time reported by the time server\n" + "is "
                          + "correct, set the filer time using the 'date' "
                          + "command." );
         return ( false );
      }

      // Strictly less: with tolerance 50 an offset of exactly 50 ms is applied, while 49 ms is
      // only reported.
      if( calculatedMaximumSkew < tolerance_skew ) {
         String tolerance = printableSecs( false, tolerance_skew );
         if( verbose ) {
            str.println( "Time offset within tolerance " + "[" + target
                         + "]: " + "actual " + actual + ", tolerance "
                         + tolerance + ", not changing time." );
         }
         if( syslogEnabled ) {
            ONTAP.syslog( ONTAP.LOG_INFO, "Time offset within tolerance " + "["
                             + target + "]: " + "actual " + actual
                             + ", tolerance " + tolerance + ", not "
                             + "changing time." );
         }
         return ( false );
      }

      // Hopefully this works more-or-less atomically

      long oldTime = System.currentTimeMillis();
      ONTAP.adjustTimeMillis( adjustTimeBy );
      // Computed from the reading taken before adjustTimeMillis, not read again, so the report
      // shows the intended new time.
      long newTime = oldTime + adjustTimeBy;
      if( verbose ) {
         str.println( "timed: adjusting time: filer thinks time is "
                      + new Date( oldTime ) + "." );
         str.println( "Time reported by time server " + target + " is "
                      + new Date( newTime ) + " (skew " + actual + ")." );
      }
      if( syslogEnabled ) {
         ONTAP.syslog( ONTAP.LOG_INFO, "timed: adjusting time: filer thinks "
                          + "time is " + new Date( oldTime ) + ".\n"
                          + "Time reported by time server " + target
                          + " is " + new Date( newTime ) + " (skew " + actual
                          + ")." );
      }
      return ( true );
   }

   public static String printableSecs( boolean printPlusMinus,
                                       long milliseconds ) {
      // Zero is not greater than zero, so it prints as "-0.000 secs" when the sign is requested.
      String sign = ( milliseconds > 0 ) ? "+" : "-";
      long amount = ( milliseconds > 0 ) ? milliseconds : -milliseconds;
      // Splits into whole seconds and three decimal digits: 1234 ms gives 1, 2, 3, 4 and "+1.234
      // secs"; 56 ms gives "0.056 secs".
      long secs = amount / 1000;
      amount -= secs * 1000;
      long tenth_seconds = amount / 100;
      amount -= tenth_seconds * 100;
      long hundredth_seconds = amount / 10;
      amount -= hundredth_seconds * 10;
      long thousandth_seconds = amount;
      String temp = "" + secs + "." + tenth_seconds + hundredth_seconds
                    + thousandth_seconds + " secs";
      if( printPlusMinus ) {
         temp = sign + temp;
      }
      return temp;
   }

   /* usage */
   public static void usage( PrintStream os, String extra ) {
      // Variant for a specific error, with the offending flag or message appended.
      os.println( "Usage is incorrect ... " + extra );
   }

   public static void usage( PrintStream os ) {
      os.println( "Usage: SntpClient -target <host> [" + "-verbose] [-set]" );
   }
}
