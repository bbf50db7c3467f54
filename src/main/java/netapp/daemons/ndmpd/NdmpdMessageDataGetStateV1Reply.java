/*
 * Answers the version-1 data get-state request by reading the live state of the shared NdmpdData
 * and NdmpdMover objects and writing it as one reply record; readBody reads nothing. The reply
 * carries the error code, operation, state, halt and pause reasons, then byte counts split by
 * NdmpCons.getHighByte and getLowByte into two values each.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

/**
  * This class represents a message that responds to an 
  * NDMP_DATA_GET_STATE_V1 request from the client.
  *
  */
class NdmpdMessageDataGetStateV1Reply extends NdmpdMessage {
	
	private NdmpdData ndmpdData;
	private NdmpdMover ndmpdMover;
	private int errcode;

	/**
	  * Constructor
	  */
	protected NdmpdMessageDataGetStateV1Reply(int sequence, NdmpdData ndmpdData, NdmpdMover ndmpdMover, NdmpdInput input, NdmpdOutput output) {

		super(sequence);

		this.method = NdmpCons.NDMP_DATA_GET_STATE;
		this.name = "NDMP_DATA_GET_STATE_V1";

		this.ndmpdData = ndmpdData;
		this.ndmpdMover = ndmpdMover;
		this.input = input;
		this.output = output;
	}

	protected void readBody() throws IOException {}

	/**
	  * Reply with the current state of the data and mover processes.
	  */
	protected void execute() throws IOException {

		ndmpdData.getDataConnectionType();

		errcode = NdmpCons.NDMP_NO_ERR;

		// Holding the output lock keeps this record from mixing with other replies that lock the
		// same stream.
		synchronized (output) {
			output.markStartRec();	
			writeHeader();				
			output.putLong(errcode);	
			output.putLong(ndmpdData.getOperation());	
			int state;
			// If the mover has halted, the fixed value 2 is reported in place of the data
			// process's own state.
			if (ndmpdMover.getState() == NdmpCons.NDMP_MOVER_STATE_HALTED) {
				state = 2;
			} else {
				state = ndmpdData.getState();
			}
			output.putLong(state); 
			output.putLong(ndmpdData.getHaltReason());
			output.putLong(ndmpdMover.getPauseReason());
			output.putLong(0);
			output.putLong(0);
			long bytes_processed = ndmpdData.getBytesProcessed();
			output.putLong(NdmpCons.getHighByte(bytes_processed));	
			output.putLong(NdmpCons.getLowByte(bytes_processed));	
			long bytes_remaining = ndmpdData.getBytesRemain();
			output.putLong(NdmpCons.getHighByte(bytes_remaining));	
			output.putLong(NdmpCons.getLowByte(bytes_remaining));	
			// Unlike the two byte counts, only the low part of the time estimate is sent.
			long est_time_remaining = ndmpdData.getTimeRemain();
			output.putLong(NdmpCons.getLowByte(est_time_remaining));	
			output.putLong(0);
			output.putLong(0);
			output.putLong(0);
			output.putLong(0);
			output.markEndRec();
		}
	}

	/**
	  * Write info about this message to the log.
	  */
	protected void writeLog(NdmpDebug log) {
		log.println(30, "Error code: " + NdmpCons.ErrStrings[errcode]);
	}

} // End of NdmpdMessageDataGetStateV1Reply class
