package netapp.daemons.ndmpd;

import java.io.IOException;

import netapp.device.DeviceBusyException;
import netapp.device.DeviceNotFoundException;

/* Class: NdmpdMessageScsiOpenReply
 * Description: NDMP_SCSI_OPEN message class
 */
class NdmpdMessageScsiOpenReply extends NdmpdMessage
{
    private String devicename;
    private NdmpdScsi ndmpdScsi;
    private NdmpdTape ndmpdTape;

    private int errcode;

    private Exception exception;


    /* Constructor
     * @param sequence sequence number
     * @param ndmpdScsi ndmpd scsi object
     * @param ndmpdTape ndmpd tape object
     * @param input input stream
     * @param output output stream
     */
    protected NdmpdMessageScsiOpenReply(int sequence, NdmpdScsi ndmpdScsi, NdmpdTape ndmpdTape, NdmpdInput input, NdmpdOutput output)
    {
        super(sequence);
        method = NdmpCons.NDMP_SCSI_OPEN;
        name = "NDMP_SCSI_OPEN";
        this.ndmpdScsi = ndmpdScsi;
        this.ndmpdTape = ndmpdTape;
        this.input = input;
        this.output = output;
    }

    /* readBody
     * Read the message body from input stream
     */
    protected void readBody() throws IOException
    {
        // The device name as the client sent it. It is rewritten in execute before use.
        devicename = input.getString();
    }

    /* execute
     * Execute the message
     */
    protected void execute() throws IOException
    {
        // Cleared so that writeLog shows only an exception raised by this call.
        exception = null;

        try {

            // Names starting with "mc" or "spt" get "/dev/" prepended; all others are used as
            // given. A name too short for substring throws and ends in NO_DEVICE through the
            // generic catch.
            if( devicename.substring(0,2).equals("mc"))
                devicename = "/dev/"+devicename;
            else if (devicename.substring(0,3).equals("spt"))
                devicename = "/dev/"+devicename;

            // Only one device may be open, counting both SCSI and tape. A second open is refused
            // before any open is attempted.
            if ( ndmpdScsi.opened() || ndmpdTape.opened()) {
                errcode = NdmpCons.NDMP_DEVICE_OPENED_ERR;  // Already opened
            } else if (!(ndmpdScsi.open(devicename))) {
                // open returning false is reported as busy, the same code as DeviceBusyException.
                errcode = NdmpCons.NDMP_DEVICE_BUSY_ERR;  // Failed to open SCSI-device
            } else {
                errcode = NdmpCons.NDMP_NO_ERR;     // Success
            }
        } catch (DeviceNotFoundException e) {

            // No device by that name.
            errcode = NdmpCons.NDMP_NO_DEVICE_ERR;
            exception = e;

        } catch (DeviceBusyException e) {

            errcode = NdmpCons.NDMP_DEVICE_BUSY_ERR;
            exception = e;

        } catch (Exception e) {

            // Any other failure, including a null or too-short name, is reported as NO_DEVICE.
            errcode = NdmpCons.NDMP_NO_DEVICE_ERR;
            exception = e;

        } finally {
            // finally guarantees exactly one reply on every path, including the caught exceptions.
            synchronized(output)
            {
                output.markStartRec();
                writeHeader();
                output.putLong(errcode);    // Error code
                output.markEndRec();
            }
        }

    }


    /* writeLog
     * Write the message to debug log
     */
    protected void writeLog(NdmpDebug debug)
    {
        debug.println(30, "Error code: "+NdmpCons.ErrStrings[errcode]);
        // Logs the rewritten name, with "/dev/" when a prefix was added.
        debug.println(30, "Device name: "+devicename);
        if (exception != null)
            debug.println(50, exception, "Exception: ");
    }
}
