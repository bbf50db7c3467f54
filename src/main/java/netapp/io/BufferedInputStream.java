package netapp.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class BufferedInputStream extends FilterInputStream {
  /** The internal buffer where data is stored. */
  protected byte buf[];

  /** The number of valid bytes in the buffer. */
  protected int count;

  /** The index of the next byte to read from the buffer. */
  protected int pos;

  /**
   * At end of stream count becomes -1, which read and available treat as empty.
   */
  private void fillBuffer() throws IOException {
    pos = 0;
    count = in.read(buf, 0, buf.length);
  }

  public BufferedInputStream(InputStream in) {
    super(in);
    buf = new byte [512];
  }

  public int read() throws IOException {
    if (pos >= count) {
      fillBuffer();
      if (count <= 0) {
        return -1;
      }
    }
    return buf[pos++] & 0xff;
  }

  /** Bulk reads, skips and counts take the buffered bytes first. */
  public int read(byte b[], int off, int len) throws IOException {
    if (pos >= count) {
      // Once the buffer is drained, bulk reads bypass it and leave it empty.
      return in.read(b, off, len);
    }
    // This returns at most the buffered bytes, even when more were asked for and more are ready.
    int n = Math.min(len, count - pos);
    System.arraycopy(buf, pos, b, off, n);
    pos += n;
    return n;
  }

  public long skip(long n) throws IOException {
    if (pos >= count) {
      return in.skip(n);
    }
    long skipped = Math.min(Math.max(n, 0), count - pos);
    pos += skipped;
    return skipped;
  }

  public int available() throws IOException {
    return Math.max(count - pos, 0) + in.available();
  }
}
