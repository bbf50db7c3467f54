/*
 * Answers an NDMP data get-state request: readBody reads nothing, and execute writes one reply
 * record with the data service's operation, state, halt reason, byte counts, time remaining and
 * connection address, then the mover's read offset and length. The error code is NDMP_NO_ERR in
 * every case.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageDataGetStateV2Reply
				extends NdmpdMessage
{

	private NdmpdData       ndmpdData;
	private NdmpdMover		ndmpdMover;
	private int 			errcode;

	protected NdmpdMessageDataGetStateV2Reply(int xid,
											  NdmpdData ndmpd,
											  NdmpdMover ndmpm,
											  NdmpdInput in,
											  NdmpdOutput out)
	{
		super(xid);
		method				= NdmpCons.NDMP_DATA_GET_STATE;
		name				= "NDMP_DATA_GET_STATE_V2";
		this.ndmpdData      = ndmpd;
		this.ndmpdMover		= ndmpm;

		input 				= in;
		output 				= out;
	}

	protected void		readBody()
		throws IOException
	{
	}

	protected void		execute()
		throws IOException
	{
		int		reserved		= 0;

		int dataConnectionType = ndmpdData.getDataConnectionType();
		errcode = NdmpCons.NDMP_NO_ERR;

		// Holding the output's monitor from markStartRec to markEndRec keeps other threads that
		// lock the same output from writing into the middle of this record.
		synchronized(output)
		{
			output.markStartRec();
			writeHeader();
			// Versions above 2 put a reserved word before the error code; version 2 replies start
			// with the error code.
			if(version > 2)
				output.putLong(reserved);
			output.putLong(errcode);
			output.putLong(ndmpdData.getOperation());
			output.putLong(ndmpdData.getState());
			output.putLong(ndmpdData.getHaltReason());

			long bytesProcessed = ndmpdData.getBytesProcessed();
			// Sixty-four-bit counters go out as two words, the getHighByte part before the
			// getLowByte part; time remaining sends only its getLowByte part.
			output.putLong(NdmpCons.getHighByte(bytesProcessed));
			output.putLong(NdmpCons.getLowByte(bytesProcessed));

			long bytesRemain = ndmpdData.getBytesRemain();
			output.putLong(NdmpCons.getHighByte(bytesRemain));
			output.putLong(NdmpCons.getLowByte(bytesRemain));

			long timeRemain = ndmpdData.getTimeRemain();
			output.putLong(NdmpCons.getLowByte(timeRemain));

			output.putLong(dataConnectionType);
			switch(dataConnectionType){
				case NdmpCons.NDMP_ADDR_LOCAL :
					break;
				case NdmpCons.NDMP_ADDR_TCP :
					output.putLong(ndmpdData.getTcpIpAddr());
					output.putShort(ndmpdData.getTcpPort());
					break;
				case NdmpCons.NDMP_ADDR_FC :
					output.putLong(ndmpdData.getFcLoopId());
					break;
				case NdmpCons.NDMP_ADDR_IPC :
					output.putBytes(ndmpdData.getIpcCommData());
					break;
			}

			output.putLong(NdmpCons.getHighByte(ndmpdMover.getReadOffset()));
			output.putLong(NdmpCons.getLowByte(ndmpdMover.getReadOffset()));
			output.putLong(NdmpCons.getHighByte(ndmpdMover.getReadLen()));
			output.putLong(NdmpCons.getLowByte(ndmpdMover.getReadLen()));

			output.markEndRec();
		}
	}

	protected void writeLog(NdmpDebug nd)
	{
		nd.println(30, "Error code: " +
				   NdmpCons.ErrStrings[errcode]);
	}

} ;
