package sun.servlet.util;

import java.util.Vector;

/**
 * Stand-in for the JSDK's object pool, the members NetappRunner calls:
 * alloc hands out a freed object of the class, or a new one; free takes
 * an object back.
 */
public class Pool
{
	private String className;
	private Vector free = new Vector();

	public Pool(String className)
	{
		this.className = className;
	}

	public synchronized Object alloc() throws ReflectiveOperationException
	{
		if (free.isEmpty())
			return Class.forName(className).getDeclaredConstructor().newInstance();
		Object o = free.lastElement();
		free.removeElementAt(free.size() - 1);
		return o;
	}

	public synchronized void free(Object o)
	{
		free.addElement(o);
	}
}
