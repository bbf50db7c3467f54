package netapp.daemons.ndmpd;

import java.io.IOException;

/**
  * This class represents a message that responds to an 
  * NDMP_CONFIG_GET_SERVER_INFO request from the client.
  *
  */
class NdmpdMessageConfigGetServerInfoReply extends NdmpdMessage {

	private int errcode;
	private String vendor;
	private String product;
	private String revision;

	/**
	  * Constructor
	  */
	protected NdmpdMessageConfigGetServerInfoReply(int sequence, NdmpdInput input, NdmpdOutput output) {

		super(sequence);

		this.method = NdmpCons.NDMP_CONFIG_GET_SERVER_INFO;
		this.name = "NDMP_CONFIG_GET_SERVER_INFO";

		this.input = input;
		this.output = output;
	}

	protected void readBody() throws IOException {}

	/**
	  * Reply with the vendor, product, revision and supported auth types.
	  */
	protected void execute() throws IOException {
		
		errcode = NdmpCons.NDMP_NO_ERR;

		// These fields are assigned only here, so writeLog shows nulls if it runs before execute.
		vendor = "Example Vendor";
		product = "Example Vendor NDMP server";
		revision = "3.0";
		int[] auth_types = NdmpCons.NDMP_AUTH_TYPES;

		synchronized (output) {
			output.markStartRec();	
			writeHeader();				
			output.putLong(errcode);	
			output.putString(vendor);	
			output.putString(product);	
			output.putString(revision);	
			// Auth types are sent as a count followed by that many values. An empty
			// NDMP_AUTH_TYPES array yields a count of zero and no entries.
			output.putLong(auth_types.length);
			for (int i=0; i<auth_types.length; i++) {
				output.putLong(auth_types[i]);
			}
			output.markEndRec();
		}
	}

	/**
	  * Write info about this message to the log.
	  */
	protected void writeLog(NdmpDebug log) {
		log.println(30, "Error code: " + NdmpCons.ErrStrings[errcode]);
		log.println(30, "Vendor: " + vendor);
		log.println(30, "Product: " + product);
		log.println(30, "Revision: " + revision);
	}

} // End of NdmpdMessageConfigGetServerInfoReply class
