package netapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import netapp.Filer;

public class ONTAPTest
{
	/** systemGrab returns the console's output, and frees its socket and grabber thread. */
	@Test
	public void systemGrab() throws Exception
	{
		// An unknown command's reply reads "not found", while the filer prints an
		// IllegalArgumentException.
		String out = Filer.printed(() -> assertTrue(ONTAP.systemGrab("nosuchcmd").startsWith("nosuchcmd not found")));
		assertTrue(out, out.contains("IllegalArgumentException"));
		// Setting an option prints nothing; reading it back prints the name and the value.
		assertEquals("", ONTAP.systemGrab("options test.grab \"two words\"", ONTAP.SH_PRIV_SECRET));
		assertEquals("two words", Registry.get("options.test.grab"));
		assertEquals("test.grab two words\n", ONTAP.systemGrab("options test.grab"));
		// Every outputgrabber- thread must end within 5 seconds.
		for (Thread t : Thread.getAllStackTraces().keySet())
		{
			if (t.getName().startsWith("outputgrabber-"))
			{
				t.join(5000);
				assertFalse(t.isAlive());
			}
		}
	}

	/** Inode files are read in this machine's byte order, without a word on standard output. */
	@Test
	public void nativeByteOrder() throws Exception
	{
		// Holds only on a little-endian machine, and nothing may be printed.
		assertEquals("", Filer.printed(() -> assertFalse(ONTAP.isNativeBigEndian())));
	}
}
