package netapp.servlets.admin;

/**
 * Implementations return true when the value suits the option's settings.
 */
public interface Validator
{
	/**
	 * Validate the value, depending on what options exist
	 **/
	public boolean isValid(ApiOption opt, Object value);
}
