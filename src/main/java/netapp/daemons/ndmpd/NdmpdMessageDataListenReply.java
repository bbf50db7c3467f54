package netapp.daemons.ndmpd;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import netapp.util.ONTAP;

/**
 * Handles a data listen request. Only while data is IDLE does it open an endpoint for the
 * requested type and reply with its address.
 */
class NdmpdMessageDataListenReply
				extends NdmpdMessage
{

	private NdmpdData	ndmpdData;
	private int 		addrType;		// Input
	private int 		errcode;		// Error code
	private Exception 	exception;

	protected NdmpdMessageDataListenReply(int xid,
										  NdmpdData ndmpd,
										  NdmpdInput in,
										  NdmpdOutput out)
	{
		super(xid);
		method				= NdmpCons.NDMP_DATA_LISTEN;
		name 				= "NDMP_DATA_LISTEN";
		this.ndmpdData		= ndmpd;

		input 				= in ;
		output 				= out ;
	}

	protected void		readBody()
		throws IOException
	{
		addrType = input.getLong();
	}

	protected void		execute()
		throws IOException
	{
		ServerSocket				iSocket			= null;
		NdmpdDataSocketAcceptor		sockAcceptor 	= null;

		/**
		 * The state of the data must be IDLE.
		 * Otherwise reply with an illegal state error
		 */
		if(ndmpdData.getState()!=NdmpCons.NDMP_DATA_STATE_IDLE)
			errcode = NdmpCons.NDMP_ILLEGAL_STATE_ERR;
		else{
			switch(addrType){
				case NdmpCons.NDMP_ADDR_LOCAL:
					//	For local backup, no need to listen anymore
					errcode = NdmpCons.NDMP_NO_ERR;		// OK!
					break;

				case NdmpCons.NDMP_ADDR_TCP:
					//	For tcp connection, set the property first,
					//	then do the listening
					try{
						// Port 0 lets the system pick a free port, and that port is the one stored
						// and reported back.
						iSocket = new ServerSocket(0);
						ndmpdData.setTcpIpAddr(
							InetAddress.getByName(ONTAP.getLocalHostName()));
						ndmpdData.setTcpPort(
							iSocket.getLocalPort());
						// From here on the acceptor owns the socket. On failure it is closed
						// through the acceptor if one exists, otherwise directly.
						sockAcceptor = new NdmpdDataSocketAcceptor(iSocket, ndmpdData);
						ndmpdData.setSocketAcceptor(sockAcceptor);
						errcode = NdmpCons.NDMP_NO_ERR;			// OK
					}catch(IOException e){
						exception = e;
						// Switched to local so the reply writes no TCP address body, which may be
						// unset after a failure.
						addrType  = NdmpCons.NDMP_ADDR_LOCAL;
						if(sockAcceptor != null)
							sockAcceptor.cleanup();
						else if(iSocket != null)
							try{ iSocket.close(); }catch(IOException x){}
						errcode = NdmpCons.NDMP_IO_ERR;
					}
					break;

				// FC and IPC fall through to the illegal-arguments error.
				case NdmpCons.NDMP_ADDR_FC:
					//
					//	Not supported.
					//
				case NdmpCons.NDMP_ADDR_IPC:
				default:
					errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
			}

			/**
			 * If the connection is successfully listened,
			 * set the state to LISTEN and store the connection type
			 */
			if(errcode == NdmpCons.NDMP_NO_ERR){
				// State and connection type change only on success. Any error leaves the data as
				// it was.
				ndmpdData.setState(NdmpCons.NDMP_DATA_STATE_LISTEN);
				ndmpdData.setDataConnectionType(addrType);
			}
		} // end of (ndmpdData.getState())

		synchronized(output){
			output.markStartRec();
			writeHeader();

			output.putLong(errcode);			// Error code
			// On an error the requested type is still echoed, and the address body is whatever
			// ndmpdData currently holds for that type.
			output.putLong(addrType);			// data listening mode

			switch(addrType){
				case NdmpCons.NDMP_ADDR_LOCAL :
					// For local, NO need more return value
					break;
				case NdmpCons.NDMP_ADDR_TCP :
					output.putLong(ndmpdData.getTcpIpAddr());
					output.putShort(ndmpdData.getTcpPort());
					break;
				case NdmpCons.NDMP_ADDR_FC:
					output.putLong(ndmpdData.getFcLoopId());
					break;
				case NdmpCons.NDMP_ADDR_IPC:
					output.putBytes(ndmpdData.getIpcCommData());
					break;
			}
			output.markEndRec();
		}
	}  // end of execute()

	protected void		writeLog(NdmpDebug nd)
	{
		nd.println(30,
				   "Data connection type: " + addrType);

		if(addrType == NdmpCons.NDMP_ADDR_TCP){
			nd.println(30,
				       "TCP Addr: " + ndmpdData.getTcpIpAddr());
			nd.println(30,
				       "TCP Port: " + ndmpdData.getTcpPort());
		}

		nd.println(30, "Error code: " +
				   NdmpCons.ErrStrings[errcode]);

		if(exception != null)
			nd.println(50, exception, "IOException: ");

	}

} ;
