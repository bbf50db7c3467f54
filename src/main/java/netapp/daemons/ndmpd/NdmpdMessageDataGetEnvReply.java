package netapp.daemons.ndmpd;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

/**
  * This class represents a message that responds to an 
  * NDMP_DATA_GET_ENV request from the client.
  *
  */
class NdmpdMessageDataGetEnvReply extends NdmpdMessage {

	private NdmpdData ndmpdData;
	private int errcode;

	/**
	  * Constructor
	  */
	protected NdmpdMessageDataGetEnvReply(int sequence, NdmpdData ndmpdData, NdmpdInput input, NdmpdOutput output) {

		super(sequence);

		this.method = NdmpCons.NDMP_DATA_GET_ENV;
		this.name = "NDMP_DATA_GET_ENV";

		this.ndmpdData = ndmpdData;
		this.input = input;
		this.output = output;
	}

	protected void readBody() throws IOException {}

	/**
	  * Reply with the environment variables as name/value pairs.
	  */
	protected void execute() throws IOException {

		Properties env = ndmpdData.getEnv();

		errcode = NdmpCons.NDMP_NO_ERR;

		synchronized (output) {
			output.markStartRec();	
			writeHeader();				
			output.putLong(errcode);	
			if (env != null) {	
				Enumeration e = env.propertyNames();	
				// The count must match the pairs that follow. size() counts only the table's own
				// entries, while propertyNames also walks any defaults, so this holds only for
				// Properties without defaults.
				output.putLong(env.size());
				while (e.hasMoreElements()) {
					String key = (String)e.nextElement();
					output.putString(key);
					output.putString(env.getProperty(key));
				}
			}
			else {	
				// A null environment is sent as an empty list.
				output.putLong(0);
			}
			output.markEndRec();
		}
	}

	/**
	  * Print info about this packet to the log.
	  */
	protected void writeLog(NdmpDebug log) {
		log.println(30, "Error code: " + NdmpCons.ErrStrings[errcode]);
	}

} // End of NdmpdMessageDataGetEnvReply class
