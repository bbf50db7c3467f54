package netapp.daemons.ndmpd;

import java.io.IOException;

/**
 * This class handles the NDMP mover set record size reply.
 */
class NdmpdMessageMoverSetRecordSizeReply extends NdmpdMessage
{
  // Private data
  private NdmpdMover ndmpdMover;
  private NdmpdTape ndmpdTape;
  private int len;
  private int errcode;

  /**
   * Creates an NdmpdMessageMoverSetRecordSizeReply object
   */
  protected NdmpdMessageMoverSetRecordSizeReply (int version, 
                                                 NdmpdMover ndmpdMover, 
                                                 NdmpdTape ndmpdTape,
                                                 NdmpdInput input, 
                                                 NdmpdOutput output) {
    super (version);
    this.method = NdmpCons.NDMP_MOVER_SET_RECORD_SIZE;
    this.name = "NDMP_MOVER_SET_RECORD_SIZE";
    this.ndmpdMover = ndmpdMover;
    this.ndmpdTape = ndmpdTape;
    this.input = input;
    this.output = output;
  }

  // read the message body
  protected void readBody () 
    throws IOException {

    len = input.getLong ();
  }

  // execute the request
  protected void execute () 
    throws IOException {

    // Size is checked before state, so a zero, negative or over-max size gets
    // NDMP_ILLEGAL_ARGS_ERR even when the mover is busy.
    if (len <= 0 || len > NdmpCons.NDMP_TAPE_RECORD_SIZE_MAX) {
      // Illegal record size 
      errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
    }
    else {
      // The size may change only while the mover is idle, so a running transfer keeps its record
      // size.
      if (ndmpdMover.getState () == NdmpCons.NDMP_MOVER_STATE_IDLE) {
        // Set the record size
        ndmpdTape.setRecordSize(len);
        errcode = NdmpCons.NDMP_NO_ERR;
      }
      else {
        errcode = NdmpCons.NDMP_ILLEGAL_STATE_ERR;
      }
    }

    // The reply body is errcode alone; the new size is not echoed.
    synchronized (output) {
      output.markStartRec ();
      writeHeader();
      output.putLong (errcode);
      output.markEndRec ();
    }
  }

  // write the reply to the log
  protected void writeLog (NdmpDebug log) {
    // len is logged as received, including values that were rejected.
    log.println (30, "Record size: " + len);
    log.println (30, "Error code: " + NdmpCons.ErrStrings[errcode]);
  }
}
