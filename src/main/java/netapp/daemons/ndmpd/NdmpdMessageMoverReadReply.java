package netapp.daemons.ndmpd;

import java.io.IOException;

/**
 * This class handles the NDMP mover read reply.
 */
class NdmpdMessageMoverReadReply extends NdmpdMessage
{
  // Private data
  private NdmpdMover ndmpdMover;
  private long offset;
  private long length;
  private int errcode;

  /**
   * Creates an NdmpdMessageMoverReadReply object
   */
  protected NdmpdMessageMoverReadReply (int version, NdmpdMover ndmpdMover,
                                        NdmpdInput input, NdmpdOutput output)
  {
    super (version);
    this.method = NdmpCons.NDMP_MOVER_READ;
    this.name = "NDMP_MOVER_READ";
    this.ndmpdMover = ndmpdMover;
    this.input = input;
    this.output = output;
  }

  // read the message body
  protected void readBody () 
    throws IOException {

    // Offset and length each arrive as two longs, high half first, which toLong joins.
    offset = NdmpCons.toLong(input.getLong(), input.getLong());
    length = NdmpCons.toLong(input.getLong(), input.getLong());
  }

  // execute the request
  protected void execute () 
    throws IOException {

    // A read is accepted only when the mover is active, in write mode, over TCP, and has no bytes
    // left from a previous read.
    if ((ndmpdMover.getState () == NdmpCons.NDMP_MOVER_STATE_ACTIVE) &&
        (ndmpdMover.getMode () == NdmpCons.NDMP_MOVER_MODE_WRITE) &&
        (ndmpdMover.getBytesLeftToRead () <= 0L) && 
        (ndmpdMover.getDataConnectionType() == NdmpCons.NDMP_ADDR_TCP)) {
      // Signal the MoverThread to continue the processing
      ndmpdMover.setReadOffset (offset);
      ndmpdMover.setReadLen (length);
      // Offset and length are stored before the stream user is woken, so it sees the new range.
      ndmpdMover.continueStreamUser();
      // Set the error code
      errcode = NdmpCons.NDMP_NO_ERR;
    }
    else {
      // Illegal state to process the request
      errcode = NdmpCons.NDMP_ILLEGAL_STATE_ERR;
    }

    // The reply is always sent, with errcode as its only body field.
    synchronized (output) {
      output.markStartRec ();
      writeHeader();
      output.putLong (errcode);
      output.markEndRec ();
    }
  }

  // write the reply to the log
  protected void writeLog (NdmpDebug log) {
    log.println (30, "Error code: " + NdmpCons.ErrStrings[errcode]);
    log.println (30, "Offset: " + offset);
    log.println (30, "Length: " + length);
  }
}
