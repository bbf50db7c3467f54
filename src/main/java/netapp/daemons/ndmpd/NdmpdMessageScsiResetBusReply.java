package netapp.daemons.ndmpd;

import java.io.IOException;

/* NdmpdMessageScsiResetBusReply
 * Description: NDMP_SCSI_RESET_BUS message class
 */
class NdmpdMessageScsiResetBusReply extends NdmpdMessage
{
    /**
     * The SCSI device the reset request refers to.
     */
    private NdmpdScsi ndmpdScsi;


    private int errcode;

    /* Constructor
     * @param sequence sequence number
     * @param ndmpdScsi ndmpd scsi object
     * @param input input stream
     * @param output output stream
     */
    protected NdmpdMessageScsiResetBusReply(int sequence, NdmpdScsi ndmpdScsi, NdmpdInput input, NdmpdOutput output)
    {
        super(sequence);
        method = NdmpCons.NDMP_SCSI_RESET_BUS;
        name = "NDMP_SCSI_RESET_BUS";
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
        // The open check comes first, so a client without an open device sees DEV_NOT_OPEN rather
        // than NOT_SUPPORTED.
        if(!(ndmpdScsi.opened())) {
            errcode = NdmpCons.NDMP_DEV_NOT_OPEN_ERR;
        } else {
            // Bus reset is not supported
            errcode = NdmpCons.NDMP_NOT_SUPPORTED_ERR;
        }

        // The error code is the whole reply body, and it is written on both paths.
        synchronized(output)
        {
            output.markStartRec();
            writeHeader();
            output.putLong(errcode);    // Error code
            output.markEndRec();
        }
    }


    /* writeLog
     * Write the message to debug log
     */
    protected void writeLog(NdmpDebug debug)
    {
        // errcode must be a valid index into ErrStrings. Only DEV_NOT_OPEN and NOT_SUPPORTED occur
        // here.
        debug.println(30, "Error code: "+NdmpCons.ErrStrings[errcode]);
    }
}
