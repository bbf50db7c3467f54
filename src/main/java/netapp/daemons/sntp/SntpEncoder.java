/*
 * Base for wire codecs: subclasses convert between SntpMessage and bytes for a given transport,
 * with debugLevel_ gating their dumps.
 */
package netapp.daemons.sntp;

public abstract class SntpEncoder {
   protected int debugLevel_;

   public void setDebugLevel( int l ) {
      debugLevel_ = l;
   }

   public abstract SntpMessage decode( SntpXport x,
            byte[] encoded_data ) throws SntpEncoderException;

   public abstract byte[] encode( SntpXport x, SntpMessage sm )
            throws SntpEncoderException;
}
