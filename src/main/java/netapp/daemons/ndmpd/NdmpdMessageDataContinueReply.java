package netapp.daemons.ndmpd;

import java.io.IOException;

/**
  * This class represents a message that responds to an 
  * NDMP_DATA_CONTINUE request from the client.
  *
  */

class NdmpdMessageDataContinueReply extends NdmpdMessage {

	private NdmpdMover ndmpdMover;
	private int errcode;

	/** 
	  * Constructor
	  */
	protected NdmpdMessageDataContinueReply(int sequence, NdmpdMover ndmpdMover, NdmpdInput input, NdmpdOutput output) {

		super(sequence);

		this.method = NdmpCons.NDMP_DATA_CONTINUE;
		this.name = "NDMP_DATA_CONTINUE";

		this.ndmpdMover = ndmpdMover;
		this.input = input;
		this.output = output;
	}

	protected void readBody() throws IOException {}

	/**
	  * If the mover is currently paused, change the state to active 
	  * so that it will proceed to read from or write to the data connection.
	  */
	protected void execute() throws IOException {
			
		// Only a paused mover may continue. In any other state nothing changes and ILLEGAL_STATE
		// is returned.
		if (ndmpdMover.getState() == NdmpCons.NDMP_MOVER_STATE_PAUSED) {
			// The state is already ACTIVE by the time continueStreamUser runs.
			ndmpdMover.setState(NdmpCons.NDMP_MOVER_STATE_ACTIVE);
			ndmpdMover.continueStreamUser ();
			errcode = NdmpCons.NDMP_NO_ERR;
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
	  * Write info about this message to the log.
	  */
	protected void writeLog(NdmpDebug log) {
		log.println(30, "Error code: "+NdmpCons.ErrStrings[errcode]);
	}

} // End of NdmpdMessageDataContinueReply class
