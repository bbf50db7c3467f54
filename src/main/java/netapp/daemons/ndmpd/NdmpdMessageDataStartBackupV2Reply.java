/*
 * Handles a version 2 NDMP data start-backup request. readBody reads the peer address type (plus a
 * 32-bit IPv4 value and port when it is TCP), the backup type and the environment pairs. execute
 * checks that the data service is IDLE, then opens the data connection for TCP or checks the mover
 * for LOCAL. It then loads the dumplet for the backup type, picks the output stream and starts the
 * backup, and finally writes a reply holding only the error code. Fields filled by readBody are
 * read by execute and writeLog, so readBody must run first.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Properties;

class NdmpdMessageDataStartBackupV2Reply
				extends NdmpdMessage
{

	private NdmpdData		ndmpdData;
	private NdmpdMover		ndmpdMover;
	private String			butype;
	private int				len;
	private Properties		pval;
	private int 			addrType;		// Input
	private int				tcpIpAddr;
	private short			tcpPort;
	private int 			errcode;
	private Exception 		exception;

	protected NdmpdMessageDataStartBackupV2Reply(int xid,
										  		 NdmpdData ndmpd,
										  		 NdmpdMover ndmpm,
										  		 NdmpdInput in,
										  		 NdmpdOutput out)
	{
		super(xid);
		method				= NdmpCons.NDMP_DATA_START_BACKUP;
		name 				= "NDMP_DATA_START_BACKUP_V2";
		this.ndmpdData      = ndmpd ;
		this.ndmpdMover		= ndmpm ;

		input 				= in ;
		output 				= out ;
	}

	protected void		readBody()
		throws IOException
	{

		addrType = input.getLong();

		// For FC, IPC and unknown types nothing beyond the type is read here; execute later
		// rejects them with NDMP_ILLEGAL_ARGS_ERR.
		switch(addrType){
			case NdmpCons.NDMP_ADDR_LOCAL:
				break;
			case NdmpCons.NDMP_ADDR_TCP:
				tcpIpAddr = input.getLong();
				tcpPort   = input.getShort();
				break;
			case NdmpCons.NDMP_ADDR_FC:
			case NdmpCons.NDMP_ADDR_IPC:
			default:
				break;
		}

		butype = input.getString();
		len = input.getLong();
		pval = new Properties();

		// A zero or negative count reads no pairs; a repeated name keeps the last value, since
		// Properties.put replaces it.
		for (int i = 0; i < len; i++){
			pval.put(input.getString(), input.getString());
		}
	}

	protected void		execute()
		throws IOException
	{
		errcode = NdmpCons.NDMP_NO_ERR ;
		exception = null;
		/**
		 * If ndmpdData is not IDLE, return error 
		 */
		if(ndmpdData.getState()!=NdmpCons.NDMP_DATA_STATE_IDLE)
			errcode = NdmpCons.NDMP_ILLEGAL_STATE_ERR;
		else{
			switch(addrType){
				case NdmpCons.NDMP_ADDR_LOCAL:
					// A LOCAL backup is refused unless the mover is already in LISTEN state.
					if(ndmpdMover.getState() != NdmpCons.NDMP_MOVER_STATE_LISTEN){
						errcode = NdmpCons.NDMP_ILLEGAL_STATE_ERR;
					}else{
						ndmpdData.setDataConnectionType(addrType);
					}
					break;
				case NdmpCons.NDMP_ADDR_TCP:
					// Builds a dotted-decimal string from the address int, most significant byte
					// first: 0x0A000001 becomes 10.0.0.1.
					String tcpAddr = "" +
							((tcpIpAddr >> 24) & 255) + "." +
							((tcpIpAddr >> 16) & 255) + "." +
							((tcpIpAddr >> 8) & 255) + "." +
							(tcpIpAddr & 255);
					try{
						Socket dSocket;
						int	iport=(new Short(tcpPort)).intValue();
						// the port arrives as a signed short
						if(iport<0)iport+=65536;
						dSocket = new Socket(
							InetAddress.getByName(tcpAddr),iport);

						ndmpdData.setSocket(dSocket);
						ndmpdData.setDataConnectionType(addrType);
						ndmpdData.setTcpIpAddr(dSocket.getInetAddress());
						ndmpdData.setTcpPort(tcpPort);
						
					}catch(IOException e){
						// A failed connect leaves the data connection type unset and reports
						// NDMP_IO_ERR, which skips the dumplet load below.
						exception = e;
						errcode = NdmpCons.NDMP_IO_ERR;
						break;
					}
					break;
					
				case NdmpCons.NDMP_ADDR_FC:
				
				case NdmpCons.NDMP_ADDR_IPC:
				default:
					errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
			}
		} // end of if(ndmpdData.getState() != NdmpCons.NDMP_DATA_STATE_IDLE)

		/**
		 * Load the dumplet with dump jar
		 */
		if(errcode == NdmpCons.NDMP_NO_ERR){
			try{
				ndmpdData.loadDumplet(butype);

				/**
				 * Get the OutputStream for sending the data.
				 * For TCP use the data connection's stream,
				 * otherwise the mover's movelet stream
				 */
				OutputStream out;
				switch(addrType){
					case NdmpCons.NDMP_ADDR_TCP:
						out = ndmpdData.getDataOutputStream();
						break;
					case NdmpCons.NDMP_ADDR_LOCAL:
					default:
						out = ndmpdMover.getMoveletOutputStream();
						// A movelet stream is used only when the mover is in READ mode; otherwise
						// out becomes null and the reply carries NDMP_DEV_NOT_OPEN_ERR.
						if( ndmpdMover.getMode() !=
							NdmpCons.NDMP_MOVER_MODE_READ)
							out = null;
						break;
				}

				if(out != null){
					ndmpdData.setState(NdmpCons.NDMP_DATA_STATE_ACTIVE);
					// Only a LOCAL connection also moves the mover to ACTIVE, because TCP data
					// goes out on the data socket's stream, not through the mover.
					if(ndmpdData.getDataConnectionType() ==
					   NdmpCons.NDMP_ADDR_LOCAL){
						ndmpdMover.setState(
							NdmpCons.NDMP_MOVER_STATE_ACTIVE);
					}
					

					ndmpdData.setOperation(NdmpCons.NDMP_DATA_OP_BACKUP);
					ndmpdData.startBackupDumplet(pval, out);
					errcode = NdmpCons.NDMP_NO_ERR;
				}else{
					errcode = NdmpCons.NDMP_DEV_NOT_OPEN_ERR;
				}
			}catch(Exception e){
				// Any exception from loading or starting the dumplet is reported as
				// NDMP_ILLEGAL_ARGS_ERR; state changes made before it are not undone.
				exception = e;
				errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
			}
		}

		synchronized(output){
			output.markStartRec();
			writeHeader();
			output.putLong(errcode);
			output.markEndRec();
		}
	}  // end of execute()

	protected void		writeLog(NdmpDebug nd)
	{
		nd.println(30, "Data connection type: " +
				   addrType);
		if(addrType == NdmpCons.NDMP_ADDR_TCP){
			nd.println(30, "TCP Addr: " +
					   ndmpdData.getTcpIpAddr());
			nd.println(30, "TCP Port: " +
					   ndmpdData.getTcpPort());
		}

		nd.println(30, "Number of environment variables: " +
				   len);
		nd.println(30, "Backup type: " +
				   butype);
		nd.println(30, "Error code: " +
				   NdmpCons.ErrStrings[errcode]);
		if(exception != null)
			nd.println(50, exception, "IOException: ");
	}

} ;
