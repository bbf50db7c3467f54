/*
 * Serves a tape read request. readBody takes the requested byte count, and execute reads up to one
 * record's worth from the tape's input stream. The reply carries an error code, a byte count and
 * that many data bytes. Every failure path resets count to zero, so the reply carries no data in
 * that case.
 */
package netapp.daemons.ndmpd;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

class NdmpdMessageTapeReadReply extends NdmpdMessage {

	private NdmpdTape		ndmpdTape;
	private int				count;
	private int				errcode;
	private Exception		exception;
	
	protected NdmpdMessageTapeReadReply  (
		int           messageId,
		NdmpdTape     ndmpdTape,
		NdmpdInput    input,
		NdmpdOutput   output) {
		
		super(messageId);
		method    = NdmpCons.NDMP_TAPE_READ;
		name      = "NDMP_TAPE_READ";
		this.ndmpdTape   = ndmpdTape;
		this.input    = input;
		this.output   = output;
	}

	protected void readBody () throws IOException {
		count = input.getLong();
	}
	
	protected void execute () throws IOException {
		
		byte[] buf = null;
		
		if (!ndmpdTape.opened()) {
			errcode = NdmpCons.NDMP_DEV_NOT_OPEN_ERR;
			count = 0;
		}
		else {
			InputStream in = ndmpdTape.getInputStream();
			// A tape that is open but has no input stream is answered the same way as a closed
			// device.
			if (in == null) {
				errcode = NdmpCons.NDMP_DEV_NOT_OPEN_ERR;
				count = 0;
			}
			else if (count < 0) {
				errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
				count = 0;
			}
			else {
				try {
					errcode = NdmpCons.NDMP_NO_ERR;
					// The request is capped at NDMP_TAPE_RECORD_SIZE_MAX, and a single read may
					// return fewer bytes than the buffer holds. count becomes the number of bytes
					// actually read. A requested count of zero gives an empty buffer and a read of
					// 0 bytes.
					buf = new byte[Math.min(count, NdmpCons.NDMP_TAPE_RECORD_SIZE_MAX)];
					count = in.read(buf);
					// read returns -1 at end of stream, which maps to NDMP_EOF_ERR with no data.
					// An EOFException thrown by the stream is handled the same way.
					if (count < 0) {
						// EOF reached
						errcode = NdmpCons.NDMP_EOF_ERR;
						count = 0;
					}
				}
				catch (EOFException e) {
					exception = e;
					errcode = NdmpCons.NDMP_EOF_ERR;
					count = 0;
				}
				catch (IOException e) {
					exception = e;
					errcode = NdmpCons.NDMP_IO_ERR;
					count = 0;
				}
			}
		}

		synchronized (output) {
			output.markStartRec();
			writeHeader();
			output.putLong(errcode);
			output.putLong(count);
			// count is both the length word just written and the number of bytes taken from buf.
			output.putFixedLenBytes(buf, count);
			output.markEndRec();
		}
	}

	protected void writeLog (NdmpDebug ndmpDebug) {
		ndmpDebug.println(30,
			"Error code: "+NdmpCons.ErrStrings[errcode]);
		ndmpDebug.println(30, "Count: "+count);
		if (exception != null)
			ndmpDebug.println(50, exception, "IOException: ");
	}
}
