package netapp.daemons.ndmpd;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
  * This class represents a message that responds to an 
  * NDMP_DATA_CONNECT request from the client.
  *
  */
class NdmpdMessageDataConnectReply extends NdmpdMessage {

	private NdmpdData ndmpdData;
	private NdmpdMover ndmpdMover;

	/**
	 * readBody fills only the fields that match dataConnectionType. The others keep their
	 * defaults, and a LOCAL request reads no parameters.
	 */
	private int dataConnectionType;
	private int tcpIpAddr;
	private short tcpPort;
	private int fcLoopId;
	private byte[] ipcCommData;
	
	private int errcode;
	private Exception exception;

	/**
	  * Constructor
	  */
	protected NdmpdMessageDataConnectReply(int sequence, NdmpdData ndmpdData, NdmpdMover ndmpdMover, NdmpdInput input, NdmpdOutput output) {

		super(sequence);

		this.method = NdmpCons.NDMP_DATA_CONNECT;
		this.name = "NDMP_DATA_CONNECT";

		this.ndmpdData = ndmpdData;
		this.ndmpdMover = ndmpdMover;
		this.input = input;
		this.output = output;
	}


	/** 
	  * Read the data connection type and other connection
	  * parameters from the client.
	  */
	protected void readBody() throws IOException {
		
		dataConnectionType = input.getLong();
		switch (dataConnectionType) {
			case NdmpCons.NDMP_ADDR_TCP:
				tcpIpAddr = input.getLong();
				tcpPort = input.getShort();
				break;
			case NdmpCons.NDMP_ADDR_FC:
				fcLoopId = input.getLong();
				break;
			case NdmpCons.NDMP_ADDR_IPC:
				ipcCommData = input.getBytes();
				break;
			default:
				break;
		}
	}

	/**
	  * Set up the data connection.
	  */
	protected void execute() throws IOException {
		
		// Check the running state
		if (ndmpdData.getState() != NdmpCons.NDMP_DATA_STATE_IDLE) {
			// No connection is attempted unless the data side is IDLE.
			errcode = NdmpCons.NDMP_ILLEGAL_STATE_ERR;
		} else {

			switch (dataConnectionType) {
				case NdmpCons.NDMP_ADDR_LOCAL:

					// Local connection: put the data side in the connected
					// state and the mover in the waiting state.
					if (ndmpdMover.getState() == NdmpCons.NDMP_MOVER_STATE_LISTEN) {
						ndmpdData.setState(NdmpCons.NDMP_DATA_STATE_CONNECTED);
						ndmpdMover.setState(NdmpCons.NDMP_MOVER_STATE_ACTIVE);
					} else {
						errcode = NdmpCons.NDMP_ILLEGAL_STATE_ERR;
					}
					break; 

				case NdmpCons.NDMP_ADDR_TCP:
					String addr;
					int port;
					Socket socket;

					// Connect to the data socket
					addr = Integer.toString((tcpIpAddr>>24) & 0xff)+"."+ 
						   Integer.toString((tcpIpAddr>>16) & 0xff)+"."+ 
						   Integer.toString((tcpIpAddr>>8) & 0xff)+"."+ 
						   Integer.toString(tcpIpAddr & 0xff);
					try {
						// The port arrives as a signed short; convert it to unsigned
						port = new Short(tcpPort).intValue();
						// For example, a short of -1 becomes 65535, and -32768 becomes 32768.
						if (port < 0) port = 65536 + port;
						socket = new Socket(InetAddress.getByName(addr), port);
						ndmpdData.setSocket(socket);
						// The stored address and port come from the connected socket, and they are
						// what writeLog reports.
						ndmpdData.setTcpIpAddr(socket.getInetAddress());
						ndmpdData.setTcpPort(socket.getPort());
						ndmpdData.setState(NdmpCons.NDMP_DATA_STATE_CONNECTED);
						errcode = NdmpCons.NDMP_NO_ERR;
					}
					catch (IOException ex) {
						exception = ex;
						errcode = NdmpCons.NDMP_CONNECT_ERR;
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
			}
		}
		// The connection type is stored only on success, so a failed attempt leaves the previous
		// type in place.
		if (errcode == NdmpCons.NDMP_NO_ERR) {
			ndmpdData.setDataConnectionType(dataConnectionType);
		}
			
		synchronized (output) {
			output.markStartRec();
			writeHeader();
			output.putLong(errcode);
			output.markEndRec();
		}
	}
	
	/**
	  * Write info about this message to the log.
	  */
	protected void writeLog(NdmpDebug log) {
		log.println(30, "Data connection type: "+dataConnectionType);
		if (dataConnectionType == NdmpCons.NDMP_ADDR_TCP) {
			// These values are set only after a successful TCP connect. After a failure they show
			// whatever was stored earlier.
			log.println(30, "TCP Addr: "+ndmpdData.getTcpIpAddr());
			log.println(30, "TCP Port: "+ndmpdData.getTcpPort());
		}
		log.println(30, "Error code: "+NdmpCons.ErrStrings[errcode]);
		if (exception != null) {
			// exception is set only when the TCP connect fails.
			log.println(50, exception, "IOException: ");
		}
	}
	
} // End of NdmpdMessageDataConnectReply class
