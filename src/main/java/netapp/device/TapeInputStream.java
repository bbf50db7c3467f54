/*
 * Reads from a Tape's descriptor through a native call, with single-byte reads and skip built on
 * it; available always reports 0, and close closes the whole Tape.
 */
package netapp.device;

import java.io.FileInputStream;
import java.io.IOException;

public class TapeInputStream extends FileInputStream {
    private Tape dev;
    private byte [] temp = new byte[1];

    TapeInputStream (Tape device) throws IOException {
	super (device.getFileDescriptor());
	dev = device;
    }

    

     private native int tapeRead0 (byte [] b, int off, int len)
	throws IOException; 

    public int read(byte[] b) throws IOException {
	return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException {
	return tapeRead0(b, off, len);
    }

    public int read() throws IOException {
	if (read(temp, 0, 1) <= 0)
		return -1;
	return temp[0] & 0xff;
    }

    /**
     * Skips by reading and discarding chunks of up to 1024 bytes, stopping early when a read
     * returns no data.
     */
    public long skip(long n) throws IOException {
	if (n <= 0)
	    return 0;
	int sz = (int)Math.min(1024L, n);
	byte[] skip_buf = new byte[sz];
	long avail = n;

	while (avail > 0) {
	    int ret = read(skip_buf, 0, (int)Math.min(sz, avail));
	    if (ret <= 0)
		break;
	    avail -= ret;
	}
	return n - avail;
    }


    // Read-only routines
    public int available() throws IOException {
	return 0;
    }

    public void close() throws IOException {
	dev.close();
    }

    /**
     * Empty, so collecting the stream leaves the shared descriptor to its Tape.
     */
    protected void finalize() {}
}
