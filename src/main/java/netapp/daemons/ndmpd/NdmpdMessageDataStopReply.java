/*
 * Replies to a stop request for the data service. If the data state can be set back to idle, the
 * session replaces its data object, and for version 1 also its mover; a reply holding the error
 * code is then written.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

/**
 * 0x0407 NDMP_DATA_STOP reply
 * 
 */
class NdmpdMessageDataStopReply extends NdmpdMessage
{
  private Ndmpd session;
  private NdmpdData ndmpdData;

  private int errcode;

  protected NdmpdMessageDataStopReply(
      int version,
      Ndmpd session,
      NdmpdData ndmpdData,
      NdmpdInput input,
      NdmpdOutput output)
  {
    super(version);

    method = NdmpCons.NDMP_DATA_STOP;
    name = "NDMP_DATA_STOP";

    this.session = session;
    this.ndmpdData = ndmpdData;
    this.input = input;
    this.output = output;
  }

  protected void readBody()
    throws IOException
  {
    // NOP
  }

  protected void execute()
    throws IOException
  {
    // setState reports whether the change is allowed; a refused change gives an illegal state
    // reply and leaves the current objects in place.
    if (ndmpdData.setState(NdmpCons.NDMP_DATA_STATE_IDLE))
    {
      session.newData();
      // Only version 1 resets the mover together with the data service.
      if (version == 1)
        session.newMover();

      errcode = NdmpCons.NDMP_NO_ERR;
    }
    else
    {
      errcode = NdmpCons.NDMP_ILLEGAL_STATE_ERR;
    }
    synchronized (output)
    {
      output.markStartRec();
      writeHeader();
      output.putLong(errcode);
      output.markEndRec();
    }
  }

  protected void writeLog(NdmpDebug debug)
  {
    debug.println(30,
            new StringBuffer().append("Error code: ").
              append(NdmpCons.ErrStrings[errcode]).toString());
  }

}
