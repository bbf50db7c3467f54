package netapp.cmds;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import netapp.Filer;

public class SecureAdminTest
{
	/** The SecureAdmin add-on is not part of this product. */
	@Test
	public void notInstalled() throws Exception
	{
		// status prints only this line; nothing else is tried.
		assertEquals("SecureAdmin not installed.\n", Filer.printed(() -> SecureAdmin.main(new String[] { "status" })));
	}
}
