/*
 * Handles a version 3 NDMP data start-backup request, which carries no address of its own. Instead
 * it uses the connection set up earlier, so execute requires the data service to be in CONNECTED
 * state and takes the connection type from it. After that it loads the dumplet for the requested
 * backup type, picks the output stream by connection type, starts the backup and writes a reply
 * carrying only the error code.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

class NdmpdMessageDataStartBackupV3Reply
				extends NdmpdMessage
{

	private NdmpdData		ndmpdData;
	private NdmpdMover		ndmpdMover;
	private String			butype;
	private int				len;
	private Properties		pval;
	/**
	 * Not read from the request; copied from the data service's connection type in execute.
	 */
	private int 			addrType;		// FROM DATA_LISTEN	
	private int				tcpIpAddr;
	private short			tcpPort;
	private int 			errcode;
	private Exception 		exception;

	protected NdmpdMessageDataStartBackupV3Reply(int xid,
										  		 NdmpdData ndmpd,
										  		 NdmpdMover ndmpm,
										  		 NdmpdInput in,
										  		 NdmpdOutput out)
	{
		super(xid);
		method				= NdmpCons.NDMP_DATA_START_BACKUP;
		name 				= "NDMP_DATA_START_BACKUP_V3";
		this.ndmpdData      = ndmpd ;
		this.ndmpdMover		= ndmpm ;

		input 				= in ;
		output 				= out ;
	}

	protected void		readBody()
		throws IOException
	{
		butype = input.getString();
		len = input.getLong();
		pval = new Properties();

		for (int i = 0; i < len; ++i) {
		pval.put(input.getString(), input.getString());
		}
	}

	protected void		execute()
		throws IOException
	{
		errcode = NdmpCons.NDMP_NO_ERR ;
		/**
		 * If ndmpdData is not in state 4, return an illegal state error
		 */
		if(ndmpdData.getState()!=NdmpCons.NDMP_DATA_STATE_CONNECTED)
			errcode = NdmpCons.NDMP_ILLEGAL_STATE_ERR;
		
		else{
			// Left unchanged when the state check fails, but then the dumplet step is skipped and
			// addrType is not used.
			addrType = ndmpdData.getDataConnectionType();
		} // end of if(ndmpdData.getState() != NdmpCons.NDMP_DATA_STATE_CONNECTED)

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
						// Any type other than TCP reads through the mover, and only a mover in
						// READ mode yields a stream; otherwise NDMP_DEV_NOT_OPEN_ERR is replied.
						out = ndmpdMover.getMoveletOutputStream();
						if( ndmpdMover.getMode() !=
							NdmpCons.NDMP_MOVER_MODE_READ)
							out = null;
						break;
				}

				if(out != null){
					ndmpdData.setState(NdmpCons.NDMP_DATA_STATE_ACTIVE);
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
				// Any exception here, including I/O failures, is replied as NDMP_ILLEGAL_ARGS_ERR.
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
		nd.println(30, "Backup type: " +
				   butype);
		nd.println(30, "Number of environment variables: " +
				   len);
		nd.println(30, "Error code: " +
				   NdmpCons.ErrStrings[errcode]);
		if(exception != null)
			nd.println(50, exception, "IOException: ");
	}

} ;
