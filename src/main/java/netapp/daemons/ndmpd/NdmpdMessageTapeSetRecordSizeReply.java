/*
 * Sets the tape record size from the request and answers with only the error code. The size must
 * lie between 1 and NDMP_TAPE_RECORD_SIZE_MAX, and the mover must be idle.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageTapeSetRecordSizeReply extends NdmpdMessage {

	private NdmpdMover	ndmpdMover;
	private NdmpdTape	ndmpdTape;
	private int			len;
	private int			errcode;
	
	protected NdmpdMessageTapeSetRecordSizeReply (
		int           messageId,
		NdmpdMover    ndmpdMover,
		NdmpdTape     ndmpdTape,
		NdmpdInput    input,
		NdmpdOutput   output) {
		
		super(messageId);
		method = NdmpCons.NDMP_TAPE_SET_RECORD_SIZE;
		name   = "NDMP_TAPE_SET_RECORD_SIZE";
		this.ndmpdMover  = ndmpdMover;
		this.ndmpdTape   = ndmpdTape;
		this.input       = input;
		this.output      = output;
	}

	protected void readBody () throws IOException {
		len = input.getLong();
	}
	
	protected void execute () throws IOException {
		
		// Range is checked before mover state. A size of 0 gets NDMP_ILLEGAL_ARGS_ERR even while
		// the mover is active, and a valid size with a non-idle mover gets NDMP_ILLEGAL_STATE_ERR.
		if (len <= 0 || len > NdmpCons.NDMP_TAPE_RECORD_SIZE_MAX)
			errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
		else if (ndmpdMover.getState() != NdmpCons.NDMP_MOVER_STATE_IDLE)
			errcode = NdmpCons.NDMP_ILLEGAL_STATE_ERR;
		else {
			// Because the size is changed only while the mover is idle, it stays fixed during any
			// mover activity.
			ndmpdTape.setRecordSize(len);
			errcode = NdmpCons.NDMP_NO_ERR;
		}

		synchronized (output) {
			output.markStartRec();
			writeHeader();
			output.putLong(errcode);
			output.markEndRec();
		}
	}

	protected void writeLog (NdmpDebug ndmpDebug) {
		ndmpDebug.println(30, "Record size: "+len);
		ndmpDebug.println(30,
			"Error code: "+NdmpCons.ErrStrings[errcode]);
	}
}
