package netapp.daemons.ndmpd;

import java.io.IOException;

import netapp.util.ONTAP;

/**
  * This class represents a message that responds to a 
  * NDMP_CONFIG_GET_HOST_INFO_V3 request from the client.  
  *   
  */
class NdmpdMessageConfigGetHostInfoV3Reply extends NdmpdMessage {

	private int errcode;

	/**
	  * Constructor
	  */
	protected NdmpdMessageConfigGetHostInfoV3Reply(int sequence, NdmpdInput input, NdmpdOutput output) {

		super(sequence);

		this.method = NdmpCons.NDMP_CONFIG_GET_HOST_INFO;
		this.name = "NDMP_CONFIG_GET_HOST_INFO_V3";

		this.input = input;
		this.output = output;
	}

	protected void readBody() throws IOException {}

	/**
	  * Reply with the host name, OS name, OS version and host id.
	  */
	protected void execute() throws IOException {

		errcode = NdmpCons.NDMP_NO_ERR;

		String hostname = ONTAP.getLocalHostName();
		String os_type = System.getProperty("os.name");
		String os_vers = System.getProperty("os.version");
		String hostid = ONTAP.getHostid();

		// Holding the output lock keeps this record's header and fields together with respect to
		// other writers synchronized on the same stream.
		synchronized (output) {
			output.markStartRec();
			writeHeader();
			// The field order is the reply layout: error, host name, OS name, OS version, host id.
			// Reordering these writes changes what the client decodes.
			output.putLong(errcode);
			output.putString(hostname);
			output.putString(os_type);
			output.putString(os_vers);
			output.putString(hostid);
			output.markEndRec();
		}
	}

	/**
	  * Write info about this message to the log.
	  */
	protected void writeLog(NdmpDebug log) {
		log.println(30, "Error code: " + NdmpCons.ErrStrings[errcode]);
	}

} // End of NdmpdMessageConfigGetHostInfoV3Reply class
