/*
 * Handles a version 1 NDMP data start-recover request, where restore data always comes through the
 * mover in the same process. readBody reads environment pairs, a list of files to restore and the
 * backup type. execute requires both the data service and the mover to be IDLE and sets both to
 * LOCAL with the mover in WRITE mode. It then loads the dumplet and starts recovery on the movelet
 * input stream. The reply holds only the error code.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

class NdmpdMessageDataStartRecoverV1Reply
				extends NdmpdMessage
{

	private NdmpdData		ndmpdData;
	private NdmpdMover		ndmpdMover;
	private String			butype;
	private int				len;
	private Properties		pval;
	private NdmpdFileInfo[]	fileInfo;
	private int 			errcode;
	private Exception 		exception;

	protected NdmpdMessageDataStartRecoverV1Reply(int xid,
												  NdmpdData ndmpd,
												  NdmpdMover ndmpm,
												  NdmpdInput in,
												  NdmpdOutput out)
	{
		super(xid);
		method				= NdmpCons.NDMP_DATA_START_RECOVER;
		name 				= "NDMP_DATA_START_RECOVER_V1";
		this.ndmpdData      = ndmpd ;
		this.ndmpdMover		= ndmpm ;

		input 				= in ;
		output 				= out ;
	}

	protected void		readBody()
		throws IOException
	{
		len = input.getLong();
		pval = new Properties();

		for(int i = 0; i < len; i++){
			pval.put(input.getString(), input.getString());
		}

		// len is reused here, so after readBody it holds the file count, not the number of
		// environment pairs.
		len = input.getLong();
		// A negative count fails the request read with an IOException instead of producing an
		// empty list.
		if(len < 0)
			throw new IOException("Invalid file count: " + len);
		ArrayList files = new ArrayList();

		for(int i = 0; i < len; i++){
			NdmpdFileInfo info = new NdmpdFileInfo();
			info.originalFilename = input.getString();
			info.destinationPath = input.getString();
			// read and discarded
			input.getShort();
			// The file-history info arrives as two 32-bit words that NdmpCons.toLong joins into
			// one long.
			info.fhInfo =
				NdmpCons.toLong(input.getLong(), input.getLong());
			files.add(info);
		}
		fileInfo = (NdmpdFileInfo[])
			files.toArray(new NdmpdFileInfo[files.size()]);

		butype = input.getString();
	}

	protected void		execute()
		throws IOException
	{
		errcode = NdmpCons.NDMP_NO_ERR;

		/**
		 * The state of the data must be IDLE
		 * and the state of the mover must also be IDLE
		 */
		if( ndmpdData.getState() != NdmpCons.NDMP_DATA_STATE_IDLE ||
			ndmpdMover.getState() != NdmpCons.NDMP_MOVER_STATE_IDLE)
			errcode = NdmpCons.NDMP_ILLEGAL_STATE_ERR;
		else{
			/**
			 * Here for recover, I need to specify
			 * the direction of the Mover.
			 */
			ndmpdData.setDataConnectionType(
				NdmpCons.NDMP_ADDR_LOCAL);
			// Recovery puts the mover in WRITE mode, the opposite of the READ mode a backup uses.
			ndmpdMover.setMode(NdmpCons.NDMP_MOVER_MODE_WRITE);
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
				 * Get the InputStream of the Mover.
				 * Instead of receiving data through socket
				 * this recover reads data through the movelet
				 */
				InputStream in = ndmpdMover.getMoveletInputStream();
				if(in != null){
					ndmpdData.setState(NdmpCons.NDMP_DATA_STATE_ACTIVE);
					if(ndmpdData.getDataConnectionType() ==
					   NdmpCons.NDMP_ADDR_LOCAL){
						// The mover is stepped through LISTEN on its way to ACTIVE, as no listen
						// request came before.
						ndmpdMover.setState(
							NdmpCons.NDMP_MOVER_STATE_LISTEN);
						ndmpdMover.setState(
							NdmpCons.NDMP_MOVER_STATE_ACTIVE);
					}
					
					ndmpdData.setOperation(
						NdmpCons.NDMP_DATA_OP_RESTORE);
					ndmpdData.startRecoverDumplet(pval, in, fileInfo);
					errcode = NdmpCons.NDMP_NO_ERR;
				}else{
					// A null movelet stream leaves the data service IDLE and replies
					// NDMP_DEV_NOT_OPEN_ERR, though the dumplet has already been loaded.
					errcode = NdmpCons.NDMP_DEV_NOT_OPEN_ERR;
				}
			}catch(Exception e){
				exception = e;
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
		nd.println(30, "Restore type: " +
				   butype);
		nd.println(30, "Number of environment variables: " +
				   len);
		nd.println(30, "Error code: " +
				   NdmpCons.ErrStrings[errcode]);
		if(exception != null)
			nd.println(50, exception, "IOException: ");
	}

} ;
