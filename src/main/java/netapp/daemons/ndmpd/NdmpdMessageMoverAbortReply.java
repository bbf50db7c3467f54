package netapp.daemons.ndmpd;

import java.io.IOException;

/**
 * This class handles the NDMP mover abort reply message.
 */
class NdmpdMessageMoverAbortReply extends NdmpdMessage
{
  // Private data
  private NdmpdMover ndmpdMover;
  private int errcode;

  /**
   * Creates an NdmpdMessageMoverAbortReply object
   */
  protected NdmpdMessageMoverAbortReply (int version, NdmpdMover ndmpdMover,
                                         NdmpdInput input, NdmpdOutput output)
  {
    super (version);
    this.method = NdmpCons.NDMP_MOVER_ABORT;
    this.name = "NDMP_MOVER_ABORT";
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

    // Only a listening mover holds an acceptor and a pending socket, so those are dropped before
    // the streams are aborted.
    if (ndmpdMover.getState() == NdmpCons.NDMP_MOVER_STATE_LISTEN) {
      // drop the pending connection
      ndmpdMover.setSocketAcceptor(null);
      ndmpdMover.setSocket(null);
      // abort the mover streams
      ndmpdMover.abortMoveletStreams();
      // set the error code
      errcode = NdmpCons.NDMP_NO_ERR;
    }
    else if (ndmpdMover.getState() == NdmpCons.NDMP_MOVER_STATE_ACTIVE ||
             ndmpdMover.getState() == NdmpCons.NDMP_MOVER_STATE_PAUSED) {
      // abort the mover streams
      ndmpdMover.abortMoveletStreams();
      // set the error code
      errcode = NdmpCons.NDMP_NO_ERR;
    }
    else {
      // set the error code: an idle mover has nothing to abort
      errcode = (ndmpdMover.getState() == NdmpCons.NDMP_MOVER_STATE_IDLE) ? NdmpCons.NDMP_ILLEGAL_STATE_ERR : NdmpCons.NDMP_NO_ERR;
    }

    // The reply is always sent, and errcode carries the outcome.
    synchronized (output) {
      output.markStartRec ();
      writeHeader();
      output.putLong (errcode);
      output.markEndRec ();
    }
  }

  // write the reply to the log
  protected void writeLog (NdmpDebug log) {
    // errcode is set on every path of execute, so it indexes ErrStrings.
    log.println (30, "Error code: " + NdmpCons.ErrStrings[errcode]);
  }
}
