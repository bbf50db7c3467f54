/*
 * Answers a tape CDB execution request with a fixed NDMP_NOT_SUPPORTED_ERR reply. readBody
 * consumes nothing and execute never touches the tape.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageTapeExecuteCdbReply extends NdmpdMessage {

	private NdmpdTape		ndmpdTape;
	private int				errcode;
	
	protected NdmpdMessageTapeExecuteCdbReply  (
		int           messageId,
		NdmpdTape     ndmpdTape,
		NdmpdInput    input,
		NdmpdOutput   output) {
		
		super(messageId);
		method    = NdmpCons.NDMP_TAPE_EXECUTE_CDB;
		name      = "NDMP_TAPE_EXECUTE_CDB";
		this.ndmpdTape   = ndmpdTape;
		this.input    = input;
		this.output   = output;
	}

	protected void readBody () throws IOException {

	}
	
	protected void execute () throws IOException {
		
		// NDMP_TAPE_EXECUTE_CDB is not supported for tape
		errcode = NdmpCons.NDMP_NOT_SUPPORTED_ERR;
		
		// The reply record holds only the header and the error code. It is written under the
		// output lock so that concurrent replies stay whole.
		synchronized (output) {
			output.markStartRec();
			writeHeader();
			output.putLong(errcode);
			output.markEndRec();
		}
	}

	protected void writeLog (NdmpDebug ndmpDebug) {
		ndmpDebug.println(30,
			"Error code: "+NdmpCons.ErrStrings[errcode]);
	}
}
