package netapp.daemons.ndmpd;

import java.io.IOException;

/**
 * This class handles the NDMP mover continue reply.
 */
class NdmpdMessageMoverContinueReply extends NdmpdMessage
{
  // Private data
  private NdmpdMover ndmpdMover;
  private int errcode;

  /**
   * Creates an NdmpdMessageMoverContinueReply object
   */
  protected NdmpdMessageMoverContinueReply (int version, NdmpdMover ndmpdMover,
                                            NdmpdInput input, NdmpdOutput output)
  {
    super (version);
    this.method = NdmpCons.NDMP_MOVER_CONTINUE;
    this.name = "NDMP_MOVER_CONTINUE";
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

    // Only a paused mover may continue. The state is set to active before the stream user is
    // woken, so it resumes in the active state.
    if (ndmpdMover.getState() == NdmpCons.NDMP_MOVER_STATE_PAUSED) {
      // Signal the MoverThread to continue processing
      ndmpdMover.setState(NdmpCons.NDMP_MOVER_STATE_ACTIVE);
      ndmpdMover.continueStreamUser();
      // Set the error code
      errcode = NdmpCons.NDMP_NO_ERR;
    }
    else {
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
  }
}
