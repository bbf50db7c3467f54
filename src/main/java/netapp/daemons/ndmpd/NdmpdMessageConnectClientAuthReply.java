package netapp.daemons.ndmpd;

import java.io.IOException;

import netapp.util.ONTAP;

/**
  * This class represents a message that responds to an 
  * NDMP_CONNECT_CLIENT_AUTH request from the client.
  *
  */
class NdmpdMessageConnectClientAuthReply extends NdmpdMessage {
	
	private NdmpdData ndmpdData;
	private int auth;
	private String id, passwd;
	private byte[] digest;
	private int errcode;

	/**
	  * Constructor
	  */
	protected NdmpdMessageConnectClientAuthReply(int sequence, NdmpdData ndmpdData, NdmpdInput input, NdmpdOutput output) { 

		super(sequence);

		this.method = NdmpCons.NDMP_CONNECT_CLIENT_AUTH;
		this.name = "NDMP_CONNECT_CLIENT_AUTH";

		this.ndmpdData = ndmpdData;
		this.input = input;
		this.output = output;
	}

	/**
	  * Read and store the authentication type for this connection.
	  */
	protected void readBody() throws IOException { 
		
		// Only TEXT and MD5 carry parameters. Other types read nothing more, so id, passwd and
		// digest stay null for them.
		auth = input.getLong(); 

		// Read the auth parms for the specific auth type
		switch (auth) {
			case NdmpCons.NDMP_AUTH_TEXT:
				id = input.getString();
				passwd = input.getString();
				break;
			case NdmpCons.NDMP_AUTH_MD5:
				id = input.getString();
				digest = input.getBytes(NdmpCons.NDMP_AUTH_DIGEST_LEN);
				// A null from getBytes becomes an empty array, so execute never passes a null
				// digest.
				if (digest == null) digest = new byte[0];
				break;
			default: 
				break;
		}
	}

	/**
      * Authenticate the connection.
	  */
	protected void execute() throws IOException {

		int parmlen;
		byte[] challenge = ndmpdData.getChallenge();

		// Do stuff to authenticate the connection
		switch (auth) {
			// A request for no authentication is rejected as illegal arguments, not as
			// unauthorized.
			case NdmpCons.NDMP_AUTH_NONE:
				errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
				break;

			case NdmpCons.NDMP_AUTH_TEXT:
				// The whole password is compared
				parmlen = passwd.length();
				// Only the id "root" can succeed.
				if (id.equals("root") && ONTAP.cmpRootPw(passwd.substring(0, parmlen))) {
					// The authenticated flag is only ever set to true here or in the MD5 branch. A
					// failed attempt does not clear an earlier success.
					ndmpdData.setAuthenticated(true);
					errcode = NdmpCons.NDMP_NO_ERR;
				} else {
					errcode = NdmpCons.NDMP_NOT_AUTHORIZED_ERR;
				}
				break;

			case NdmpCons.NDMP_AUTH_MD5:
				if (challenge == null) {
					// No challenge was issued
					errcode = NdmpCons.NDMP_NOT_AUTHORIZED_ERR;
				}
				else if (ONTAP.cmpMd5Digest(challenge, digest)) {
					ndmpdData.setAuthenticated(true);
					errcode = NdmpCons.NDMP_NO_ERR;
				} else {
					errcode = NdmpCons.NDMP_NOT_AUTHORIZED_ERR;
				}
				break;

			default:
				errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
		}

		synchronized (output) { 
			output.markStartRec();
			writeHeader();
			// The reply body is just the error code.
			output.putLong(errcode);
			output.markEndRec();
		}
	}

	/**
	  * Write info about this message to the log.
	  */
	protected void writeLog(NdmpDebug log) {
		log.println(30, "Auth Type: "+auth);
		log.println(30, "Error code: " + NdmpCons.ErrStrings[errcode]);
	}

} // End of NdmpdMessageConnectClientAuthReply class
