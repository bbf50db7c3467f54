/*
 * Buffers reads from an underlying stream in fixed blocks, 64512 bytes by default, refilling with
 * one read of the full buffer length whenever the buffer runs dry. Mark and reset do nothing, and
 * the buffer state can be read or replaced through accessors.
 */
package netapp.device;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

final public class BufferedTapeInputStream extends FilterInputStream {
    protected byte [] buf;
    protected int count, pos;

    static final int    DEFAULT_TAPE_BLOCK_SIZE = 0xfc00 ; 

    public BufferedTapeInputStream(InputStream in) {
	this(in, DEFAULT_TAPE_BLOCK_SIZE);
    }

    public BufferedTapeInputStream(InputStream in, int size) {
	super(in);
	buf = new byte [size];
	count = 0;
    }

    // Access to the buffer state
    public byte[] getBuffer() { return buf; }
    public int getCount() { return count; }
    public int getPosition() { return pos; }
    public void setBuffer(byte[] newb) { buf = newb; }
    public void setCount(int newc) { count = newc; }
    public void setPosition(int newp) { pos = newp; }

    private void fill() throws IOException {
	int r = in.read (buf, 0, buf.length);
	// A negative end-of-stream result is stored as an empty buffer, so the callers see nothing
	// available and return -1.
	count = (r <= 0) ? 0 : r;
	pos = 0;
    }

    public int read() throws IOException {
	if (pos >= count) {
	    fill();
	    if (pos >= count)
		return -1;
	}
	return buf[pos++] & 0xff;
    }

    public int read(byte[] b) throws IOException {
	return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException {
	int avail = count - pos;
	// Buffered bytes are returned alone without a refill, so a call may return fewer than len
	// bytes even before end of stream. With an empty buffer and len of at least one block, a
	// single read goes straight into b.
	if (avail <= len) {
	    if (avail > 0) {
		System.arraycopy(buf, pos, b, off, avail);
		pos = count;
		return avail;
	    } else if (len >= buf.length) {
		// Requests exactly buf.length bytes, not len.
		return in.read(b, off, buf.length);
	    }
	    
	    fill();
	    avail = count - pos;
	    if (avail <= 0)
		return -1;
	}
	int cnt = (avail < len) ? avail : len;
	System.arraycopy(buf, pos, b, off, cnt);
	pos += cnt;
	return cnt;
    }

    // Discards any buffered data
    public void resetStream() {
	pos = count;
    }

    // mark/reset are not supported
    public void mark(int readlimit) {
    }

    public void reset() throws IOException {
    }

    public boolean markSupported() {
	return false;
    }

    /**
     * Skips buffered bytes first, then reads and discards the rest in chunks of up to 1024 bytes;
     * it returns less than n only when a read yields no data.
     */
    public long skip(long n) throws IOException {
	if (n <= 0)
	    return 0;
	long avail = count - pos;
	if (n <= avail) {
	    pos += n;
	    return n;
	}
	pos += avail;
	long left = n - avail;
	int sz = (int)Math.min(1024L, left);
	byte[] skip_buf = new byte[sz];
	while (left > 0) {
	    int ret = read(skip_buf, 0, (int)Math.min(sz, left));
	    if (ret <= 0)
		break;
	    left -= ret;
	}
	return n - left;
    }
}
