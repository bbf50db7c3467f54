package netapp.daemons.ndmpd;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Starts a V1 backup, which is always local. Both data and mover must be IDLE, and the dumplet
 * writes into the mover's movelet stream.
 */
class NdmpdMessageDataStartBackupV1Reply
				extends NdmpdMessage
{

	private NdmpdData		ndmpdData;
	private NdmpdMover		ndmpdMover;
	private String 			butype;
	private int 			len;
	private Properties		pval;
	private int				errcode;
	private Exception		exception;

	protected NdmpdMessageDataStartBackupV1Reply(int xid,
												 NdmpdData ndmpd,
												 NdmpdMover ndmpm,
												 NdmpdInput in,
												 NdmpdOutput out)
	{
		super(xid);
		method				= NdmpCons.NDMP_DATA_START_BACKUP;
		name 				= "NDMP_DATA_START_BACKUP_V1";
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

		// A negative count reads no pairs. A repeated name keeps its last value.
		for (int i = 0; i < len; i++){
			pval.put(input.getString(), input.getString());
		}

	}

	protected void		execute()
		throws IOException
	{
		errcode = NdmpCons.NDMP_NO_ERR;

		/**
		 * The state of the data must be IDLE
		 * and the state of the mover must also be IDLE
		 */
		if( (ndmpdData.getState()!=NdmpCons.NDMP_DATA_STATE_IDLE) ||
		    (ndmpdMover.getState()!=NdmpCons.NDMP_MOVER_STATE_IDLE))
			errcode = NdmpCons.NDMP_ILLEGAL_STATE_ERR;
		else{
			/**
			 * Here for backup, I need to specify
			 * the direction of the Mover.
			 */
			ndmpdData.setDataConnectionType(
				NdmpCons.NDMP_ADDR_LOCAL);
			// Backup sets the mover to READ before the stream is fetched.
			ndmpdMover.setMode(NdmpCons.NDMP_MOVER_MODE_READ);
			ndmpdMover.setDataConnectionType(
				NdmpCons.NDMP_ADDR_LOCAL);
		}

		/**
		 * Load the dumplet with dump jar
		 */
		if(errcode == NdmpCons.NDMP_NO_ERR){
			try{
				ndmpdData.loadDumplet(butype);
				/**
				 * Get the OutputStream of the Mover.
				 * Instead of sending data through socket
				 * this backup sends data through the movelet
				 */
				OutputStream out = ndmpdMover.getMoveletOutputStream();
				if(out != null){
					ndmpdData.setState(NdmpCons.NDMP_DATA_STATE_ACTIVE);
					if(ndmpdData.getDataConnectionType() ==
					   NdmpCons.NDMP_ADDR_LOCAL){
						// The type was just set to local, so this always runs. The mover passes
						// through LISTEN on its way to ACTIVE.
						ndmpdMover.setState(
							NdmpCons.NDMP_MOVER_STATE_LISTEN);
						ndmpdMover.setState(
							NdmpCons.NDMP_MOVER_STATE_ACTIVE);
					}
					
					ndmpdData.setOperation(
						NdmpCons.NDMP_DATA_OP_BACKUP);
					ndmpdData.startBackupDumplet(pval, out);
					errcode = NdmpCons.NDMP_NO_ERR;
				}else{
					// With no stream the data stays IDLE, but the mode and connection types set
					// above remain.
					errcode = NdmpCons.NDMP_DEV_NOT_OPEN_ERR;
				}
			}catch(Exception e){
				exception = e;
				// Any exception, a failed dumplet load included, is reported as illegal arguments.
				// Changes made before the throw are kept.
				errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
			}
		}  // end of if(errcode == NdmpCons.NDMP_NO_ERR)

		synchronized(output){
			output.markStartRec();
			writeHeader();
			output.putLong(errcode);
			output.markEndRec();
		}
	}  // end of execute()

	protected void		writeLog(NdmpDebug nd)
	{
		nd.println(30, "Backup type: " + butype);
		nd.println(30, "Number of environment variables: " +
				   len);
		nd.println(30, "Error code: " +
				   NdmpCons.ErrStrings[errcode]);
	}

} ;
