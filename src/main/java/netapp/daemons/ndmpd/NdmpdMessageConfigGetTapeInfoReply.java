package netapp.daemons.ndmpd;

import java.io.IOException;

/**
  * This class represents a message that responds to an 
  * NDMP_CONFIG_GET_TAPE_INFO request from the client.
  *
  */
class NdmpdMessageConfigGetTapeInfoReply extends NdmpdMessage {
	
	private int errcode;

	/**
	  * Constructor
	  */
	protected NdmpdMessageConfigGetTapeInfoReply(int sequence, NdmpdInput input, NdmpdOutput output) {

		super(sequence);

		this.method = NdmpCons.NDMP_CONFIG_GET_TAPE_INFO;
		this.name = "NDMP_CONFIG_GET_TAPE_INFO";

		this.input = input;
		this.output = output;
	}

	protected void readBody() throws IOException {}

	/**
	  * Reply with a header-level error and no body.
	  */
	protected void execute() throws IOException {

		// The error is carried in the inherited header field, so it must be set before
		// writeHeader. No body follows the header.
		error = NdmpCons.NDMP_NOT_SUPPORTED_ERR;

		synchronized (output) {
			output.markStartRec();	
			writeHeader();				
			output.markEndRec();
		}
	}

	/**
	  * Write info about this message to the log.
	  */
	protected void writeLog(NdmpDebug log) {
		log.println(30, "Error code: " + NdmpCons.ErrStrings[errcode]);
	}

} // End of NdmpdMessageConfigGetTapeInfoReply class
