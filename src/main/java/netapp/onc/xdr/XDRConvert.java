/*
 * Converts between Java values and XDR bytes at a given offset in a byte array. Encoders write
 * big-endian values padded to 4-byte units and return the index just past what they wrote.
 * Decoders check bounds first and throw IOException if the value would run past the array. The
 * alignment helpers compute padding from XDRCons.XDR_ALIGN.
 */
package netapp.onc.xdr;

import java.io.IOException;

/**
 * A default implementation for converting Java types into XDR types.
 */
public class XDRConvert
{

  /**
   * Rounds up to the next 4-byte multiple: 5 gives 8, while 8 stays 8.
   */
  public static final int toNumXDRBytes( int natural_bytes )
  {
    int odd_bytes = natural_bytes % XDRCons.XDR_ALIGN;
    int align_bytes = 0;

    if ( odd_bytes > 0 )
      align_bytes = XDRCons.XDR_ALIGN - odd_bytes;

    return (natural_bytes + align_bytes);
  }

  /**
   * Rounds down to a 4-byte multiple: 10 gives 8.
   */
  public static final int toAvailXDRBytes( int available_bytes )
  {
    return (available_bytes - (available_bytes % XDRCons.XDR_ALIGN));
  }

  /**
   * Bytes past the last full unit: 10 gives 2.
   */
  public static final int toNonAlignedBytes( int n_bytes )
  {
    return ( n_bytes % XDRCons.XDR_ALIGN );
  }

  /**
   * Padding needed to reach alignment: 5 gives 3, and 8 gives 0.
   */
  public static final int toAlignBytes( int n_bytes )
  {
    int odd_bytes = ( n_bytes % XDRCons.XDR_ALIGN);
    return ( odd_bytes != 0? (XDRCons.XDR_ALIGN - odd_bytes) : 0 );
  }

  /**
   * Checks space for the padded size, copies n bytes, then zero-fills the padding; n=5 at ind 0
   * writes 5 bytes plus 3 zeros and returns 8.
   */
  public static final int fromBytes( byte[] bytes, int off, int n,
                                     byte[] buf, int ind )
    throws IOException
  {

    int numXDRBytes = toNumXDRBytes( n );

    if ( (ind + numXDRBytes) > buf.length )
      throw new IOException( "Buffer space not large enough for data." );

    System.arraycopy( bytes, off, buf, ind, n );

    for( int i=ind+n; i < ind + numXDRBytes; i++ )
      buf[i] = 0x00;

    return (ind + numXDRBytes);
  }

  public static final int fromBytes( byte[] bytes, byte[] buf, int ind )
    throws IOException
  {
    return fromBytes( bytes, 0, bytes.length, buf, ind );
  }

  public static final int fromBytesPart( byte[] bytes, byte[] buf, int ind )
    throws IOException
  {
    return fromBytesPart( bytes, 0, bytes.length, buf, ind );
  }

  /**
   * Copies as much as fits in whole units and returns the count written, not an index. With 6
   * bytes free and n=10, padded 12 won't fit, so 4 are copied. When everything fits, the return
   * includes padding: n=5 returns 8. With fewer than 4 bytes free it copies nothing and returns 0.
   */
  public static final int fromBytesPart( byte[] bytes, int off, int n, byte[]
                                         buf, int ind )
    throws IOException
  {
    int buf_avail_bytes = buf.length - ind;
    int numXDRBytes = toNumXDRBytes( n );
    int need_bytes;

    if ( buf_avail_bytes < numXDRBytes )
      need_bytes = toAvailXDRBytes( buf_avail_bytes );
    else
      need_bytes = n;

    return ( fromBytes( bytes, off, need_bytes, buf, ind ) - ind);
  }

  /**
   * Writes 8 bytes big-endian and returns ind+8.
   */
  public static final int fromHyper( long hyper, byte[] hyperbuf, int ind )
    throws IOException
  {
    if ( (ind + 8) > hyperbuf.length )
      throw new IOException( "Buffer space not large enough for hyper." );

    hyperbuf[ ind++ ] = (byte)((hyper >> 56)  & 0x000000ff);
    hyperbuf[ ind++ ] = (byte)((hyper >> 48)  & 0x000000ff);
    hyperbuf[ ind++ ] = (byte)((hyper >> 40)  & 0x000000ff);
    hyperbuf[ ind++ ] = (byte)((hyper >> 32)  & 0x000000ff);
    hyperbuf[ ind++ ] = (byte)((hyper >> 24)  & 0x000000ff);
    hyperbuf[ ind++ ] = (byte)((hyper >> 16)  & 0x000000ff);
    hyperbuf[ ind++ ] = (byte)((hyper >> 8)   & 0x000000ff);
    hyperbuf[ ind++ ] = (byte)(hyper & 0x000000ff);

    return ind;
  }

  /**
   * Writes 4 bytes big-endian and returns ind+4.
   */
  public static final int fromLong( int l, byte[] intbuffer, int ind )
    throws IOException
  {
    if ( (ind + 4) > intbuffer.length )
      throw new IOException( "Buffer space not large enough for long." );

    intbuffer[ ind++ ] = (byte)((l >> 24)  & 0x000000ff);
    intbuffer[ ind++ ] = (byte)((l >> 16)  & 0x000000ff);
    intbuffer[ ind++ ] = (byte)((l >> 8)   & 0x000000ff);
    intbuffer[ ind++ ] = (byte)(l & 0x000000ff);

    return ind;
  }

  /**
   * Two zero bytes, then the short's high and low bytes; -1 becomes 00 00 FF FF, with no sign
   * extension.
   */
  public static final int fromShort( short s, byte[] shortbuf, int ind )
    throws IOException
  {
    if ( (ind + 4) > shortbuf.length )
      throw new IOException( "Buffer space not large enough for short." );

    shortbuf[ ind++ ] = (byte)0x00;
    shortbuf[ ind++ ] = (byte)0x00;
    shortbuf[ ind++ ] = (byte)((s >> 8)  & 0x000000ff);
    shortbuf[ ind++ ] = (byte)(s  & 0x000000ff);

    return ind;
  }

  /**
   * Three zero bytes, then the byte itself.
   */
  public static final int fromByte( byte b, byte[] bytebuf, int ind )
    throws IOException
  {
    if ( (ind + 4) > bytebuf.length )
      throw new IOException( "Buffer space not large enough for byte." );

    bytebuf[ ind++ ] = (byte)0x00;
    bytebuf[ ind++ ] = (byte)0x00;
    bytebuf[ ind++ ] = (byte)0x00;
    bytebuf[ ind++ ] = b;

    return ind;
  }

  /**
   * String.getBytes uses the platform default charset.
   */
  public static final int fromString( String str, byte[] buf, int ind )
    throws IOException
  {
    return ( fromBytes( str.getBytes(), buf, ind ) );
  }

  /**
   * Copies bytes starting at ind into a new array.
   */
  public static final byte[] toBytes( byte[] buf, int bytes, int ind )
    throws IOException
  {
    byte[] data = new byte[ bytes ];
    if ( (bytes + ind) > buf.length )
      throw new IOException( "Cannot extract " + bytes + " bytes from buffer." );
    System.arraycopy( buf, ind, data, 0, bytes );
    return data;
  }

  public static final long toHyper( byte[] buf, int ind ) throws IOException
  {
    if ( (ind + 8) > buf.length )
      throw new IOException( "Cannot extract a hyper from buffer." );

    long h_hyper;

    h_hyper = 0x0000000000000000;
    // Because << binds tighter than &, each mask is the 32-bit mask moved to the upper half.
    // Masking cuts the sign extension a negative byte brings with it.
    h_hyper |= ((long)buf[ ind ]   << 56)        & 0xff000000l << 32;
    h_hyper |= ((long)buf[ ind+1 ] << 48)        & 0x00ff0000l << 32;
    h_hyper |= ((long)buf[ ind+2 ] << 40)        & 0x0000ff00l << 32;
    h_hyper |= ((long)buf[ ind+3 ] << 32)        & 0x000000ffl << 32;
    h_hyper |= ((long)buf[ ind+4 ] << 24)        & 0xff000000l;
    h_hyper |= ((long)(buf[ ind+5 ] << 16))      & 0x00ff0000l;
    h_hyper |= ((long)(buf[ ind+6 ] << 8 ))      & 0x0000ff00l;
    h_hyper |= ((long)buf[ ind+7 ])              & 0xffl;
    return h_hyper;
  }

  public static final long toHyper( byte[] buf ) throws IOException
  {
      return toHyper( buf, 0 );
  }

  /**
   * Masks strip sign extension, so bytes 00 00 00 FF give 255, not -1.
   */
  public static final int toLong( byte[] buf, int ind ) throws IOException
  {
    if ( (ind + 4) > buf.length )
      throw new IOException( "Cannot extract a long from buffer." );

    int l;

    l = 0x00000000;
    l |=  (buf[ ind ]   << 24)        & 0xff000000;
    l |=  (buf[ ind+1 ] << 16)        & 0x00ff0000;
    l |=  (buf[ ind+2 ] << 8 )        & 0x0000ff00;
    l |=  buf[ ind+3 ]                & 0x000000ff;
    return l;
  }

  public static final int toLong( byte[] buf ) throws IOException
  {
      return toLong( buf, 0 );
  }


  /**
   * Only the last two of the four bytes count; 00 00 01 02 gives 258. The compound |= narrows each
   * result to short.
   */
  public static final short toShort( byte[] buf, int ind ) throws IOException
  {
    if ( (ind + 4) > buf.length )
      throw new IOException( "Cannot extract a short from buffer." );

    short s;

    s = 0x0000;
    s |=  (buf[ ind+2 ] << 8)         & 0x0000ff00;
    s |=  buf[ ind+3 ]                & 0x000000ff;
    return s;
  }

  public static final short toShort( byte[] buf ) throws IOException
  {
    return toShort( buf, 0 );
  }

  /**
   * The value is the last of the four bytes.
   */
  public static final byte toByte( byte[] buf, int ind ) throws IOException
  {
    if ( (ind + 4) > buf.length )
      throw new IOException( "Cannot extract a byte from the buffer." );

    byte b;

    b = buf[ ind+3 ];
    return b;
  }

  public static final byte toByte( byte[] buf ) throws IOException
  {
    return toByte( buf, 0 );
  }


}
