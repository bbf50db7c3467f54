package netapp.daemons.ndmpd;

import java.io.IOException;

/**
 * This class handles the NDMP log message request.
 */
class NdmpdMessageLogMessageRequest extends NdmpdMessage
{
  // Private data
  private int logType;
  private int messageId;
  private String entry;

  /**
   * Creates an NdmpdMessageLogMessageRequest object
   */
  protected NdmpdMessageLogMessageRequest (NdmpdOutput output, 
                                           int logType, int messageId,
                                           String entry)
  {
    super ();
    this.method = NdmpCons.NDMP_LOG_MESSAGE;
    this.name = "NDMP_LOG_MESSAGE";
    this.logType = logType;
    this.messageId = messageId;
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

    // Lock output so no other writer can interleave with this record.
    synchronized (output) {
      output.markStartRec ();
      writeHeader();
      // Field order is log type, message id, then the entry text.
      output.putLong (logType);
      output.putLong (messageId);
      output.putString (entry);
      output.markEndRec ();
    }
  }

  // write the request to the log
  protected void writeLog (NdmpDebug log) {
    // Level 20 logs that the message was sent; level 30 logs each field.
    log.println (20, "Message " + name + " sent");
    printHeader (log);
    log.println (30, "Log type: " + logType);
    log.println (30, "Message id: " + messageId);
    log.println (30, "Log message: " + entry);
  }
}
