/*
 * Answers a file-system info query by refusing it. The reply is a header-only record that carries
 * a not-supported error.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

/*
 * Handles a NDMP_CONFIG_GET_FS_INFO request
 */

class NdmpdMessageConfigGetFsInfoReply extends NdmpdMessage {

    private int errcode;

    protected NdmpdMessageConfigGetFsInfoReply(int replysequence, NdmpdInput input, NdmpdOutput output) {
        super(replysequence);
        method = NdmpCons.NDMP_CONFIG_GET_FS_INFO;
        name = "NDMP_CONFIG_GET_FS_INFO";
        this.input = input;
        this.output = output;
    }


    protected void readBody() throws IOException {
    }


    protected void execute() throws IOException {
        // Set on the header field, so the refusal travels in the header and no body follows.
        error = NdmpCons.NDMP_NOT_SUPPORTED_ERR;

        synchronized (output) {
            output.markStartRec();
            writeHeader();
            output.markEndRec();
        }
    }


    protected void writeLog(NdmpDebug debug) {
        debug.println(30, "Error code: " + NdmpCons.ErrStrings[errcode]);
    }
}
