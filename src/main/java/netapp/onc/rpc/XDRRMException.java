/*
 * Signals a record-framing error as an IOException carrying the given message.
 */
package netapp.onc.rpc;

import java.io.IOException;

public class XDRRMException extends IOException {

  public XDRRMException( String s )
  {
    super( s );
  }
}
