package netapp.daemons.ndmpd;

import java.io.IOException;

/**
  * This class represents a message in response to a NDMP_CONNECT_OPEN 
  * request from the client.
  *
  */
class NdmpdMessageConnectOpenReply extends NdmpdMessage {

	private short requestversion;
	private Ndmpd session;
	private int errcode;
	private Exception exception;

	/**
	  * Constructor
	  */
	protected NdmpdMessageConnectOpenReply(int sequence, Ndmpd session, NdmpdInput input, NdmpdOutput output) {

		super(sequence);

		this.method = NdmpCons.NDMP_CONNECT_OPEN;
		this.name = "NDMP_CONNECT_OPEN";

		this.session = session;
		this.input = input;
		this.output = output;
	}

	/**
	  * Read the request protocol version from the client.
	  */
	protected void readBody() throws IOException {
		// The requested version is read as a 16-bit value.
		requestversion = input.getShort(); 
	}

	/**
	  * Try to set the connection to the requested protocol
	  * version.
	  */
	protected void execute() throws IOException {

		// The value from setVersion is sent as the error code and later indexes ErrStrings, so it
		// must be a valid NDMP error value.
		errcode = session.setVersion(requestversion);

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
		log.println(30, "Request version: "+requestversion);
		log.println(30, "Error code: "+NdmpCons.ErrStrings[errcode]);
	}
	
} // End of NdmpdMessageConnectOpenReply class
