package netapp.daemons.ndmpd;

import java.io.IOException;

/**
  * This class represents a message that responds to an 
  * NDMP_DATA_ABORT request from the client.
  *
  */

class NdmpdMessageDataAbortReply extends NdmpdMessage {
	
	private NdmpdData ndmpdData;
	private int errcode;

	/**
	  * Constructor
	  */
	protected NdmpdMessageDataAbortReply(int sequence, NdmpdData ndmpdData, NdmpdInput input, NdmpdOutput output) { 

		super(sequence);

		this.method = NdmpCons.NDMP_DATA_ABORT;
		this.name = "NDMP_DATA_ABORT";

		this.ndmpdData = ndmpdData;
		this.input = input;
		this.output = output;
	}

	protected void readBody() throws IOException {}

	/**
	  * If the abort state cannot be entered, return an error.
	  * Otherwise, abort all data connections and halt the 
	  * NdmpdData process.
	  */
	protected void execute() throws IOException {
		int abort_state;

		// Decide which is the appropriate abort state
		if (version == 1)
			abort_state = NdmpCons.NDMP_DATA_STATE_HALTED_v1;
		else
			abort_state = NdmpCons.NDMP_DATA_STATE_HALTED;

		// Set the running state to abort
		if (ndmpdData.setState(abort_state)) {

			// Abort any running threads, close the data connection, and halt 
			// the NdmpdData process.

			ndmpdData.abortDumplet();

			// The acceptor and socket are dropped only after the dumplet has been aborted.
			ndmpdData.setSocketAcceptor(null);
			ndmpdData.setSocket(null);
			ndmpdData.setHaltReason(NdmpCons.NDMP_DATA_HALT_ABORTED);
		} else {
			errcode = NdmpCons.NDMP_ILLEGAL_STATE_ERR;
		}

		synchronized (output) {
			output.markStartRec();	
			writeHeader();
			output.putLong(errcode);
			output.markEndRec();
		}
	}

	/**
	  * Write info about this mesage to the log.
	  */
	protected void writeLog(NdmpDebug log) {
		log.println(30, "Error code: "+NdmpCons.ErrStrings[errcode]);
	}

} // End of NdmpdMessageDataAbortReply class
