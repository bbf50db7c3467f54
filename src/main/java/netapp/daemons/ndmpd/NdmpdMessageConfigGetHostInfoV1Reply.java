/*
 * Answers a version 1 host info query. The host name and host id come from the ONTAP utility and
 * the OS name and release from JVM system properties. They are written as one record under the
 * output lock, followed by a counted list of authentication types.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

import netapp.util.ONTAP;

/*
 * Handles the NDMP_CONFIG_GET_HOST_INFO request.
 */

class NdmpdMessageConfigGetHostInfoV1Reply extends NdmpdMessage {

    private int errcode;

    protected NdmpdMessageConfigGetHostInfoV1Reply(int replysequence, NdmpdInput input, NdmpdOutput output) {
        super(replysequence);
        method = NdmpCons.NDMP_CONFIG_GET_HOST_INFO;
        name = "NDMP_CONFIG_GET_HOST_INFO_V1";
        this.input = input;
        this.output = output;
    }


    protected void readBody() throws IOException {
    }


    protected void execute() throws IOException {
        String hostname, ostype, osrelease, hostid;
        int [] authtypes;

        errcode = NdmpCons.NDMP_NO_ERR;
        hostname = ONTAP.getLocalHostName();
        ostype = System.getProperty("os.name");
        osrelease = System.getProperty("os.version");
        hostid = ONTAP.getHostid();
        // Must hold at least one entry, because the loop below always reads index 0.
        authtypes = NdmpCons.NDMP_AUTH_TYPES;

        synchronized (output) {
            output.markStartRec();
            writeHeader();

            output.putLong(errcode);
            output.putString(hostname);
            output.putString(ostype);
            output.putString(osrelease);
            output.putString(hostid);

            // only the first auth type is reported
            output.putLong(1);
            // Bound 1 writes exactly authtypes[0], matching the count of 1 written just above.
            for (int i=0; i < 1; i++) {
                output.putLong(authtypes[i]);
            }
            output.markEndRec();
        }
    }

    protected void writeLog(NdmpDebug debug) {
        debug.println(30, "Error code: " + NdmpCons.ErrStrings[errcode]);
    }
}
