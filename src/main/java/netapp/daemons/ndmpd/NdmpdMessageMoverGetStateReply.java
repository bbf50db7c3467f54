/*
 * Answers a mover get-state request with a snapshot of the mover and tape. It reads nothing from
 * the request, always reports success, and writes the mover's state, its pause and halt reasons,
 * the tape's record size and number, and five 64-bit mover counters. From version 3 on, the reply
 * also carries the connection address that connect or listen stored on the mover.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

/**
 * This class handles the NDMP mover get state reply.
 */
class NdmpdMessageMoverGetStateReply extends NdmpdMessage
{
  // Private data
  private NdmpdData ndmpdData;
  private NdmpdMover ndmpdMover;
  private NdmpdTape ndmpdTape;
  private int errcode;

  /**
   * Creates an NdmpdMessageMoverGetStateReply object
   */
  protected NdmpdMessageMoverGetStateReply (int version, 
                                            NdmpdData ndmpdData,
                                            NdmpdMover ndmpdMover, 
                                            NdmpdTape ndmpdTape,
                                            NdmpdInput input, NdmpdOutput output)
  {
    super (version);
    this.method = NdmpCons.NDMP_MOVER_GET_STATE;
    this.name = "NDMP_MOVER_GET_STATE";
    this.ndmpdData = ndmpdData;
    this.ndmpdMover = ndmpdMover;
    this.ndmpdTape = ndmpdTape;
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

    // There would be no errors
    errcode = NdmpCons.NDMP_NO_ERR;

    ndmpdData.getBytesProcessed();

    // The whole reply is written while holding the output lock, so its fields cannot interleave
    // with another record sent on the same stream.
    synchronized (output) {
      output.markStartRec ();
      writeHeader();
      output.putLong (errcode);
      output.putLong (ndmpdMover.getState());
      output.putLong (ndmpdMover.getPauseReason());
      output.putLong (ndmpdMover.getHaltReason());
      output.putLong (ndmpdTape.getRecordSize());
      output.putLong (ndmpdTape.getRecordNum());
      // Each 64-bit value goes out as two words, the getHighByte part first and then the
      // getLowByte part.
      long dataWritten = ndmpdMover.getDataWritten();
      output.putLong (NdmpCons.getHighByte (dataWritten));
      output.putLong (NdmpCons.getLowByte (dataWritten));
      long seekPosition = ndmpdMover.getSeekPosition();
      output.putLong (NdmpCons.getHighByte (seekPosition));
      output.putLong (NdmpCons.getLowByte (seekPosition));
      long bytesLeftToRead = ndmpdMover.getBytesLeftToRead();
      output.putLong (NdmpCons.getHighByte (bytesLeftToRead));
      output.putLong (NdmpCons.getLowByte (bytesLeftToRead));
      long windowOffset = ndmpdMover.getWindowOffset();
      output.putLong (NdmpCons.getHighByte (windowOffset));
      output.putLong (NdmpCons.getLowByte (windowOffset));
      long windowLen = ndmpdMover.getWindowLen();
      output.putLong (NdmpCons.getHighByte (windowLen));
      output.putLong (NdmpCons.getLowByte (windowLen));
      // Version 2 replies end after the window length; later versions add the connection type and
      // an address body shaped by it: an address word plus a short port for TCP, a loop id for FC,
      // and a byte block for IPC.
      if (version > 2) {
        output.putLong (ndmpdMover.getDataConnectionType ());
        switch (ndmpdMover.getDataConnectionType ()) {
          case NdmpCons.NDMP_ADDR_LOCAL:
            // no data
            break;

          case NdmpCons.NDMP_ADDR_TCP:
            output.putLong (ndmpdMover.getTcpIpAddr ());
            output.putShort (ndmpdMover.getTcpPort ());
            break;

          case NdmpCons.NDMP_ADDR_FC:
            output.putLong (ndmpdMover.getFcLoopId ());
            break;

          case NdmpCons.NDMP_ADDR_IPC:
            output.putBytes (ndmpdMover.getIpcCommData ());
            break;

          default:
            break;
        }
      }
      output.markEndRec ();
    }
  }

  // write the reply to the log
  protected void writeLog (NdmpDebug log) {
    log.println (30, "Error code: " + NdmpCons.ErrStrings[errcode]);
  }
}
