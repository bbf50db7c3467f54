/*
 * Replies to a request whose body could not be decoded. The reply reuses the failing request's
 * method and carries only a decode error code, and writeLog prints the decode exception when one
 * was given.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

import netapp.onc.rpc.XDRRMException;

/**
 * NDMP_INVALID_BODY_MESSAGE reply
 * 
 */
class NdmpdMessageInvalidBodyMessageReply extends NdmpdMessage
{
  private XDRRMException xdrexc;
  private int errcode;

  protected NdmpdMessageInvalidBodyMessageReply(
      int version,
      int method,
      XDRRMException xdrexc,
      NdmpdOutput output)
  {
    super(version);
    // Keeps the caller's method so that the reply header matches the request it answers.
    this.method = method;
    name = "NDMP_INVALID_BODY_MESSAGE";
    this.xdrexc = xdrexc;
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
    // Always the decode error, whatever the exception was.
    errcode = NdmpCons.NDMP_XDR_DECODE_ERR;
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
    if (xdrexc != null)
      debug.println(50, xdrexc, "XDRRMException: ");
  }

}
