/*
 * Handles a version 3 request to start a restore over a data connection that an earlier message
 * has already set up. readBody decodes the environment pairs, the file list with its node and
 * fh_info values, and the backup type. execute takes the connection type from ndmpdData rather
 * than from the body. After checking the data state, it opens the input stream, starts the restore
 * and writes a reply holding only the error code. writeLog later reads the fields that readBody
 * and execute set.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

/**
 * 0x0402 NDMP_DATA_START_RECOVER_V3 reply
 * 
 */
class NdmpdMessageDataStartRecoverV3Reply extends NdmpdMessage
{
  private NdmpdData ndmpdData;
  private NdmpdMover ndmpdMover;

  private int dataConnectionType;
  private int tcpIpAddr;
  private short tcpPort;
  private int len;  /* The number of entries in the list read last */
  private NdmpdFileInfo fileInfo[];
  private Properties pval;
  private String butype;

  private int errcode;
  private Exception exception;

  protected NdmpdMessageDataStartRecoverV3Reply(
      int version, 
      NdmpdData ndmpdData,
      NdmpdMover ndmpdMover,
      NdmpdInput input,
      NdmpdOutput output)
  {
    super(version);

    method = NdmpCons.NDMP_DATA_START_RECOVER;
    name = "NDMP_DATA_START_RECOVER_V3";

    this.ndmpdData = ndmpdData;
    this.ndmpdMover = ndmpdMover;
    this.input = input;
    this.output = output;
  }

  protected void readBody()
    throws IOException
  {
    // Environment pairs arrive as a count, then key and value strings; a repeated key keeps the
    // last value.
    pval = new Properties();
    len = input.getLong();
    for (int i = 0; i < len; i++)
    {
      String key = input.getString();
      String value = input.getString();
      pval.put(key, value);
    }

    // len is reused, so afterwards it holds the file entry count.
    len = input.getLong();
    ArrayList<NdmpdFileInfo> entries = new ArrayList<NdmpdFileInfo>();
    for (int i = 0; i < len; i++)
    {
      NdmpdFileInfo info = new NdmpdFileInfo();
      // Each entry reads four strings in this order (original name, destination, new name, other
      // name), then two word pairs for node and fh_info.
      info.originalFilename = input.getString();
      info.destinationPath = input.getString();
      info.otherFilename = null;
      info.newFilename = null;
      info.newFilename = input.getString();
      info.otherFilename = input.getString();
      // node and fh_info each arrive as two words, joined by NdmpCons.toLong.
      info.node = NdmpCons.toLong(input.getLong(), input.getLong());
      info.fhInfo = NdmpCons.toLong(input.getLong(), input.getLong());
      entries.add(info);
    }
    fileInfo = entries.toArray(new NdmpdFileInfo[entries.size()]);

    butype = input.getString();
  }

  protected void execute()
    throws IOException
  {
    errcode = NdmpCons.NDMP_NO_ERR;

    // Only a connected data service may start a restore; its stored connection type then chooses
    // the stream below.
    if (ndmpdData.getState() != NdmpCons.NDMP_DATA_STATE_CONNECTED)
      errcode = NdmpCons.NDMP_ILLEGAL_STATE_ERR;
    else
      dataConnectionType = ndmpdData.getDataConnectionType();

    if (errcode == NdmpCons.NDMP_NO_ERR)
    {
      try
      {
        // Any exception from loading the handler through starting the restore is reported as bad
        // arguments, and the exception is kept for writeLog.
        ndmpdData.loadDumplet(butype);
        InputStream in = null;
        switch (dataConnectionType)
        {
        // A non-TCP connection uses the mover's stream, and only in write mode; otherwise the
        // reply is device not open.
        default:
          in = ndmpdMover.getMoveletInputStream();
          if (ndmpdMover.getMode() != NdmpCons.NDMP_MOVER_MODE_WRITE)
            in = null;
          break;
        case NdmpCons.NDMP_ADDR_TCP:
          in = ndmpdData.getDataInputStream();
          break;
        }
        if (in != null)
        {
          ndmpdData.setState(NdmpCons.NDMP_DATA_STATE_ACTIVE);
          // The mover goes active only for a local connection.
          if (ndmpdData.getDataConnectionType() == NdmpCons.NDMP_ADDR_LOCAL)
            ndmpdMover.setState(NdmpCons.NDMP_MOVER_STATE_ACTIVE);
          ndmpdData.setOperation(NdmpCons.NDMP_DATA_OP_RESTORE);
          ndmpdData.startRecoverDumplet(pval, in, fileInfo);
          errcode = NdmpCons.NDMP_NO_ERR;
        }
        else
        {
          errcode = NdmpCons.NDMP_DEV_NOT_OPEN_ERR;
        }
      }
      catch (Exception e)
      {
        exception = e;
        errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
      }
    }

    // Locks output so that the header and the error code go out as one uninterrupted record.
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
            new StringBuffer().append("Data connection type: ").
              append(dataConnectionType).toString());
    // The address and port come from ndmpdData, which holds them from when the connection was
    // made.
    if (dataConnectionType == NdmpCons.NDMP_ADDR_TCP)
    {
      debug.println(30,
              new StringBuffer().append("TCP Addr: ").
                append(ndmpdData.getTcpIpAddr()).toString());
      debug.println(30,
              new StringBuffer().append("TCP Port: ").
                append(ndmpdData.getTcpPort()).toString());
    }
    debug.println(30,
            new StringBuffer().append("Number of environment variables: ").
              append(len).toString());
    debug.println(30,
            new StringBuffer().append("Backup type: ").
              append(butype).toString());
    debug.println(30,
            new StringBuffer().append("Error code: ").
              append(NdmpCons.ErrStrings[errcode]).toString());
    if (exception != null)
      debug.println(50, exception, "IOException: ");
  }
}
