/*
 * Answers an authentication-type query. A type code is read, a reply is built for it and written
 * as one record under the output lock. None and text need no extra data. MD5 needs a challenge,
 * which is created once per session as 64 random bytes from SecureRandom. It is kept in NdmpdData
 * so that repeated queries return the same bytes. Unknown types get an illegal-arguments error.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;
import java.security.SecureRandom;

/*
 * Handles a NDMP_CONFIG_GET_AUTH_TYPE_ATTR request
 */

class NdmpdMessageConfigGetAuthTypeAttrReply extends NdmpdMessage {

    private int authtype;
    private int errcode;
    private byte [] challenge;
    private NdmpdData ndmpdData;

    protected NdmpdMessageConfigGetAuthTypeAttrReply(int replysequence, NdmpdData ndmpdData, NdmpdInput input, NdmpdOutput output) {
        super(replysequence);
        method = NdmpCons.NDMP_CONFIG_GET_AUTH_TYPE_ATTR;
        name = "NDMP_CONFIG_GET_AUTH_TYPE_ATTR";
        this.ndmpdData = ndmpdData;
        this.input = input;
        this.output = output;
    }

    protected void readBody() 
    throws IOException 
    {
        authtype = input.getLong();
    }

    protected void execute() 
    throws IOException 
    {
        challenge = null;

        switch (authtype) {
            case NdmpCons.NDMP_AUTH_NONE:
            case NdmpCons.NDMP_AUTH_TEXT:
                errcode = NdmpCons.NDMP_NO_ERR;
                break;

            case NdmpCons.NDMP_AUTH_MD5:
                // MD5 authentication: reuse the session challenge or create one
                challenge = ndmpdData.getChallenge();

                if (challenge == null) {
                    challenge = new byte[64];

                    errcode = NdmpCons.NDMP_NO_ERR;
                    new SecureRandom().nextBytes(challenge);
                    ndmpdData.setChallenge(challenge);
                }
                break;

            default:
                errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
                break;
        }

        synchronized (output) {
            output.markStartRec();
            writeHeader();

            output.putLong(errcode);
            output.putLong(authtype);

            // The challenge is written as fixed-length raw bytes with no length prefix, and only
            // for MD5; other types end the reply after the auth type.
            if (challenge != null) {
                output.putFixedLenBytes(challenge, challenge.length);
            }
            output.markEndRec();
        }
    }

    protected void writeLog(NdmpDebug debug) {
        debug.println(30, "Auth type: " + authtype);
        debug.println(30, "Error code: " + NdmpCons.ErrStrings[errcode]);
        if (challenge != null) {
            // HexFormat is used only for logging and needs Java 17 or later.
            debug.println(30, "Challenge: " + java.util.HexFormat.of().formatHex(challenge));
        }
    }
}
