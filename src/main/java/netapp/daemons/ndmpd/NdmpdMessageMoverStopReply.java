package netapp.daemons.ndmpd;

import java.io.IOException;

/* Class: NdmpdMessageMoverStopReply
 * Description: NDMP_MOVER_STOP message class
 */
class NdmpdMessageMoverStopReply extends NdmpdMessage
{
    private Ndmpd session;
    private NdmpdMover ndmpdMover;
    private int errcode;


    /* Constructor
     * @param sequence sequence number
     * @param session ndmpd session object
     * @param ndmpdMover ndmpd mover object
     * @param input input stream
     * @param output output stream
     */
    protected NdmpdMessageMoverStopReply(int sequence, Ndmpd session, NdmpdMover ndmpdMover, NdmpdInput input, NdmpdOutput output)
    {
        super(sequence);
        method = NdmpCons.NDMP_MOVER_STOP;
        name = "NDMP_MOVER_STOP";
        this.session = session;
        this.ndmpdMover = ndmpdMover;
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
        // setState returns false when the mover refuses to go IDLE. In that case nothing else
        // changes and the client gets ILLEGAL_STATE.
        if (ndmpdMover.setState(NdmpCons.NDMP_MOVER_STATE_IDLE)) {
            // newMover is called only after the mover has accepted IDLE. A refused stop never
            // reaches it.
            session.newMover();
            errcode = NdmpCons.NDMP_NO_ERR;
        }  else {
            errcode = NdmpCons.NDMP_ILLEGAL_STATE_ERR;
        }

        // The reply is written whether or not the stop succeeded, so every request gets exactly
        // one record.
        synchronized(output) {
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
    }
}
