/*
 * Sends an NDMP_NOTIFY_MOVER_PAUSED notification giving a pause reason code and a seek position,
 * both fixed at construction.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageNotifyMoverPausedRequest extends NdmpdMessage
{
    private int reasoncode;
    private long seekPosition;


    protected NdmpdMessageNotifyMoverPausedRequest(NdmpdOutput output, int reasoncode, long seekPosition)
    {
        super();
        method = NdmpCons.NDMP_NOTIFY_MOVER_PAUSED;
        name = "NDMP_NOTIFY_MOVER_PAUSED";
        this.reasoncode = reasoncode;
        this.seekPosition = seekPosition;
        this.output = output;
    }


    protected void readBody() throws IOException
    {
    }

    protected void execute() throws IOException
    {
        synchronized(output)
        {
            output.markStartRec();
            writeHeader();
            output.putLong(reasoncode);
            // The 64-bit seek position is split into two putLong words, getHighByte first and
            // getLowByte second. The data-read notification uses the same pair order.
            output.putLong(NdmpCons.getHighByte(seekPosition));
            output.putLong(NdmpCons.getLowByte(seekPosition));
            output.markEndRec();
        }
    }

    protected void writeLog(NdmpDebug debug)
    {
        debug.println(20, "Message "+name+" sent");
        printHeader(debug);
        debug.println(30, "Reason: "+reasoncode);
        debug.println(30, "Seekposition: "+seekPosition);
    }
}
