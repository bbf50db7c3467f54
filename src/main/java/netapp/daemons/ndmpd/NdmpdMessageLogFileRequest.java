package netapp.daemons.ndmpd;

import java.io.IOException;

/**
 * This class handles the NDMP log file messages.
 */
class NdmpdMessageLogFileRequest extends NdmpdMessage
{
  // Private data
  private String name;
  /**
   * This field hides the inherited name, so super.name holds "NDMP_LOG_FILE" and this.name holds
   * the file name.
   */
  private int err;

  /**
   * Creates an NdmpdMessageLogFileRequest object
   */
  protected NdmpdMessageLogFileRequest (NdmpdOutput output, 
                                        String name, int err)
  {
    super ();
    this.method = NdmpCons.NDMP_LOG_FILE;
    super.name = "NDMP_LOG_FILE";
    this.name = name;
    this.err  = err;
    this.output = output;
  }

  // nothing to read for an outgoing request
  protected void readBody () 
    throws IOException {

  }

  // send the request
  protected void execute () 
    throws IOException {

    synchronized (output) {
      output.markStartRec ();
      writeHeader();
      output.putString (name);
      // Below version 3, a zero short sits between the file name and the error code.
      if (version < 3) {
        output.putShort (new Integer(0).shortValue());
      }
      output.putLong (err);
      output.markEndRec ();
    }
  }

  // write the request to the log
  protected void writeLog (NdmpDebug log) {
    log.println (20, "Message " + super.name + " sent");
    printHeader (log);
    log.println (30, "File name: " + name);
    // err is used as an index into ErrStrings, so it must be a valid error code.
    log.println (30, "File error: " + NdmpCons.ErrStrings[err]);
  }
}
