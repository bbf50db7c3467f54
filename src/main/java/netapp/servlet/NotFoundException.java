package netapp.servlet;

/** A servlet or page that the request names does not exist (HTTP 404). */
public class NotFoundException extends Exception
{
	/**
	 * msg becomes the exception's message.
	 */
	public NotFoundException(String msg)
	{
		super(msg);
	}
}
