/*
 * Answers an attribute query for a named backup type. The type is loaded through NdmpdData, which
 * leaves it as the session's current dumplet, and the reply carries its "attribute" value. Any
 * failure is reported as illegal arguments with attributes 0, and the exception is kept for the
 * debug log.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

/*
 * Handles a NDMP_CONFIG_GET_BUTYPE_ATTR request
 */

class NdmpdMessageConfigGetButypeAttrReply extends NdmpdMessage {

    private int errcode;
    private String butypename;
    private int attrs;
    private NdmpdData ndmpdData;
    private Exception exception;

    protected NdmpdMessageConfigGetButypeAttrReply(int replysequence, NdmpdData ndmpdData, NdmpdInput input, NdmpdOutput output) {
        super(replysequence);
        method = NdmpCons.NDMP_CONFIG_GET_BUTYPE_ATTR;
        name = "NDMP_CONFIG_GET_BUTYPE_ATTR";
        this.ndmpdData = ndmpdData;
        this.input = input;
        this.output = output;
    }


    protected void readBody() throws IOException {
        butypename = input.getString();
    }


    protected void execute() throws IOException {

	attrs = 0;

        try {
            Dumplet dumplet = ndmpdData.loadDumplet(butypename);
            // The returned Object is cast and unboxed, so a non-Integer or null value throws and
            // falls into the catch like a failed load.
            attrs = (Integer) dumplet.getBackupAttrs("attribute");
            errcode = NdmpCons.NDMP_NO_ERR;

        } catch (Exception e) {
            errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
            // Kept only so writeLog can show why the load failed.
            exception = e;
        }

        synchronized (output) {

	    output.markStartRec();
	    writeHeader();
	    output.putLong(errcode);
	    output.putLong(attrs);
	    output.markEndRec();
        }
    }


    protected void writeLog(NdmpDebug debug) {
        debug.println(30, "Requested dumplet: " + butypename);
        debug.println(30, "Error code: " + NdmpCons.ErrStrings[errcode]);
        debug.println(50, exception, "Exception: ");
        debug.println(30, "Attributes: " + attrs);
    }
}
