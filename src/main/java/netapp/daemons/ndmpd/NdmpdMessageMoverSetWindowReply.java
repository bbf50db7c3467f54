package netapp.daemons.ndmpd;

import java.io.IOException;

/* Class: NdmpdMessageMoverSetWindowReply
 * Description: NDMP_MOVER_SET_WINDOW message class
 */
class NdmpdMessageMoverSetWindowReply extends NdmpdMessage
{
    private NdmpdMover ndmpdMover;

    /**
     * Both values are 64 bits wide and each arrives on the wire as two 32-bit words.
     */
    private long windowOffset;
    private long windowLen;

    private int errcode;


    /* Constructor
     * @param sequence sequence number
     * @param ndmpdMover ndmpd mover object
     * @param input input stream
     * @param output output stream
     */
    protected NdmpdMessageMoverSetWindowReply(int sequence, NdmpdMover ndmpdMover, NdmpdInput input, NdmpdOutput output)
    {
        super(sequence);
        method = NdmpCons.NDMP_MOVER_SET_WINDOW;
        name = "NDMP_MOVER_SET_WINDOW";
        this.ndmpdMover = ndmpdMover;
        this.input = input;
        this.output = output;
    }

    /* readBody
     * Read the message body from input stream
     */
    protected void readBody() throws IOException
    {
        // Java evaluates arguments left to right, so the first word read is always the first
        // argument to NdmpCons.toLong.
        windowOffset = NdmpCons.toLong(input.getLong(), input.getLong());
        windowLen = NdmpCons.toLong(input.getLong(), input.getLong());
    }

    /* execute
     * Execute the message
     */
    protected void execute() throws IOException
    {
        // The window may only be set in the listen or paused state
        if(ndmpdMover.getState() != NdmpCons.NDMP_MOVER_STATE_LISTEN &&
           ndmpdMover.getState() != NdmpCons.NDMP_MOVER_STATE_PAUSED)
            errcode = NdmpCons.NDMP_ILLEGAL_STATE_ERR;
        else
        {
            // The window is stored only in LISTEN or PAUSED. In any other state the mover is left
            // untouched and only the error code goes back.
            ndmpdMover.setWindowOffset(windowOffset);
            ndmpdMover.setWindowLen(windowLen);
            errcode = NdmpCons.NDMP_NO_ERR;
        }

        // Locking output keeps this reply's record contiguous when other messages write to the
        // same stream.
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
        debug.println(30, "Window offset: "+windowOffset);
        debug.println(30, "Window length: "+windowLen);
        // ErrStrings is indexed by errcode, so every code set in execute must have an entry there.
        debug.println(30, "Error code: "+NdmpCons.ErrStrings[errcode]);
    }
}
