/*
 * Answers a connection-type query with the list of address types allowed for the message's
 * protocol version. The reply is written as one record under the output lock.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

/*
 * This class handles NDMP_CONFIG_GET_CONNECTION_TYPE request
 */

class NdmpdMessageConfigGetConnectionTypeReply extends NdmpdMessage {

    private int errcode;

    protected NdmpdMessageConfigGetConnectionTypeReply(int replysequence, NdmpdInput input, NdmpdOutput output) {
        super(replysequence);
        method = NdmpCons.NDMP_CONFIG_GET_CONNECTION_TYPE;
        name = "NDMP_CONFIG_GET_CONNECTION_TYPE";
        this.input = input;
        this.output = output;
    }


    protected void readBody() throws IOException {
    }


    protected void execute() throws IOException {
        int [] addrtypes;

        errcode = NdmpCons.NDMP_NO_ERR;

        // Versions 1 and 2 have their own lists; any other value, including 0 when setVersion was
        // never called, gets the version 3 list.
        if (version == 1) {
	    addrtypes = NdmpCons.NDMP_ADDR_TYPES_V1;
        } else if (version == 2) {
	    addrtypes = NdmpCons.NDMP_ADDR_TYPES_V2;
        } else {
	    addrtypes = NdmpCons.NDMP_ADDR_TYPES_V3;
	}

        synchronized (output) {
	    output.markStartRec();
	    writeHeader();

	    output.putLong(errcode);

	    // Counted array: the length goes first, then each entry, e.g. a two-type list writes 2
	    // followed by both codes.
	    output.putLong(addrtypes.length);
            for (int i=0; i < addrtypes.length; i++) {
	      output.putLong(addrtypes[i]);
	    }
	    output.markEndRec();
        }
    }


    protected void writeLog(NdmpDebug debug) {
        debug.println(30, "Error code: " + NdmpCons.ErrStrings[errcode]);
    }
}
