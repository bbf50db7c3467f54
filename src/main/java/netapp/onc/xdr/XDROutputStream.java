/*
 * Encodes XDR values into a fixed-size byte buffer and writes the buffer to an output stream once
 * the next value would not fit. Each put method advances index, the count of buffered bytes.
 * flushBuf is the one place buffered bytes leave, and subclasses override it to add framing.
 */
package netapp.onc.xdr;

import java.io.IOException;
import java.io.OutputStream;

public class XDROutputStream
{
  protected OutputStream out;
  protected byte[] outbuffer;

  /**
   * Bytes buffered so far, which is also the next write position.
   */
  protected int index;

  protected int BufSize = 256;

  public XDROutputStream( OutputStream out )
  {
    this.out = out;
    this.outbuffer = new byte[ this.BufSize ];
  }

  public XDROutputStream( OutputStream out, int buffersize )
  {
    this.out = out;
    this.BufSize = buffersize;
    this.outbuffer = new byte[ this.BufSize ];
  }

  public void close() throws IOException
  {
    this.out.close();
  }

  public int length()
  {
    return index;
  }

  public int spaceLeft()
  {
    return ( this.outbuffer.length - this.index );
  }

  /**
   * Fills and flushes whole buffers until the rest fits. With a 256-byte buffer, index 250 and
   * n=10, it flushes once and leaves index at 4. Skipped positions keep whatever bytes the buffer
   * already held.
   */
  public void skip( int n ) throws IOException
  {
    while ( (this.index + n) > this.outbuffer.length )
    {
      n = (n - (this.outbuffer.length - index) );
      index = this.outbuffer.length;
      flushBuf();
    }
    this.index += n;
  }

  public byte[] getBuf()
  {
    return this.outbuffer;
  }

  public void reset()
  {
    index = 0;
  }

  public void putBool( boolean b ) throws IOException
  {
    if( b )
      putLong( 1 );
    else
      putLong( 0 );
  }

  /**
   * A null array is encoded as length 0; putFixedLenBytes with len 0 never reads the array.
   */
  public void putBytes( byte[] b ) throws IOException
  {
    if ( b == null )
      putBytes( b, 0 );
    else
      putBytes( b, b.length );
  }

  public void putBytes( byte[] b, int bytes ) throws IOException
  {
    putLong( bytes );
    putFixedLenBytes( b, bytes );
  }

  /**
   * fromBytesPart returns the padded count, so the total can pass len and end the loop. With a
   * 256-byte buffer, index 252 and len 10, it copies 4, flushes, then copies 6 plus 2 padding.
   */
  public void putFixedLenBytes( byte[] bytes, int len ) throws IOException
  {
    int bytes_to_buf = 0;
    int tot_bytes_to_buf = 0;
    while( tot_bytes_to_buf < len )
    {
      bytes_to_buf = XDRConvert.fromBytesPart( bytes, tot_bytes_to_buf,
                                              (len - tot_bytes_to_buf),
                                              this.outbuffer,
                                              this.index );
      this.index += bytes_to_buf;
      tot_bytes_to_buf += bytes_to_buf;

      // flush only when data is still left to write
      if ( tot_bytes_to_buf < len )
        flushBuf();
    }
  }

  public void putHyper( long hyper ) throws IOException
  {
    // Flushes only when the 8 bytes don't fit, so values never straddle a flush.
    if ( (this.index + 8) > this.outbuffer.length )
    {
      flushBuf();
    }
    this.index = XDRConvert.fromHyper( hyper, this.outbuffer, this.index );
  }

  public void putLong( int i ) throws IOException
  {
    if ( (this.index + 4) > this.outbuffer.length )
    {
      flushBuf();
    }
    this.index = XDRConvert.fromLong( i, this.outbuffer, this.index );
  }

  public void putShort( short s ) throws IOException {
    if ( (this.index + 4) > this.outbuffer.length )
    {
      flushBuf();
    }
    this.index = XDRConvert.fromShort( s, this.outbuffer, this.index );
  }

  public void putByte( byte b ) throws IOException
  {
    if ( (this.index + 4) > this.outbuffer.length )
    {
      flushBuf();
    }
    this.index = XDRConvert.fromByte( b, this.outbuffer, this.index );
  }

  public void putString( String s ) throws IOException {
    this.putBytes( s.getBytes() );
  }

  /**
   * The cases fall through: remainder 1 writes three zeros, 2 writes two, 3 writes one.
   */
  public void align() throws IOException
  {

    // pad with zero bytes up to the next 4-byte boundary
    switch ( (this.index % XDRCons.XDR_ALIGN) )
    {
      case 1:  outbuffer[index++] = (byte)0x00;
      case 2:  outbuffer[index++] = (byte)0x00;
      case 3:  outbuffer[index++] = (byte)0x00;
               break;
      default: break;
    }
  }

  /**
   * Sends the buffered bytes as they are and empties the buffer; XDRRMOutputStream replaces this
   * with framed output.
   */
  protected void flushBuf() throws IOException
  {
    this.out.write( this.outbuffer, 0, this.index );
    this.index = 0;
  }
}
