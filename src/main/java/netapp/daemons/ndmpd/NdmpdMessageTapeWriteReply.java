/*
 * Writes the request's byte array to the open tape's output stream in a single call and answers
 * with an error code and the count written. The count is either the full buffer length or zero.
 * End of medium, signalled by EOMException, is reported separately from other I/O failures.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;
import java.io.OutputStream;

import netapp.device.EOMException;

class NdmpdMessageTapeWriteReply extends NdmpdMessage {

	private NdmpdTape		ndmpdTape;
	private byte[]			buf;
	private int				errcode;
	private Exception		exception;
	
	protected NdmpdMessageTapeWriteReply  (
		int           messageId,
		NdmpdTape     ndmpdTape, 
		NdmpdInput    input,
		NdmpdOutput   output) {
		
		super(messageId);
		method    = NdmpCons.NDMP_TAPE_WRITE;
		name      = "NDMP_TAPE_WRITE";
		this.ndmpdTape   = ndmpdTape;
		this.input    = input;
		this.output   = output;
	}

	protected void readBody () throws IOException {
		buf = input.getBytes();
	}
	
	protected void execute () throws IOException {
		
		int count = 0;

		if (!ndmpdTape.opened()) {
			errcode = NdmpCons.NDMP_DEV_NOT_OPEN_ERR;
		}
		else { 
			OutputStream out = ndmpdTape.getOutputStream();
			// A tape that is open but has no output stream is answered as not open.
			if (out == null) {
				errcode = NdmpCons.NDMP_DEV_NOT_OPEN_ERR;
			}
			else {
				try {
					out.write(buf);
					// count is set only after write returns, so any exception leaves it at zero.
					count = buf.length;
					errcode = NdmpCons.NDMP_NO_ERR;
				}
				catch (EOMException e) {
					exception = e;
					// End of medium maps to NDMP_EOM_ERR, and the reply still reports zero bytes
					// written.
					errcode = NdmpCons.NDMP_EOM_ERR;
				}
				catch (IOException e) {
					exception = e;
					errcode = NdmpCons.NDMP_IO_ERR;
				}
			}
		}

		synchronized (output) {
			output.markStartRec();
			writeHeader();
			output.putLong(errcode);
			output.putLong(count);
			output.markEndRec();
		}
	}

	protected void writeLog (NdmpDebug ndmpDebug) {
		ndmpDebug.println(30,
			"Error code: "+NdmpCons.ErrStrings[errcode]);
		// buf is set only by readBody, so its size is logged only once the body was read.
		if (buf != null)
			ndmpDebug.println(30, "Buffer size: "+buf.length);
		if (exception != null)
			ndmpDebug.println(50, exception, "IOException: ");
	}
}
