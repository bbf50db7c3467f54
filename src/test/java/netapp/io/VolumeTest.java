/*
 * Drives Volume against real folders under /vol: it creates a volume on two disks, grows it, adds
 * a snapshot folder by hand, then checks the volume list, each volume's snapshots, a refused
 * re-creation and what destroy leaves.
 */
package netapp.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

/** The filer's volumes are the folders in /vol, their snapshots those in .snapshot. */
public class VolumeTest
{
	@Test
	public void volumes() throws Exception
	{
		Files.createDirectories(Paths.get("/vol/vol0/.snapshot/hourly.0"));
		Volume vol = new Volume("voltest");
		vol.create(new String[] { "0a.16", "0a.17" });
		vol.add(2, 0);
		Files.createDirectories(Paths.get("/vol/voltest/.snapshot/nightly.0"));

		assertTrue(Arrays.asList(Volume.list()).containsAll(Arrays.asList("vol0", "voltest")));
		assertEquals("nightly.0", vol.getSnapShots()[0].name());
		assertEquals(1, vol.getSnapShots().length);
		// The no-argument Volume's snapshots include hourly.0, the folder made under vol0 at the
		// start.
		assertTrue(Arrays.stream(new Volume().getSnapShots()).anyMatch(s -> s.name().equals("hourly.0")));
		try
		{
			// vol0 exists already, so create must throw.
			new Volume("vol0").create(3, 1);
			fail();
		}
		catch (IOException e)
		{
			assertEquals("Can't create volume", e.getMessage());
		}

		vol.destroy();
		assertFalse(Arrays.asList(Volume.list()).contains("voltest"));
		// Once destroyed, getSnapShots returns null, not an empty array.
		assertNull(vol.getSnapShots());
	}
}
