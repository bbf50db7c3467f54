package netapp.daemons.ndmpd;

import java.io.IOException;

/**
  * This class represents a message that responds to a 
  * NDMP_CONNECT_SERVER_AUTH request from the client.
  *
  */
class NdmpdMessageConnectServerAuthReply extends NdmpdMessage {

	private int auth;
	private byte[] challenge;
	private int errcode;

	/**
	  * Constructor
	  */
	protected NdmpdMessageConnectServerAuthReply(int sequence, NdmpdInput input, NdmpdOutput output) {

		super(sequence);

		this.method = NdmpCons.NDMP_CONNECT_SERVER_AUTH;
		this.name = "NDMP_CONNECT_SERVER_AUTH";

		this.input = input;
		this.output = output;
	}

	/**
	  * Read the authentication type the client wants to use.
	  */
	protected void readBody() throws IOException {
		
		auth = input.getLong();

		// Read the auth parms for this auth type
		switch (auth) {
			case NdmpCons.NDMP_AUTH_MD5:
				// This case falls through into default, which only breaks.
				challenge = input.getBytes(); // The client's challenge, not ours.   
			default:
				break;
		}
	}

	/**
	  * Reply that server authentication is not supported.
	  */
	protected void execute() throws IOException {

		String id = "";
		byte[] digest = null;

		// Every known type is answered with NOT_SUPPORTED. An unknown type gets ILLEGAL_ARGS.
		switch (auth) {
			case NdmpCons.NDMP_AUTH_NONE:
				errcode = NdmpCons.NDMP_NOT_SUPPORTED_ERR;
				break;

			case NdmpCons.NDMP_AUTH_TEXT:
				errcode = NdmpCons.NDMP_NOT_SUPPORTED_ERR;
				break;

			case NdmpCons.NDMP_AUTH_MD5:
				errcode = NdmpCons.NDMP_NOT_SUPPORTED_ERR;
				break;

			default:
				errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
		}

		synchronized (output) {
			output.markStartRec();	
			writeHeader();				
			output.putLong(errcode);	
			output.putLong(auth);
			// The body still echoes the type and its fixed parameters. For TEXT these are "root"
			// and the empty id. For MD5 they are "root" and the digest variable, which is null
			// here.
			switch (auth) {
				case NdmpCons.NDMP_AUTH_TEXT:
					output.putString("root");
					output.putString(id);
					break;
				case NdmpCons.NDMP_AUTH_MD5:
					output.putString("root");
					output.putBytes(digest);
					break;
				default:
					break;
			}
			output.markEndRec();
		}
	}

	/**
	  * Write info about this mesage to the log.
	  */
	protected void writeLog(NdmpDebug log) {
		log.println(30, "Auth type: "+auth);
		// The challenge is read only for MD5 requests, so for other types it is null here.
		if (challenge != null) {
			log.println(30, "Challenge: "+java.util.HexFormat.of().formatHex(challenge));
		}
		log.println(30, "Error code: " + NdmpCons.ErrStrings[errcode]);
	}

} // End of NdmpdMessageConnectServerAuthReply class
