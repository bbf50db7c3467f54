package netapp.daemons.ndmpd;

import java.io.IOException;

/**
 * This class handles the NDMP debug messages.
 */
class NdmpdMessageLogDebugRequest extends NdmpdMessage
{
  // Private data
  private int level;
  private String message;

  /**
   * Creates an NdmpdMessageLogDebugRequest object
   */
  protected NdmpdMessageLogDebugRequest (NdmpdOutput output,
                                         int level, String message)
  {
    // Sets the method code and name that writeHeader and writeLog use. Output is the stream this
    // request writes to.
    super ();
    this.method = NdmpCons.NDMP_LOG_DEBUG;
    this.name = "NDMP_LOG_DEBUG";
    this.level = level;
    this.message = message;
    this.output = output;
  }

  // nothing to read for an outgoing request
  protected void readBody () 
    throws IOException {

  }

  // send the request
  protected void execute () 
    throws IOException {

    // Holding the output lock keeps the header and body together as one record when other threads
    // write to the same output.
    synchronized (output) {
      output.markStartRec ();
      writeHeader();
      // The body is the level followed by the message text, in this order.
      output.putLong (level);
      output.putString (message);
      output.markEndRec ();
    }
  }

  // write the request to the log
  protected void writeLog (NdmpDebug log) {
    log.println (20, "Message " + name + " sent");
    printHeader (log);
    log.println (30, "Level: " + level);
    log.println (30, "Log message: " + message);
  }
}
