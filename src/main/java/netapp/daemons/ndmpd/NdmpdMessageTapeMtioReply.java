/*
 * Carries out a tape positioning request. readBody takes an operation code and a count, and
 * execute maps the code to a command name that it passes with the count to the tape's mtio call.
 * The reply holds an error code and the residual count. Rewind and offline pass a null argument,
 * and an unknown code gives NDMP_ILLEGAL_ARGS_ERR without calling the tape.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageTapeMtioReply extends NdmpdMessage {

	private NdmpdTape		ndmpdTape;
	private int				operation;
	private int				count;
	private int				errcode;
	private int				residCount;
	private Exception   	exception;
	
	protected NdmpdMessageTapeMtioReply (
		int           messageId,
		NdmpdTape     ndmpdTape,
		NdmpdInput    input,
		NdmpdOutput   output) {

		super(messageId);
		method    = NdmpCons.NDMP_TAPE_MTIO;
		name      = "NDMP_TAPE_MTIO";
		this.ndmpdTape   = ndmpdTape;
		this.input    = input;
		this.output   = output;
	}

	protected void readBody () throws IOException {
		operation = input.getLong();
		count     = input.getLong();
	}
	
	protected void execute () throws IOException {
		
		if (!ndmpdTape.opened()) {	
			errcode = NdmpCons.NDMP_DEV_NOT_OPEN_ERR;
		}
		else {
			try {
				// The count is boxed so that rewind and offline can replace it with null.
				Integer arg = new Integer(count);
				errcode = NdmpCons.NDMP_NO_ERR;
				String op;
				switch (operation) {
					case NdmpCons.NDMP_MTIO_FSF :
						op = "fsf";
						break;
					case NdmpCons.NDMP_MTIO_BSF :
						op = "bsf";
						break;
					case NdmpCons.NDMP_MTIO_FSR :
						op = "fsr";
						break;
					case NdmpCons.NDMP_MTIO_BSR :
						op = "bsr";
						break;
					case NdmpCons.NDMP_MTIO_REW :
						op = "rewind";
						arg = null;
						break;
					case NdmpCons.NDMP_MTIO_EOF :
						op = "eof";
						break;
					case NdmpCons.NDMP_MTIO_OFF :
						op = "offline";
						arg = null;
						break;
					default :
						errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
						op = null;
						break;
				}
				
				// The tape is called only for a recognized operation. Otherwise residCount keeps
				// its default of zero.
				if (errcode == NdmpCons.NDMP_NO_ERR)
					residCount = ((Integer) ndmpdTape.mtio(op, arg));
			}
			catch (IOException e) {
				IOException error = e;
				errcode = NdmpCons.NDMP_IO_ERR;
				// An end of medium condition after a partial transfer
				// is not reported as an error.
				if (ndmpdTape.getEomStatus() && ndmpdTape.getResidual() != count) {
					errcode = NdmpCons.NDMP_NO_ERR;
					error = null;
				}
				residCount = (error == null) ? ndmpdTape.getResidual() : 0;
				exception = error;
			}
		}
		
		synchronized (output) {
			output.markStartRec();
			writeHeader();
			output.putLong(errcode);
			output.putLong(residCount);
			output.markEndRec();
		}
	}

	protected void writeLog (NdmpDebug ndmpDebug) {
		ndmpDebug.println(30, "Operation: "+operation);
		ndmpDebug.println(30, "Count: "+count);
		ndmpDebug.println(30, "Error code: "
			+NdmpCons.ErrStrings[errcode]);
		ndmpDebug.println(30, "Residual count: "+residCount);
		if (exception != null)
			ndmpDebug.println(50, exception, "IOException: ");
	}
}
