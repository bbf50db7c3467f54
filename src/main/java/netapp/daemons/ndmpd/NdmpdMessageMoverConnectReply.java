/*
 * Handles an incoming mover connect request: readBody decodes a mode and a connection address
 * whose layout depends on its type, then execute checks the mover and data states, opens the
 * connection and replies with a single error code. A local connection only moves the waiting data
 * side to CONNECTED and the mover to ACTIVE. A TCP connection dials out, stores the socket and
 * peer on the mover, and starts its mover thread. Mode and type are stored on the mover only on
 * success, and writeLog reads the address back from the mover.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * This class handles the NDMP mover connect reply.
 */
class NdmpdMessageMoverConnectReply extends NdmpdMessage
{
  // Private data
  private NdmpdData ndmpdData;
  private NdmpdMover ndmpdMover;
  private int mode;
  private int dataConnectionType;
  private int tcpIpAddr;
  private short tcpPort;
  private int fcLoopId;
  private byte[] ipcCommData;
  private int errcode;
  private Exception exception;

  /**
   * Creates an NdmpdMessageMoverConnectReply object
   */
  protected NdmpdMessageMoverConnectReply (int version, NdmpdData ndmpdData,
                                           NdmpdMover ndmpdMover,
                                           NdmpdInput input, NdmpdOutput output)
  {
    super (version);
    this.method = NdmpCons.NDMP_MOVER_CONNECT;
    this.name = "NDMP_MOVER_CONNECT";
    this.ndmpdData = ndmpdData;
    this.ndmpdMover = ndmpdMover;
    this.input = input;
    this.output = output;
  }

  // read the message body
  protected void readBody () 
    throws IOException {

    mode = input.getLong ();
    dataConnectionType = input.getLong ();
    // Each address type has its own body; FC and IPC fields are still consumed so the input stays
    // aligned even though execute rejects them, and an unknown type reads nothing further.
    switch (dataConnectionType) {
      case NdmpCons.NDMP_ADDR_TCP:
        tcpIpAddr = input.getLong ();
        tcpPort = input.getShort ();
        break;

      case NdmpCons.NDMP_ADDR_FC:
        fcLoopId = input.getLong ();
        break;

      case NdmpCons.NDMP_ADDR_IPC:
        ipcCommData = input.getBytes ();
        break;

      default:
        break;
    }
  }

  // execute the request
  protected void execute () 
    throws IOException {

    // Connecting is allowed only from IDLE, and a non-idle mover is rejected before mode or
    // address is examined.
    if (ndmpdMover.getState() != NdmpCons.NDMP_MOVER_STATE_IDLE) {
      errcode = NdmpCons.NDMP_ILLEGAL_STATE_ERR;
    }
    else if ((mode != NdmpCons.NDMP_MOVER_MODE_READ) && 
             (mode != NdmpCons.NDMP_MOVER_MODE_WRITE)) {
      errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
    }
    else {

      switch (dataConnectionType) {

        case NdmpCons.NDMP_ADDR_LOCAL:
          // A local connection needs the data side to be listening already; both sides then move
          // to their connected states together.
          if (ndmpdData.getState() == NdmpCons.NDMP_DATA_STATE_LISTEN) {
            ndmpdData.setState (NdmpCons.NDMP_DATA_STATE_CONNECTED);
            ndmpdMover.setState (NdmpCons.NDMP_MOVER_STATE_ACTIVE);
          }
          else {
            errcode = NdmpCons.NDMP_ILLEGAL_STATE_ERR;
          }
          break;

        case NdmpCons.NDMP_ADDR_TCP:
          // Connect to the given address
          Socket socket = null;
          // Builds dotted text from the 32-bit address with the most significant byte first, so an
          // int whose top byte is 0xC0 yields text beginning with 192.
          String remoteHost = 
            String.valueOf((tcpIpAddr >> 24) & 0xFF) + "." + 
            String.valueOf((tcpIpAddr >> 16) & 0xFF) + "." +
            String.valueOf((tcpIpAddr >> 8) & 0xFF) + "." +
            String.valueOf((tcpIpAddr >> 0) & 0xFF);
          try {
            // the port arrives as a signed short
            int port = (new Short(tcpPort)).intValue ();
            // Restores the unsigned port value, e.g. a short of -1 becomes 65535 and -32768
            // becomes 32768.
            if (port < 0) {
                port += 65536;
            }
            socket = new Socket(InetAddress.getByName(remoteHost), port);

            ndmpdMover.setTcpIpAddr (socket.getInetAddress());
            ndmpdMover.setTcpPort ((new Integer(socket.getPort())).shortValue());

            ndmpdMover.setSocket (socket);

            ndmpdMover.setState(NdmpCons.NDMP_MOVER_STATE_ACTIVE);
            errcode = NdmpCons.NDMP_NO_ERR;
          }
          catch (IOException ioException) {
            // A failed lookup or connect is reported as a connect error and the exception is kept
            // for writeLog; the mover state stays IDLE.
            errcode = NdmpCons.NDMP_CONNECT_ERR;
            exception = ioException;
          }
          break;

        case NdmpCons.NDMP_ADDR_FC:
          errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
          break;

        case NdmpCons.NDMP_ADDR_IPC:
          errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
          break;

        default:
          errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
          break;
      }
    }

    // Only TCP starts the mover thread here, because that thread relies on the socket set just
    // above.
    if (errcode == NdmpCons.NDMP_NO_ERR) {
      // start the MoverThread for TCP connections
      ndmpdMover.setMode (mode);
      ndmpdMover.setDataConnectionType (dataConnectionType);
      if (dataConnectionType == NdmpCons.NDMP_ADDR_TCP) {
        ndmpdMover.loadMoverThread ();
      }
    }

    synchronized (output) {
      output.markStartRec ();
      writeHeader();
      output.putLong (errcode);
      output.markEndRec ();
    }
  }

  // write the reply to the log
  protected void writeLog (NdmpDebug log) {
    log.println (30, "Mode: " + mode);
    log.println (30, "Data connection type: " +
                dataConnectionType);
    if (dataConnectionType == NdmpCons.NDMP_ADDR_TCP) {
      log.println (30, "TCP Addr: " + ndmpdMover.getTcpIpAddr());
      log.println (30, "TCP Port: " + ndmpdMover.getTcpPort());
    }
    log.println (30, "Error code: " + NdmpCons.ErrStrings[errcode]);
    if (exception != null) {
      log.println (50, exception, "IOException: ");
    }
  }
}
