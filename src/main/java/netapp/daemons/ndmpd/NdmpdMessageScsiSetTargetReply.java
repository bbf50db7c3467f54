package netapp.daemons.ndmpd;

import java.io.IOException;

/* Class: NdmpdMessageScsiSetTargetReply
 * Description: NDMP_SCSI_SET_TARGET message class
 */
class NdmpdMessageScsiSetTargetReply extends NdmpdMessage
{
    private NdmpdScsi ndmpdScsi;

    /**
     * Target address as sent by the client, in controller, id, lun order.
     */
    private short targetcontroller;
    private short targetid;
    private short targetlun;

    private int errcode;

    /* Constructor
     * @param sequence sequence number
     * @param ndmpdScsi ndmpd scsi object
     * @param input input stream
     * @param output output stream
     */
    protected NdmpdMessageScsiSetTargetReply(int sequence, NdmpdScsi ndmpdScsi, NdmpdInput input, NdmpdOutput output)
    {
        super(sequence);
        method = NdmpCons.NDMP_SCSI_SET_TARGET;
        name = "NDMP_SCSI_SET_TARGET";
        this.ndmpdScsi = ndmpdScsi;
        this.input = input;
        this.output = output;
    }

    /* readBody
     * Read the message body from input stream
     */
    protected void readBody() throws IOException
    {
        // The string is unused but must still be read, so that the three shorts after it are taken
        // from the right place in the stream.
        input.getString(); // Device name, not needed
        targetcontroller = input.getShort();
        targetid = input.getShort();
        targetlun = input.getShort();
    }

    /* execute
     * Execute the message
     */
    protected void execute() throws IOException
    {
        if(ndmpdScsi.opened()) {
            // The target is applied only to an open device. Otherwise the values read are dropped
            // and DEV_NOT_OPEN is returned.
            ndmpdScsi.setTarget(targetcontroller, targetid, targetlun);
            errcode = NdmpCons.NDMP_NO_ERR;
        } else {
            errcode = NdmpCons.NDMP_DEV_NOT_OPEN_ERR;
        }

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
        debug.println(30, "Error code: "+NdmpCons.ErrStrings[errcode]);
        // These are the requested values, which are logged even when they were not applied.
        debug.println(30, "Target controller: "+targetcontroller);
        debug.println(30, "Target id: "+targetid);
        debug.println(30, "Target lun: "+targetlun);
    }
}
