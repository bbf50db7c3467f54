/*
 * Replies to a request with an unusable header: it sets the inherited error field to not supported
 * and writes a record holding only a header, and it writes nothing when no output is attached.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

/**
 * NDMP_INVALID_HEADER_MESSAGE reply
 * 
 */
class NdmpdMessageInvalidHeaderMessageReply extends NdmpdMessage
{
  @SuppressWarnings("unused") private int errcode;

  protected NdmpdMessageInvalidHeaderMessageReply(
      int version,
      int method,
      NdmpdOutput output)
  {
    super(version);
    this.method = method;
    name = "NDMP_INVALID_HEADER_MESSAGE";
    // The code goes in the inherited error field; no body code follows the header.
    error = NdmpCons.NDMP_NOT_SUPPORTED_ERR;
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
    // With no output stream there is nothing to reply on, so execute returns.
    if (output == null)
      return;
    synchronized (output)
    {
      output.markStartRec();
      writeHeader();
      output.markEndRec();
    }
  }

  protected void writeLog(NdmpDebug debug)
  {
    // NOP
  }

}
