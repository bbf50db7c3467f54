/*
 * Opens the tape device named in the request in the requested mode and answers with one error
 * code. The tape and SCSI devices exclude each other: if either one is already open, the request
 * is refused with NDMP_DEVICE_OPENED_ERR and neither device is touched.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageTapeOpenReply extends NdmpdMessage {

	private NdmpdTape		ndmpdTape;
	private NdmpdScsi		ndmpdScsi;
	private String			devicename;
	private int				mode;
	private int				errcode;
	private Exception		exception;

	protected NdmpdMessageTapeOpenReply (
		int				messageId,
		NdmpdTape		ndmpdTape,
		NdmpdScsi		ndmpdScsi,
		NdmpdInput		input,
		NdmpdOutput		output) {

		super(messageId);
		method    = NdmpCons.NDMP_TAPE_OPEN;
		name      = "NDMP_TAPE_OPEN";
		this.ndmpdTape   = ndmpdTape;
		this.ndmpdScsi   = ndmpdScsi;
		this.input    = input;
		this.output   = output;
	}

	protected void readBody () throws IOException {
		devicename = input.getString();
		mode       = input.getLong();
	}

	protected void execute () throws IOException {

		if (ndmpdTape.opened() || ndmpdScsi.opened())
			errcode = NdmpCons.NDMP_DEVICE_OPENED_ERR;
		else {
			try {
				ndmpdTape.open(devicename, mode);
				errcode = NdmpCons.NDMP_NO_ERR;
			}
			catch (IOException e) {
				exception  = e;
				// Whatever the failed open left on the tape is released before the I/O error reply
				// is sent.
				ndmpdTape.cleanup(true);
				errcode = NdmpCons.NDMP_IO_ERR;
			}
		}

		synchronized (output) {
			output.markStartRec();
			writeHeader();
			output.putLong(errcode);
			output.markEndRec();
		}
	}

	/**
	 * Device name and mode are filled in by readBody whatever the outcome, so they are logged even
	 * for refused requests.
	 */
	protected void writeLog (NdmpDebug ndmpDebug) {
		ndmpDebug.println(30,
			"Error code: "+NdmpCons.ErrStrings[errcode]);
		ndmpDebug.println(30,
			"Device name: "+devicename);
		ndmpDebug.println(30,
			"Mode: "+mode);
		if (exception != null)
			ndmpDebug.println(50, exception, "IOException: ");
	}
}
