/*
 * Handles a mover listen request: readBody takes a mode and a connection type, and execute opens a
 * listening socket when TCP is requested, then replies with an error code, the connection type and
 * the matching address. One branch serves version 2 data-mode requests by giving the data side a
 * listener and moving it to LISTEN. The other serves read or write mode by giving the mover a
 * listener and moving the mover to LISTEN. The acceptor built here takes the server socket and is
 * stored on the data or mover object.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import netapp.util.ONTAP;

/**
 * This class handles the NDMP mover listen reply.
 */
class NdmpdMessageMoverListenReply extends NdmpdMessage
{
  // Private data
  private NdmpdData ndmpdData;
  private NdmpdMover ndmpdMover;
  private int mode;
  private int dataConnectionType;
  private int errcode;
  private Exception exception;

  /**
   * Creates an NdmpdMessageMoverListenReply object
   */
  protected NdmpdMessageMoverListenReply (int version, 
                                          NdmpdData ndmpdData,
                                          NdmpdMover ndmpdMover,
                                          NdmpdInput input, NdmpdOutput output)
  {
    super (version);
    this.method = NdmpCons.NDMP_MOVER_LISTEN;
    this.name = "NDMP_MOVER_LISTEN";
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
  }

  // execute the request
  protected void execute () 
    throws IOException {

    ServerSocket server = null;
    NdmpdDataSocketAcceptor dataSocketAcceptor = null;
    NdmpdMoverSocketAcceptor moverSocketAcceptor = null;

    // This branch needs all four conditions at once; a data-mode request under any other version,
    // type or mover state falls through to the illegal-state reply.
    if (mode == NdmpCons.NDMP_MOVER_MODE_DATA && 
        ndmpdMover.getState() == NdmpCons.NDMP_MOVER_STATE_IDLE &&
        version == 2 &&
        dataConnectionType == NdmpCons.NDMP_ADDR_TCP) {
      try {
        // create the server socket and let the 
        // system pick the port number to bind to
        server = new ServerSocket(0);
        // The local host name is resolved so the reply can advertise an address. Data and mover
        // get the same address and port because the reply below reads them from the mover.
        ndmpdData.setTcpIpAddr (InetAddress.getByName(ONTAP.getLocalHostName()));
        ndmpdData.setTcpPort (server.getLocalPort());
        ndmpdMover.setTcpIpAddr (InetAddress.getByName(ONTAP.getLocalHostName()));
        // The mover stores the port as a short, so ports above 32767 wrap negative (e.g. 50000
        // becomes -15536); the connect handler adds 65536 back.
        ndmpdMover.setTcpPort ((new Integer(server.getLocalPort())).shortValue());

        // start the data socket Listener
        dataSocketAcceptor = new NdmpdDataSocketAcceptor (server, ndmpdData);
        ndmpdData.setSocketAcceptor (dataSocketAcceptor);
        errcode = NdmpCons.NDMP_NO_ERR;
      } 
      catch (IOException ioException) {
        exception = ioException;
        // On failure the type drops to LOCAL so the reply carries no address body, and the server
        // socket is closed if it was opened.
        dataConnectionType = NdmpCons.NDMP_ADDR_LOCAL;
        if (moverSocketAcceptor != null) {
          moverSocketAcceptor.cleanup();
        }
        else if (server != null) {
          try { server.close(); } catch (IOException x) {}
        }
        errcode = NdmpCons.NDMP_IO_ERR;
      }

      // On success only the data side enters LISTEN; the mover records the mode but stays IDLE.
      if (errcode == NdmpCons.NDMP_NO_ERR) {
        // change the Data state
        ndmpdData.setState (NdmpCons.NDMP_DATA_STATE_LISTEN);
        ndmpdData.setDataConnectionType (dataConnectionType);
        ndmpdMover.setMode (mode);
      }
    } 
    else if (ndmpdMover.getState() == NdmpCons.NDMP_MOVER_STATE_IDLE &&
             ((mode == NdmpCons.NDMP_MOVER_MODE_READ) ||
              (mode == NdmpCons.NDMP_MOVER_MODE_WRITE))) {
      switch (dataConnectionType) {
        // A local listen needs no socket and succeeds at once.
        case NdmpCons.NDMP_ADDR_LOCAL:
          errcode = NdmpCons.NDMP_NO_ERR;
          break;

        case NdmpCons.NDMP_ADDR_TCP:
          // Listen for connections from the Data Agent
          try {
            // create the server socket and let the 
            // system pick the port number to bind to
            server = new ServerSocket(0);
            ndmpdMover.setTcpIpAddr (InetAddress.getByName(ONTAP.getLocalHostName()));
            ndmpdMover.setTcpPort ((new Integer(server.getLocalPort())).shortValue());

            // start the socket Listener
            moverSocketAcceptor = new NdmpdMoverSocketAcceptor (server, ndmpdMover);
            ndmpdMover.setSocketAcceptor (moverSocketAcceptor);
            errcode = NdmpCons.NDMP_NO_ERR;
          }
          catch (IOException ioException) {
            exception = ioException;
            dataConnectionType = NdmpCons.NDMP_ADDR_LOCAL;
            if (moverSocketAcceptor != null) {
              moverSocketAcceptor.cleanup();
            }
            else if (server != null) {
              try { server.close(); } catch (IOException x) {}
            }
            errcode = NdmpCons.NDMP_IO_ERR;
          }
          break;

        case NdmpCons.NDMP_ADDR_FC:
          errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
          // FC and IPC are refused and reset to LOCAL so the reply sends no address. An unknown
          // type is left as received, matches no case below, and so also gets no address body.
          dataConnectionType = NdmpCons.NDMP_ADDR_LOCAL;
          break;

        case NdmpCons.NDMP_ADDR_IPC:
          errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
          dataConnectionType = NdmpCons.NDMP_ADDR_LOCAL;
          break;

        default:
          errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
          break;
      }

      if (errcode == NdmpCons.NDMP_NO_ERR) {
        // change the mover state to listening
        ndmpdMover.setState (NdmpCons.NDMP_MOVER_STATE_LISTEN);
        ndmpdMover.setMode (mode);
        ndmpdMover.setDataConnectionType (dataConnectionType);
      }
    }
    else {
      errcode = NdmpCons.NDMP_ILLEGAL_STATE_ERR;
    }

    synchronized (output) {
      output.markStartRec ();
      writeHeader();
      output.putLong (errcode);
      output.putLong (dataConnectionType);
      // The address written follows the final connection type, so a reply after a failure that
      // reset the type to LOCAL carries no address.
      switch (dataConnectionType) {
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
