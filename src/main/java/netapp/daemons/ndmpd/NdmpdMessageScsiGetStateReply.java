package netapp.daemons.ndmpd;

import java.io.IOException;

/* Class: NdmpdMessageScsiGetStateReply
 * Description: NDMP_SCSI_GET_STATE message class
 */
class NdmpdMessageScsiGetStateReply extends NdmpdMessage
{
    private NdmpdScsi ndmpdScsi;

    private int errcode;
    private short targetcontroller;
    private short targetid;
    private short targetlun;


    /* Constructor
     * @param sequence sequence number
     * @param ndmpdScsi ndmpd scsi object
     * @param input input stream
     * @param output output stream
     */
    protected NdmpdMessageScsiGetStateReply(int sequence, NdmpdScsi ndmpdScsi, NdmpdInput input, NdmpdOutput output)
    {
        super(sequence);
        method = NdmpCons.NDMP_SCSI_GET_STATE;
        name = "NDMP_SCSI_GET_STATE";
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
        // -1 is sent for all three target fields when no device is open, so the reply always has
        // the same layout.
        targetlun = -1;
        targetid = -1;
        targetcontroller = -1;

        if(!(ndmpdScsi.opened())) {

            errcode = NdmpCons.NDMP_DEV_NOT_OPEN_ERR;

        } else {
            // Real values are read only from an open device.
            targetcontroller = ndmpdScsi.getHostAdapter();
            targetid = ndmpdScsi.getTargetId();
            targetlun = ndmpdScsi.getTargetLun();

            errcode = NdmpCons.NDMP_NO_ERR;

        }

        synchronized(output)
        {
            output.markStartRec();
            writeHeader();
            // Field order is error code, then controller, id and lun, each target field as a
            // short.
            output.putLong(errcode);
            output.putShort(targetcontroller);
            output.putShort(targetid);
            output.putShort(targetlun);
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
        debug.println(30, "Target adapater: "+targetcontroller);
        debug.println(30, "Target id: "+targetid);
        debug.println(30, "Target lun: "+targetlun);
    }
}
