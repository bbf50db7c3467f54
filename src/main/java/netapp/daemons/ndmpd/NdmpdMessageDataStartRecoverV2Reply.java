/*
 * Handles a version 2 request to start a restore. readBody decodes the peer's data connection
 * address, the environment pairs, the file list and the backup type. execute checks the data and
 * mover states, opens the data path, starts the restore through ndmpdData and writes a reply
 * holding one error code. The decoded fields carry state from readBody to execute and writeLog, so
 * readBody must run first. execute sets errcode and exception, and writeLog reads them.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Properties;

/**
 * 0x0402 NDMP_DATA_START_RECOVER_V2 reply
 * 
 */
class NdmpdMessageDataStartRecoverV2Reply extends NdmpdMessage
{
  private NdmpdData ndmpdData;
  private NdmpdMover ndmpdMover;

  /**
   * Address type read from the body; only the TCP type is followed by an address and a port.
   */
  private int dataConnectionType;
  private int tcpIpAddr;
  private short tcpPort;
  private int len;  /* The number of entries in the list read last */
  /**
   * Restore entries built by readBody and handed to startRecoverDumplet by execute.
   */
  private NdmpdFileInfo fileInfo[];
  private Properties pval;
  private String butype;

  private int errcode;
  private Exception exception;

  protected NdmpdMessageDataStartRecoverV2Reply(
      int version, 
      NdmpdData ndmpdData,
      NdmpdMover ndmpdMover,
      NdmpdInput input,
      NdmpdOutput output)
  {
    super(version);

    method = NdmpCons.NDMP_DATA_START_RECOVER;
    name = "NDMP_DATA_START_RECOVER_V2";

    this.ndmpdData = ndmpdData;
    this.ndmpdMover = ndmpdMover;
    this.input = input;
    this.output = output;
  }

  protected void readBody()
    throws IOException
  {
    dataConnectionType = input.getLong();
    // Only the TCP type has an address and a port after it; any other type reads nothing more
    // here, so the next read is the environment count.
    switch (dataConnectionType)
    {
    case NdmpCons.NDMP_ADDR_TCP: // TCP/IP
      tcpIpAddr = input.getLong();
      tcpPort = input.getShort();
      break;
    default:
      break;
    }

    // Environment pairs arrive as a count, then that many key and value strings; a repeated key
    // keeps the last value, because Properties.put replaces it.
    pval = new Properties();
    len = input.getLong();
    for (int i = 0; i < len; i++)
    {
      String key = input.getString();
      String value = input.getString();
      pval.put(key, value);
    }

    // len is reused for the file count, so after readBody it holds the number of file entries, not
    // environment pairs.
    len = input.getLong();
    ArrayList<NdmpdFileInfo> entries = new ArrayList<NdmpdFileInfo>();
    for (int i = 0; i < len; i++)
    {
      NdmpdFileInfo info = new NdmpdFileInfo();
      info.originalFilename = input.getString();
      info.destinationPath = input.getString();
      // This short is read and dropped so that the two fh_info words after it are read from the
      // right place.
      input.getShort();
      // The two words read here are joined into one value by NdmpCons.toLong.
      info.fhInfo = NdmpCons.toLong(input.getLong(), input.getLong());
      entries.add(info);
    }
    fileInfo = entries.toArray(new NdmpdFileInfo[entries.size()]);

    butype = input.getString();
  }

  protected void execute()
    throws IOException
  {
    // Starts as no error; each check below may replace it, and the restore starts only if it is
    // still clear.
    errcode = NdmpCons.NDMP_NO_ERR;

    // An idle data service must set up its connection here; a data service that is not idle is
    // accepted only when it is already connected over TCP, as the else branch checks.
    if (ndmpdData.getState() == NdmpCons.NDMP_DATA_STATE_IDLE)
    {
      switch (dataConnectionType)
      {
      case NdmpCons.NDMP_ADDR_LOCAL: // local
        // A local connection needs the mover to be listening; otherwise the request is refused
        // with an illegal state error.
        if (ndmpdMover.getState() == NdmpCons.NDMP_MOVER_STATE_LISTEN)
          ndmpdData.setDataConnectionType(dataConnectionType);
        else
          errcode = NdmpCons.NDMP_ILLEGAL_STATE_ERR;
        break;
      case NdmpCons.NDMP_ADDR_TCP: // TCP/IP
        {
          // Dotted form of the 32-bit address, highest byte first: the top byte becomes the first
          // field and the lowest byte the last.
          String inetAddr = new StringBuffer().append(
              String.valueOf((tcpIpAddr >> 24) & 0xff)).append(".").append(
              String.valueOf((tcpIpAddr >> 16) & 0xff)).append(".").append(
              String.valueOf((tcpIpAddr >> 8) & 0xff)).append(".").append(
              String.valueOf(tcpIpAddr & 0xff)).toString();

          try
          {
            // the port arrives as a signed short
            int port = new Short(tcpPort).intValue();
            // Adds 65536 to recover the unsigned port: a short of -25536 becomes 40000, and -1
            // becomes 65535.
            if (port < 0)
              port += 0x10000;
            // Connects out to the peer; if this fails, the IOException is kept for writeLog, the
            // reply carries an I/O error and the data service settings stay unchanged.
            Socket s = new Socket(InetAddress.getByName(inetAddr), port);
            ndmpdData.setSocket(s);
            ndmpdData.setDataConnectionType(dataConnectionType);
            ndmpdData.setTcpIpAddr(s.getInetAddress());
            // The raw signed short is stored, not the corrected int.
            ndmpdData.setTcpPort(tcpPort);
          }
          catch (IOException e)
          {
            exception = e;
            errcode = NdmpCons.NDMP_IO_ERR;
          }
        }
        break;
      default:
        // Any address type other than local or TCP is rejected as bad arguments.
        errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
      }
    }
    else
    {
      if (ndmpdMover.getMode() == NdmpCons.NDMP_MOVER_MODE_DATA &&
          ndmpdData.getState() == NdmpCons.NDMP_DATA_STATE_CONNECTED &&
          dataConnectionType == NdmpCons.NDMP_ADDR_TCP)
        ; // accepted
      else
        errcode = NdmpCons.NDMP_ILLEGAL_STATE_ERR;
    }

    if (errcode == NdmpCons.NDMP_NO_ERR)
    {
      try
      {
        // Loads the handler for butype first; any exception from here through startRecoverDumplet
        // is caught below and reported as bad arguments, not as an I/O error.
        ndmpdData.loadDumplet(butype);
        InputStream in = null;
        switch (dataConnectionType)
        {
        // A non-TCP connection reads from the mover, and only while the mover is in write mode;
        // otherwise in stays null and the reply is device not open.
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
          // States are switched before the restore starts; the mover is marked active only for a
          // local connection, since over TCP the stream comes from ndmpdData.
          ndmpdData.setState(NdmpCons.NDMP_DATA_STATE_ACTIVE);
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

    // Locks output so that the header and the error code form one record, with no other message
    // written in between.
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
    if (dataConnectionType == NdmpCons.NDMP_ADDR_TCP)
    {
      // Prints the address and port held by ndmpdData, which execute sets only after a successful
      // connect.
      debug.println(30,
              new StringBuffer().append("TCP Addr: ").
                append(ndmpdData.getTcpIpAddr()).toString());
      debug.println(30,
              new StringBuffer().append("TCP Port: ").
                append(ndmpdData.getTcpPort()).toString());
    }
    debug.println(30,
            new StringBuffer().append("Restore type: ").
              append(butype).toString());
    // errcode is used directly as an index into ErrStrings, so it must be one of the codes that
    // table covers.
    debug.println(30,
            new StringBuffer().append("Error code: ").
              append(NdmpCons.ErrStrings[errcode]).toString());
    if (exception != null)
      debug.println(50, exception, "IOException: ");
  }

}
