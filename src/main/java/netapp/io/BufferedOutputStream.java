/*
 * Collects small writes in a fixed byte array and hands them to the wrapped stream in blocks,
 * passing any request at least as large as the array straight through. Pending bytes reach the
 * wrapped stream only when the array fills, a large write arrives, or flush is called.
 */
package netapp.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class BufferedOutputStream extends FilterOutputStream {
  /** The internal buffer where data is stored. */
  protected byte buf[];

  /** The number of valid bytes in the buffer. */
  protected int count;

  private void flushBuffer() throws IOException {
    if (count > 0) {
      out.write(buf, 0, count);
      count = 0;
    }
  }

  public BufferedOutputStream(OutputStream out) {
    this(out, 512);
  }

  public BufferedOutputStream(OutputStream out, int size) {
    super(out);
    buf = new byte [size];
  }

  public void write(int b) throws IOException {
    if (count >= buf.length) {
      flushBuffer();
    }
    buf[count++] = (byte) b;
  }

  public void write(byte b[], int off, int len) throws IOException {
    // Pending bytes are flushed first so they reach the wrapped stream ahead of the large block
    // and output keeps call order.
    if (len >= buf.length) {
      flushBuffer();
      out.write(b, off, len);
      return;
    }
    if (len > buf.length - count) {
      flushBuffer();
    }
    System.arraycopy(b, off, buf, count, len);
    count += len;
  }

  public void flush() throws IOException {
    flushBuffer();
    out.flush();
  }
}
