/*
 * Frames XDR output into fragments by overriding the buffer flush. Each time the inherited buffer
 * fills, its bytes go out as a non-final fragment behind a 4-byte length header. markEndRec sends
 * whatever remains as the record's final fragment.
 */
package netapp.onc.rpc;

import java.io.IOException;
import java.io.OutputStream;

import netapp.onc.xdr.XDROutputStream;

public class XDRRMOutputStream extends XDROutputStream
{

  public XDRRMOutputStream( OutputStream o )
  {
    super ( o );
  }


  private byte[] markbuffer = new byte[4];

  public XDRRMOutputStream( OutputStream o, int buffersize ) {
    super( o, buffersize );
  }


  /**
   * A nonzero last_mark sets the high bit; the length is written big-endian.
   */
  private void writeMarker( int last_mark, int amount ) throws IOException
  {
    if ( last_mark != 0 )
      amount |= 0x80000000;
    markbuffer[0] = (byte)((amount >> 24) & 0x00ff);
    markbuffer[1] = (byte)((amount >> 16) & 0x00ff);
    markbuffer[2] = (byte)((amount >>  8) & 0x00ff);
    markbuffer[3] = (byte)(amount        & 0x00ff);
    out.write( markbuffer, 0, markbuffer.length );
  }

  public void markStartRec() throws IOException {
    if ( index != 0 ) {
      this.markEndRec();
    }
  }

  public void markEndRec() throws IOException {
    // Runs even when index is 0, sending an empty final fragment.
    this.writeMarker( 1, index );
    out.write( outbuffer, 0, index );
    index = 0;
  }

  /**
   * Called by the inherited put methods when the buffer is full.
   */
  protected void flushBuf() throws IOException {
    this.writeMarker( 0, index );
    out.write( outbuffer, 0, index );
    index = 0;
  }

}
