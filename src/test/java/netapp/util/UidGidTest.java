package netapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The filer's /etc/passwd and /etc/group, whose lines may have an empty password field. */
public class UidGidTest
{
	@Test
	public void uid() throws Exception
	{
		Uid uid = new Uid();
		assertEquals("root", uid.toUsername(0));
		assertEquals("ftp", uid.toUsername(100));
		// A uid with no line in the file gives null, not an exception.
		assertNull(uid.toUsername(1));
	}

	@Test
	public void gid() throws Exception
	{
		Gid gid = new Gid();
		assertEquals("root", gid.toGroupname(0));
		assertEquals("ftp", gid.toGroupname(100));
		// The same holds for a gid with no line.
		assertNull(gid.toGroupname(2));
	}
}
