/*
 * Decodes XDR values from an input stream wrapped in a BufferedInputStream. Each getter reads the
 * exact encoded width through readData, then converts the bytes with XDRConvert. Subclasses use
 * readData for raw reads beneath their own framing.
 */
package netapp.onc.xdr;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class XDRInputStream
{
  private BufferedInputStream  input;

  /**
   * Size of the BufferedInputStream buffer; the two-argument constructor replaces it.
   */
  private int BufSize = 4096;

  private static final int READ_CHUNK = 8192;

  public XDRInputStream(InputStream in) {
    this.input = new BufferedInputStream( in, this.BufSize );
  }

  public XDRInputStream( InputStream in, int bufSize ) {
    this.BufSize = bufSize;
    this.input = new BufferedInputStream( in, this.BufSize );
  }

  public void close() throws IOException {
    input.close();
  }

  /**
   * Loops because a single read can return fewer bytes than asked. End of stream before all bytes
   * arrive raises IOException.
   */
  protected void readData( byte[] buf, int ind, int bytes ) throws IOException {
    int amt_read = 0;
    int toRead = bytes;
    while ( toRead != 0 ) {
      amt_read = this.input.read( buf, ind, toRead );
      if ( amt_read == -1 ) {
        throw new IOException( "Socket closed." );
      }
      ind += amt_read;
      toRead -= amt_read;
    }
  }

  public byte[] getBytes( int size ) throws IOException {
    if ( size == 0 )
      return new byte[0];
    if ( size < 0 )
      throw new IOException( "Invalid byte count: " + size );
    // Grows by doubling up to size, so a large length prefix allocates only as data arrives; e.g.
    // size 10000 starts at 8192 and grows to 10000.
    byte[] data = new byte[ Math.min( size, READ_CHUNK ) ];
    int filled = 0;
    while ( filled < size ) {
      int n = Math.min( size - filled, READ_CHUNK );
      if ( filled + n > data.length ) {
        data = Arrays.copyOf( data, (int)Math.min( (long)size,
            Math.max( 2L * data.length, (long)filled + n ) ) );
      }
      readData( data, filled, n );
      filled += n;
    }
    // Reads and discards the padding, so the next value starts aligned; size 6 skips 2 bytes.
    int align_bytes = XDRConvert.toAlignBytes( size );
    if ( align_bytes != 0 ) {
      readData( (new byte[align_bytes]), 0, align_bytes );
    }
    return data;
  }

  public int getLong() throws IOException {
    byte[] buf = new byte[ 4 ];
    readData( buf, 0, 4 );
    return XDRConvert.toLong( buf );
  }

  public long getHyper() throws IOException {
    byte[] buf = new byte[ 8 ];
    readData( buf, 0, 8 );
    return XDRConvert.toHyper( buf );
  }

  public short getShort() throws IOException {
    byte[] buf = new byte[ 4 ];
    readData( buf, 0, 4 );
    return XDRConvert.toShort( buf );
  }

  public byte getByte() throws IOException {
    byte[] buf = new byte[ 4 ];
    readData( buf, 0, 4 );
    return XDRConvert.toByte( buf );
  }

}
