/*
 * Sends an NDMP_NOTIFY_CONNECTED notification carrying a reason code, a protocol version and a
 * text string. All three come through the constructor, so readBody has nothing to read, and
 * execute emits them as one record.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageNotifyConnectedRequest extends NdmpdMessage
{
    private int reasoncode;
    private short version;
    private String reasonString;


    protected NdmpdMessageNotifyConnectedRequest(NdmpdOutput output, int reasoncode, short version, String reasonString)
    {
        super();
        method = NdmpCons.NDMP_NOTIFY_CONNECTED;
        name = "NDMP_NOTIFY_CONNECTED";
        this.reasoncode = reasoncode;
        this.version = version;
        this.reasonString = reasonString;
        this.output = output;
    }


    protected void readBody() throws IOException
    {
    }

    protected void execute() throws IOException
    {

        // The start mark, header, body and end mark are written inside one lock on output, so this
        // record's bytes stay together on a stream other messages also write to.
        synchronized(output)
        {
            output.markStartRec();
            writeHeader();
            output.putLong(reasoncode);             // reason code
            output.putShort(version);               // protocol version
            output.putString(reasonString);         // text string
            output.markEndRec();
        }
    }

    protected void writeLog(NdmpDebug debug)
    {
        debug.println(20, "Message "+name+" sent");
        printHeader(debug);
        debug.println(30, "Reason: "+reasoncode);
        debug.println(30, "version: "+version);
        debug.println(30, "Text: "+reasonString);
    }
}
