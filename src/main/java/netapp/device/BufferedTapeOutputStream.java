/*
 * Collects written bytes into a fixed block buffer, 64512 bytes by default, and hands only whole
 * blocks to the wrapped TapeOutputStream, zero-padding a partial block when it is flushed.
 */
package netapp.device;

import java.io.FilterOutputStream;
import java.io.IOException;

final public class BufferedTapeOutputStream extends FilterOutputStream {
    protected byte [] buf;
    protected int count;

    public BufferedTapeOutputStream(TapeOutputStream out) {
	this(out, DEFAULT_TAPE_BLOCK_SIZE);
    }

    public BufferedTapeOutputStream(TapeOutputStream out, int size) {
	super(out);
	buf = new byte [size];
	count = 0;
    }

    
    static final int DEFAULT_TAPE_BLOCK_SIZE = 0xfc00 ;

    // Access to the buffer state
    public byte[] getBuffer() { return buf; }
    public int getCount() { return count; }
    public void setBuffer(byte[] newb) { buf = newb; }
    public void setCount(int newc) { count = newc; }

    private void flushBuffer() throws IOException {
	if (count == 0)
	    return;
	// Only whole blocks are written:
	// pad up to size of buffer if smaller
	if (count > 0 && count != buf.length)
		for (int i = count; i < buf.length; ++i)
			buf[i] = 0;
	out.write(buf, 0, buf.length);
	count = 0;
    }

    public void write(int b) throws IOException {
	if (count >= buf.length) {
	    flushBuffer();
	}
	buf[count++] = (byte)b;
    }

    /**
     * Example with a 10-byte buffer holding 4 bytes and len 25: 6 bytes complete the buffer and it
     * is flushed, then one 10-byte block goes straight out, leaving 9 bytes buffered. A len that
     * exactly fills the buffer also flushes it.
     */
    public void write(byte[] b, int off, int len) throws IOException {
	if (len >= buf.length - count) {
	    /*
	      Fill up and flush a partly used buffer; while the buffer
	      is empty, write whole blocks directly.
	      */
	    while (len >= buf.length - count) {
		if (count != 0) {
		    int free = buf.length - count;
		    System.arraycopy(b, off, buf, count, free);
		    count += free;
		    off += free;
		    len -= free;
		    try {
			flushBuffer();
		    } catch (IOException e) {
			// If the flush fails, count is restored to its value before the copy, so the bytes
			// just taken from b are not counted as buffered.
			count -= free;
			throw e;
		    }
		} else {
		    out.write(b, off, buf.length);
		    off += buf.length;
		    len -= buf.length;
		}
	    }
	}
	if (len > 0) {
	    System.arraycopy(b, off, buf, count, len);
	    count += len;
	}
    }

    /**
     * Pads and writes any partial block before flushing the wrapped stream.
     */
    public void flush() throws IOException {
	flushBuffer();
	out.flush();
    }
}
