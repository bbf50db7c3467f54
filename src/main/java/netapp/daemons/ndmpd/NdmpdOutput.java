/*
 * Forwards each put and record mark to an XDRRMOutputStream built over the given OutputStream, and
 * hands out increasing sequence numbers.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;
import java.io.OutputStream;

import netapp.onc.rpc.XDRRMOutputStream;

class NdmpdOutput {

    private final int NDMP_HEADERSIZE = 24;


    private XDRRMOutputStream output;
    private int sequence;
    private NdmpDebug debugLog;

    protected NdmpdOutput(NdmpDebug debugLog, OutputStream outputstream) {
	this.debugLog = debugLog;
	output = new XDRRMOutputStream(outputstream);
	sequence = 0;
    }

    protected void close() throws IOException {
	output.close();
    }

    /**
     * Pre-increments, so the first call returns 1. Past Integer.MAX_VALUE the counter wraps to
     * negative.
     */
    protected int getSequenceNumber() {
	sequence++;
	return(sequence);
    }

    protected void markStartRec() throws IOException {
	output.markStartRec();
    }

    protected void markEndRec() throws IOException {
	output.markEndRec();
    }

    protected void putByte(byte item) throws IOException {
	output.putByte(item);
    }

    protected void putShort(short item) throws IOException {
	output.putShort(item);
    }

    /**
     * XDR calls a 32-bit integer a long, hence the int argument. putHyper writes the 64-bit form.
     */
    protected void putLong(int item) throws IOException {
	output.putLong(item);
    }

    protected void putHyper(long item) throws IOException {
	output.putHyper(item);
    }

    protected void putString(String item) throws IOException {
	output.putString(item);
    }

    protected void putBytes(byte[] item) throws IOException {
	output.putBytes(item);
    }

    protected void putBytes(byte[] item, int length) throws IOException {
	output.putBytes(item, length);
    }

    protected void putFixedLenBytes(byte[] item, int length) throws IOException {
	output.putFixedLenBytes(item, length);
    }

}
