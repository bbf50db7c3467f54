package netapp.daemons.ndmpd;

import java.io.IOException;

/* Class: NdmpdMessageScsiCloseReply
 * Description: NDMP_SCSI_CLOSE message class
 */
class NdmpdMessageScsiCloseReply extends NdmpdMessage
{
    /**
     * The SCSI device this session closes.
     */
    private NdmpdScsi ndmpdScsi;


    private int errcode;


    /* Constructor
     * @param sequence sequence number
     * @param ndmpdScsi ndmpd scsi object
     * @param input input stream
     * @param output output stream
     */
    protected NdmpdMessageScsiCloseReply(int sequence, NdmpdScsi ndmpdScsi, NdmpdInput input, NdmpdOutput output)
    {
        super(sequence);
        method = NdmpCons.NDMP_SCSI_CLOSE;
        name = "NDMP_SCSI_CLOSE";
        this.ndmpdScsi = ndmpdScsi;
        this.input = input;
        this.output = output;
    }

    /* readBody
     * Read the message body from input stream
     */
    protected void readBody() throws IOException
    {
    }

    /* execute
     * Execute the message
     */
    protected void execute() throws IOException
    {
        // cleanup runs only on an open device. Closing a device that is not open changes nothing
        // and returns DEV_NOT_OPEN.
        if(ndmpdScsi.opened()) {
            ndmpdScsi.cleanup(true);

            errcode = NdmpCons.NDMP_NO_ERR;

        } else {
            errcode = NdmpCons.NDMP_DEV_NOT_OPEN_ERR;
        }

        // A reply is always written, whichever branch ran.
        synchronized(output)
        {
            output.markStartRec();
            writeHeader();
            output.putLong(errcode);
            output.markEndRec();
        }

    }


    /* writeLog
     * Write the message to debug log
     */
    protected void writeLog(NdmpDebug debug)
    {
        // errcode must be a valid index into ErrStrings.
        debug.println(30, "Error code: "+NdmpCons.ErrStrings[errcode]);
    }
}
