/*
 * Sends every write form to a native write on a Tape's descriptor; close closes the whole Tape,
 * not just this stream.
 */
package netapp.device;

import java.io.FileOutputStream;
import java.io.IOException;

public class TapeOutputStream extends FileOutputStream {
    private Tape dev;

    TapeOutputStream (Tape device) throws IOException {
	super (device.getFileDescriptor());
	dev = device;
    }

    private native void tapeWrite0 (byte [] b, int off ,int len)
	throws IOException; 

    public void write(int b) throws IOException {
	// A new one-byte array per call, so each single-byte write reaches the native write
	// separately.
	byte [] temp = new byte[1];
	temp[0] = (byte) b;
	tapeWrite0(temp, 0, 1);
    }

    public void write(byte[] b) throws IOException {
	tapeWrite0(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException {
	tapeWrite0(b, off, len);
    }

    // Write-only routines
    public void close() throws IOException {
	dev.close();
    }

    protected void finalize() {}
}
