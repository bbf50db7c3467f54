package netapp.daemons.ndmpd;

import java.io.IOException;

/**
  * This class represents a message that responds to a NDMP_CONNECT_CLOSE 
  * request from the client.
  *
  */

class NdmpdMessageConnectCloseReply extends NdmpdMessage {
	
	private Ndmpd session;
	private int errcode;

	/** 
	  * Constructor
	  */
	protected NdmpdMessageConnectCloseReply(int sequence, Ndmpd session, NdmpdInput input, NdmpdOutput output) { 

		super(sequence);

		this.method = NdmpCons.NDMP_CONNECT_CLOSE;
		this.name = "NDMP_CONNECT_CLOSE";

		this.session = session;
		this.input = input;
		this.output = output;
	}

	protected void readBody() throws IOException {}

	/**
	  * Close the connection to the client.
	  */
	protected void execute() throws IOException {

		// No reply record is written for this request. errcode keeps its default and is only used
		// by writeLog.
		session.cleanup(false);

		// No reply is sent
	}

	/**
	  * Write info about this message to the log.
	  */
	protected void writeLog(NdmpDebug log) {
		log.println(30, "Error code: " + NdmpCons.ErrStrings[errcode]);
	}

} // End of NdmpdMessageConnectCloseReply class
