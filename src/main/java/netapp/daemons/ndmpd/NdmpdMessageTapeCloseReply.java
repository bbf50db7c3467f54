/*
 * Handles a tape close request by releasing the shared tape device when it is open, then answering
 * with one error code record. Before the release it aborts a dump that is running over a local
 * data connection while the mover is active, and waits one second for it to stop. Any exception
 * raised by the abort or the cleanup is kept and turned into an I/O error reply. writeLog reports
 * the stored code and exception afterwards.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageTapeCloseReply extends NdmpdMessage {

	private NdmpdData		ndmpdData;
	private NdmpdMover		ndmpdMover;
	private NdmpdTape		ndmpdTape;
	private int				errcode;
	private Exception		exception;
	
	protected NdmpdMessageTapeCloseReply  (
		int           messageId,
		NdmpdData     ndmpdData,
		NdmpdMover    ndmpdMover,
		NdmpdTape     ndmpdTape,
		NdmpdInput    input,
		NdmpdOutput   output) {
		
		super(messageId);
		method    = NdmpCons.NDMP_TAPE_CLOSE;
		name      = "NDMP_TAPE_CLOSE";
		this.ndmpdData   = ndmpdData;
		this.ndmpdMover  = ndmpdMover;
		this.ndmpdTape   = ndmpdTape;
		this.input    = input;
		this.output   = output;
	}

	protected void readBody () throws IOException {

	}
	
	protected void execute () throws IOException {
		
		try {
			if (ndmpdTape.opened()) {
				// Abort a running dump before the tape is released and
				// give it a moment to stop.
				Dumplet d = ndmpdData.getDumplet();
				// All four conditions must hold. A dump over a non-local data connection, or one
				// whose mover is in any other state, is not aborted here.
				if (ndmpdMover.getState() == NdmpCons.NDMP_MOVER_STATE_ACTIVE
				&& ndmpdData.getDataConnectionType() == NdmpCons.NDMP_ADDR_LOCAL
				&& d != null
				&& d instanceof dump) {
					ndmpdData.abortDumplet();
					try {
						Thread.sleep(1000);
					} catch (Exception ignore) {
					}
				}
				
				// cleanup(true) runs only for an open tape. A tape that is not open is answered
				// with NDMP_DEV_NOT_OPEN_ERR and is not touched.
				ndmpdTape.cleanup(true);
				errcode = NdmpCons.NDMP_NO_ERR;
			}
			else {
				errcode = NdmpCons.NDMP_DEV_NOT_OPEN_ERR;
			}
		}
		catch (Exception e) {
			// Catching Exception rather than only IOException also covers runtime failures from
			// the abort or the cleanup, so a reply is still written.
			exception = e;
			errcode = NdmpCons.NDMP_IO_ERR;
		}

		// The output is locked so that this record is not interleaved with records that other
		// threads write to the same stream.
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
		if (exception != null)
			ndmpDebug.println(50, exception, "IOException: ");
	}
}
