/*
 * Sends an NDMP_NOTIFY_PAUSED notification carrying only a reason code given to the constructor.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageNotifyPausedRequest extends NdmpdMessage
{
    private int reasoncode;


    protected NdmpdMessageNotifyPausedRequest(NdmpdOutput output, int reasoncode)
    {
        super();
        method = NdmpCons.NDMP_NOTIFY_PAUSED;
        name = "NDMP_NOTIFY_PAUSED";
        this.reasoncode = reasoncode;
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
            // Two zero words follow the reason code. The mover-paused notification writes its seek
            // position in the same two slots.
            output.putLong(0);
            output.putLong(0);
            output.markEndRec();
        }
    }

    protected void writeLog(NdmpDebug debug)
    {
        debug.println(20, "Message "+name+" sent");
        printHeader(debug);
        debug.println(30, "Reason: "+reasoncode);
    }
}
