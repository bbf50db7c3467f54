/*
 * Reads NDMP message fields from a socket stream through an XDRRMInputStream wrapper. Each getter
 * delegates directly to that wrapper, and IOExceptions propagate to the caller.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;
import java.io.InputStream;

import netapp.onc.rpc.XDRRMInputStream;

class NdmpdInput {

    protected NdmpdInput(NdmpDebug debug, InputStream is) {
	this.debugLog = debug;
	this.input = new XDRRMInputStream(is);
    }


    protected void close() throws IOException {
	input.close();
    }


    protected void resetStream() throws IOException {
	input.resetStream();
    }


    protected byte getByte() throws IOException {
	return input.getByte();
    }


    protected short getShort() throws IOException {
	return input.getShort();
    }


    /**
     * Returns a 32-bit int, since an XDR long is four bytes; 64-bit values come from getHyper.
     */
    protected int getLong() throws IOException {
	return input.getLong();
    }


    protected long getHyper() throws IOException {
	return input.getHyper();
    }


    protected String getString() throws IOException {
	return input.getString();
    }


    protected byte [] getBytes() throws IOException {
	return input.getBytes();
    }


    /**
     * Reads exactly len bytes, unlike getBytes() with no argument, which takes its length from the
     * stream.
     */
    protected byte [] getBytes(int len) throws IOException {

	return input.getBytes(len);
    }

    private NdmpDebug debugLog;
    private XDRRMInputStream input;
}
