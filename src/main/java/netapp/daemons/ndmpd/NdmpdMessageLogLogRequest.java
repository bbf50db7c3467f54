package netapp.daemons.ndmpd;

import java.io.IOException;

/**
 * This class handles the NDMP log message.
 */
class NdmpdMessageLogLogRequest extends NdmpdMessage
{
  // Private data
  private String entry;

  /**
   * Creates an NdmpdMessageLogLogRequest object
   */
  protected NdmpdMessageLogLogRequest (NdmpdOutput output, String entry)
  {
    super ();
    this.method = NdmpCons.NDMP_LOG_LOG;
    this.name = "NDMP_LOG_LOG";
    this.entry = entry;
    this.output = output;
  }

  // nothing to read for an outgoing request
  protected void readBody () 
    throws IOException {

  }

  // send the request
  protected void execute () 
    throws IOException {

    // The lock spans markStartRec through markEndRec so the record is written as one unit.
    synchronized (output) {
      output.markStartRec ();
      writeHeader();
      // The body is only the entry string after the header.
      output.putString (entry);
      output.markEndRec ();
    }
  }

  // write the request to the log
  protected void writeLog (NdmpDebug log) {
    log.println (20, "Message " + name + " sent");
    printHeader(log);
    log.println (30, "Log message: " + entry);
  }
}
