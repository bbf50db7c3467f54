/*
 * Sends an NDMP_NOTIFY_DATA_HALTED notification with a reason code and a text string, both fixed
 * by the constructor.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageNotifyDataHaltedRequest extends NdmpdMessage
{
    private int reasoncode;
    private String reasonString;


    protected NdmpdMessageNotifyDataHaltedRequest(NdmpdOutput output, int reasoncode, String reasonString)
    {
        super();
        method = NdmpCons.NDMP_NOTIFY_DATA_HALTED;
        name = "NDMP_NOTIFY_DATA_HALTED";
        this.reasoncode = reasoncode;
        this.reasonString = reasonString;
        this.output = output;
    }


    protected void execute() throws IOException
    {
        // Holding the output lock keeps the start mark, header, reason and text together as one
        // record even when other messages write to the same stream.
        synchronized(output)
        {
            output.markStartRec();
            writeHeader();
            output.putLong(reasoncode);             // reason code
            output.putString(reasonString);         // text string
            output.markEndRec();
        }
    }

    protected void writeLog(NdmpDebug debug)
    {
        debug.println(20, "Message: "+name+" sent");
        printHeader(debug);
        debug.println(30, "Reason: "+reasoncode);
        debug.println(30, "Text: "+reasonString);
    }
}
