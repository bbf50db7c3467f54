/*
 * Answers a backup-type list query with a fixed reply. The reply is a one-entry list naming the
 * built-in dump type, with an empty sub-list and a constant attribute value. It does not consult
 * the loader.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

/*
 * Handles a NDMP_CONFIG_GET_BUTYPE_INFO request
 */

class NdmpdMessageConfigGetButypeInfoReply extends NdmpdMessage {

    private int errcode;


    protected NdmpdMessageConfigGetButypeInfoReply(int replysequence, NdmpdInput input, NdmpdOutput output) {
        super(replysequence);
        method = NdmpCons.NDMP_CONFIG_GET_BUTYPE_INFO;
        name = "NDMP_CONFIG_GET_BUTYPE_INFO";
        this.input = input;
        this.output = output;
    }


    protected void readBody() throws IOException {
    }



    protected void execute() throws IOException {

	error = NdmpCons.NDMP_NO_ERR;

	synchronized (output) {
	    output.markStartRec();
	    writeHeader();
	    output.putLong(errcode);
	    // Counted list: one entry follows, made of the name, a zero count and the attribute word.
	    output.putLong(1);
	    output.putString("dump");
	    output.putLong(0);
	    output.putLong(17895697);
	    output.markEndRec();
	}
    }


    protected void writeLog(NdmpDebug debug) {
        debug.println(30, "Error code: " + NdmpCons.ErrStrings[errcode]);
    }


}
