package netapp.daemons.sntp;

/** A message that an encoder cannot encode or decode */
public class SntpEncoderException extends Exception {
   public SntpEncoderException( String msg ) {
      super( msg );
   }
}
