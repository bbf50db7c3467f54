package netapp.daemons.sntp;

/** What went wrong in an InetSntpXport, counted */
public class InetSntpXportStats {
   public long nSocketException;
   public long nIllegalThreadStateException;
   public long nUnknownException;
   public long nSntpXportException;
   public long nSntpEncoderException;
   public long nIOException;
}
