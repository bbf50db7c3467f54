/*
 * Reads XDR values from a stream split into fragments, each behind a 4-byte header whose high bit
 * flags the record's last fragment and whose low 31 bits give its length. Every typed getter goes
 * through readFragData, which reads headers on demand and joins data across fragment boundaries.
 * frag_unread and last_frag track the position inside the current record between calls.
 * resetStream skips what is left of the record, so the next read begins at a new record's first
 * header.
 */
package netapp.onc.rpc;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import netapp.onc.xdr.XDRConvert;
import netapp.onc.xdr.XDRInputStream;

public class XDRRMInputStream extends XDRInputStream
{


  public XDRRMInputStream( InputStream stream )
  {
    super( stream );
  }

  /**
   * Bytes left in the current fragment; starting at 0 makes the first read fetch a header.
   */
  private int     frag_unread = 0;

  /**
   * Starts true, so resetStream on a fresh stream reads no headers.
   */
  private boolean last_frag = true;

  private static final int READ_CHUNK = 8192;

  public XDRRMInputStream( InputStream stream, int bufsize ) {
    super( stream, bufsize );
  }




  /**
   * Calls super.getLong because this class's getLong reads through readFragData, which would call
   * back here.
   */
  private void readFragHdr() throws IOException {
    // the high bit marks the last fragment, the rest is the fragment length
    int bytes = super.getLong();
    frag_unread = bytes & 0x7fffffff;
    if( (bytes & 0x80000000) != 0 ) {
      last_frag = true;
    } else {
      last_frag = false;
    }
  }

  /**
   * Reads a new header whenever the current fragment is used up; e.g. 10 bytes with 6 left in this
   * fragment reads 6, then the next header, then 4.
   */
  private byte[] readFragData( int n_bytes ) throws IOException {
    if ( n_bytes == 0 ) {
      throw new XDRRMException( "Cannot fetch 0 bytes from record.\n" );
    }
    if ( n_bytes < 0 ) {
      throw new XDRRMException( "Invalid byte count in record: " + n_bytes );
    }
    int need_bytes = n_bytes;
    byte[] buf = new byte[ Math.min( n_bytes, READ_CHUNK ) ];
    while ( need_bytes != 0 ) {
      int amt_to_read;
      if ( frag_unread == 0 ) {
        readFragHdr();
      }
      if ( frag_unread < need_bytes ) {
        amt_to_read = frag_unread;
      } else {
        amt_to_read = need_bytes;
      }
      if ( amt_to_read > READ_CHUNK ) {
        amt_to_read = READ_CHUNK;
      }
      if ( need_bytes != 0 ) {
        int filled = n_bytes - need_bytes;
        // Doubles, capped at n_bytes, so a large count allocates only as data arrives: 20000 grows
        // 8192, 16384, 20000.
        if ( filled + amt_to_read > buf.length ) {
          buf = Arrays.copyOf( buf, (int)Math.min( (long)n_bytes,
              Math.max( 2L * buf.length, (long)filled + amt_to_read ) ) );
        }
        super.readData( buf, filled, amt_to_read );
        need_bytes -= amt_to_read;
        frag_unread -= amt_to_read;
      }

      // The record ended before n_bytes were read.
      if ( need_bytes != 0 && frag_unread == 0 && last_frag ) {
        throw new XDRRMException( "No more bytes in record" );
      }
    }
    return buf;

  }

  private void tossBytes() throws IOException {
    byte[] scratch = new byte[ Math.min( frag_unread, READ_CHUNK ) ];
    while ( frag_unread > 0 ) {
      int n = Math.min( frag_unread, scratch.length );
      super.readData( scratch, 0, n );
      frag_unread -= n;
    }
    frag_unread = 0;
  }

  /**
   * Drains the current fragment, then every later fragment up to the last one.
   */
  public void resetStream() throws IOException {
    if( frag_unread != 0 ) {
      this.tossBytes();
    }
    while( !last_frag ) {
      this.readFragHdr();
      if( frag_unread != 0 ) {
        this.tossBytes();
      }
    }
  }

  public byte[] getBytes() throws IOException {
    return getBytes( getLong() );
  }

  public byte[] getBytes( int size ) throws IOException
  {
    if ( size == 0 )
      return new byte[0];

    byte[] data = readFragData( size );
    // Padding can span fragments too, so it goes through readFragData; size 5 skips 3 bytes.
    int align_bytes = XDRConvert.toAlignBytes( size );
    if ( align_bytes != 0 )
      readFragData( align_bytes );

    return data;
  }

  public int getLong() throws IOException {
    byte[] buf = readFragData( 4 );
    return XDRConvert.toLong( buf );
  }

  public long getHyper() throws IOException {
    byte[] buf = readFragData( 8 );
    return XDRConvert.toHyper( buf );
  }

  /**
   * A short or a byte fills a whole 4-byte XDR unit.
   */
  public short getShort() throws IOException {
    byte[] buf = readFragData( 4 );
    return XDRConvert.toShort( buf );
  }

  public byte getByte() throws IOException {
    byte[] buf = readFragData( 4 );
    return XDRConvert.toByte( buf );
  }

  public String getString() throws IOException {
    byte[] bytes = getBytes();
    if ( bytes == null )
      return new String( "" );
    else
      return new String( bytes );
  }

}
