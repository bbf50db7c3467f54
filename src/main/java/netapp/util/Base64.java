package netapp.util;

//====================================================================
/**
 *	Base64 encoding (RFC 2045, padded, no line breaks), as the
 *	Authorization header of HTTP Basic authentication wants it.
 */
public class Base64
{
	public static String
	encode( byte[] data )
	{
		return java.util.Base64.getEncoder().encodeToString( data );
	}
}
