/*
 * Holds XDR sizes: the 4-byte alignment unit and the encoded width of each type.
 */
package netapp.onc.xdr;

public class XDRCons
{

  public static final int XDR_ALIGN = 4;

  public static final int XDR_BYTE_BYTES = 4;

  public static final int XDR_SHORT_BYTES = 4;

  public static final int XDR_LONG_BYTES = 4;

  public static final int XDR_HYPER_BYTES = 4;
}
