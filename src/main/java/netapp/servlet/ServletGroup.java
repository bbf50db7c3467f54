package netapp.servlet;

/** The thread group of one request's servlet thread. */
public class ServletGroup extends ThreadGroup
{
	/**
	 * The group's parent is the group of the thread that creates it.
	 */
	public ServletGroup(String name)
	{
		super(name);
	}
}
