package netapp.daemons.sntp;

/** A transport that cannot be set up, or cannot send */
public class SntpXportException extends Exception {
   public SntpXportException( String msg ) {
      super( msg );
   }
}
