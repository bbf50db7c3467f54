package netapp.daemons.ndmpd;

import java.io.IOException;

/**
 * This class handles the NDMP mover close reply.
 */
class NdmpdMessageMoverCloseReply extends NdmpdMessage
{
  // Private data
  private NdmpdMover ndmpdMover;
  private int errcode;

  /**
   * Creates an NdmpdMessageMoverCloseReply object
   */
  protected NdmpdMessageMoverCloseReply (int version, NdmpdMover ndmpdMover,
                                         NdmpdInput input, NdmpdOutput output)
  {
    super (version);
    this.method = NdmpCons.NDMP_MOVER_CLOSE;
    this.name = "NDMP_MOVER_CLOSE";
    this.ndmpdMover = ndmpdMover;
    this.input = input;
    this.output = output;
  }

  // nothing to read for this message
  protected void readBody () 
    throws IOException {

  }

  // execute the request
  protected void execute () 
    throws IOException {

    // Close is accepted only while the mover is paused or active. Any other state gets
    // NDMP_ILLEGAL_STATE_ERR.
    if ((ndmpdMover.getState () == NdmpCons.NDMP_MOVER_STATE_PAUSED) ||
        (ndmpdMover.getState () == NdmpCons.NDMP_MOVER_STATE_ACTIVE)) {
      // Close all the move streams
      ndmpdMover.closeMoveletStreams();

      // Set the error code
      errcode = NdmpCons.NDMP_NO_ERR;
    }
    else {
      // illegal state to process the request
      errcode = NdmpCons.NDMP_ILLEGAL_STATE_ERR;
    }

    // The reply body is a single errcode long.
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
  }
}
