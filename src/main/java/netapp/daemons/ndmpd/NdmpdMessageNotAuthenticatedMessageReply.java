package netapp.daemons.ndmpd;

import java.io.IOException;

/* NdmpdMessageNotAuthenticatedMessageReply
 * Description: Sent when a client want's us to perform a non connect
 *              operation, while the session has NOT been authenticated
 */
class NdmpdMessageNotAuthenticatedMessageReply extends NdmpdMessage
{

    /* Constructor
     * @param sequence sequence number
     * @param method message number
     * @param output output stream
     */
    protected NdmpdMessageNotAuthenticatedMessageReply(int sequence, int method, NdmpdOutput output)
    {
        // The reply carries the rejected request's sequence and method number, so the client can
        // match it to what it sent.
        super(sequence);
        this.method = method;
        this.name = "NDMP_NOT_AUTHORIZED_MESSAGE";
        // The refusal travels in the header error field, not in a body.
        this.error = NdmpCons.NDMP_NOT_AUTHORIZED_ERR;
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
        // The record is the header alone; no body words follow it.
        synchronized(output) {
            output.markStartRec();
            writeHeader();
            output.markEndRec();
        }
    }

    /* writeLog
     * Write the message to debug log
     */
    protected void writeLog(NdmpDebug debug) {
    }

}
