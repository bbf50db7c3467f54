/*
 * Sends an NDMP_NOTIFY_DATA_READ notification naming an offset and a length. Both are given to the
 * constructor, so readBody reads nothing.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageNotifyDataReadRequest extends NdmpdMessage
{
    private long offset;
    private long length;


    protected NdmpdMessageNotifyDataReadRequest(NdmpdOutput output, long offset, long length)
    {
        super();
        method = NdmpCons.NDMP_NOTIFY_DATA_READ;
        name = "NDMP_NOTIFY_DATA_READ";
        this.offset = offset;
        this.length = length;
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
            // Each 64-bit value goes out as two putLong words, the NdmpCons.getHighByte part first
            // and the getLowByte part second, with offset before length.
            output.putLong(NdmpCons.getHighByte(offset));
            output.putLong(NdmpCons.getLowByte(offset));
            output.putLong(NdmpCons.getHighByte(length));
            output.putLong(NdmpCons.getLowByte(length));
            output.markEndRec();
        }
    }

    protected void writeLog(NdmpDebug debug)
    {
        debug.println(20, "Message "+name+" sent");
        printHeader(debug);
        debug.println(30, "Offset: "+offset);
        debug.println(30, "Length: "+length);
    }
}
