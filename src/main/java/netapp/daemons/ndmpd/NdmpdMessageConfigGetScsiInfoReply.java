package netapp.daemons.ndmpd;

import java.io.IOException;

import netapp.device.Scsi;

/**
  * This class represents a message that responds to an 
  * NDMP_CONFIG_GET_SCSI_INFO request from the client.
  *
  */
class NdmpdMessageConfigGetScsiInfoReply extends NdmpdMessage {
	
	private int errcode;
	private int numdevfound;

	/**
	  * Constructor
	  */
	protected NdmpdMessageConfigGetScsiInfoReply(int sequence, NdmpdInput input, NdmpdOutput output) {

		super(sequence);

		this.method = NdmpCons.NDMP_CONFIG_GET_SCSI_INFO;
		this.name = "NDMP_CONFIG_GET_SCSI_INFO";

		this.input = input;
		this.output = output;
	}

	protected void readBody() throws IOException {}

	/**
	  * Finds available SCSI devices and returns info about them.  
	  * Up to maxdev devices are probed.  devices[] contains 
	  * the name of the device (the device names begin with /dev/mc).
	  * vendor[] and product[] contain the vendor and product names
	  * reported by the device.
	  */
	protected void execute() throws IOException {
		String devname = "/dev/mc";
		int maxdev = 10;
		Scsi scsi;

		String[] devices = new String[maxdev];
		String[] vendor = new String[maxdev];
		String[] product = new String[maxdev];

		errcode = NdmpCons.NDMP_NO_ERR;

		numdevfound = 0;

		// Probes /dev/mc0 through /dev/mc9. A slot left null marks a device that could not be
		// opened or queried, and it is skipped when the reply is written.
		for (int i=0; i<maxdev; i++) {
			product[i] = null;
			vendor[i] = null;
			devices[i] = null;
			try {
				scsi = new Scsi(devname+i);
				devices[i] = devname+i;
				vendor[i] = (String)scsi.getAttribute("vendorname");
				product[i] = (String)scsi.getAttribute("productname");
				scsi.close();
				// The count is bumped only after every step above succeeds, so it always equals
				// the number of non-null device slots.
				numdevfound++;
			}
			catch (IOException ex) {
				// Device not present or not readable; skip it
				devices[i] = null;
			}
		}
			
		synchronized (output) {
			output.markStartRec();	
			writeHeader();				
			output.putLong(errcode);	
			// The client reads exactly this many device entries, so this count must match the
			// entries written in the loop below.
			output.putLong(numdevfound);	
			for (int i=0; i<maxdev; i++) {
				if (devices[i] != null) {
					output.putString(vendor[i] +" "+ product[i]);	
					// The 1 precedes the single device name written next. Each entry ends with two
					// zero longs.
					output.putLong(1);	
					output.putString(devices[i]);	
					output.putLong(0);
					output.putLong(0);
				}
			}
			output.markEndRec();
		}
	}

	/**
	  * Write info about this message to the log.
	  */
	protected void writeLog(NdmpDebug log) {
		log.println(30, "Error code: " + NdmpCons.ErrStrings[errcode]);
	}

} // End of NdmpdMessageConfigGetScsiInfoReply class
