/*
 * Builds zips in a temp folder and runs UnZipIt both as a program through Filer.run and through
 * extractManifest and unzipit. The first zip holds a META-NA manifest and a file under vol/vol0.
 * The second holds a "../" entry, which must throw without writing outside the target.
 */
package netapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import netapp.Filer;

public class UnZipItTest
{
	@Test
	public void zip() throws Exception
	{
		Path dir = Files.createTempDirectory("unzipit");
		String zip = dir + "/demo.zip";
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(Paths.get(zip))))
		{
			out.putNextEntry(new ZipEntry("META-NA/MANIFEST.NA"));
			out.write("# MANIFEST 1.0\n# a comment\nproductname=Demo App\nempty=\n".getBytes());
			out.putNextEntry(new ZipEntry("vol/vol0/unzipit/"));
			out.putNextEntry(new ZipEntry("vol/vol0/unzipit/a.txt"));
			out.write("hello\n".getBytes());
		}

		// -t lists the entry names only. The plain run extracts under "/" and prints each path it
		// makes, with no line for the manifest.
		assertEquals("META-NA/MANIFEST.NA\nvol/vol0/unzipit/\nvol/vol0/unzipit/a.txt\n",
			     Filer.run("", "netapp.util.UnZipIt", "-t", zip));
		assertEquals("//vol/vol0/unzipit\n//vol/vol0/unzipit/a.txt\n", Filer.run("", "netapp.util.UnZipIt", zip));
		assertEquals("hello\n", new String(Files.readAllBytes(Paths.get("/vol/vol0/unzipit/a.txt"))));

		Pairs manifest = UnZipIt.extractManifest(zip);
		// Comment lines are dropped, and a key with nothing after "=" gives the empty string, not
		// null.
		assertEquals("Demo App", manifest.get("productname"));
		assertEquals("", manifest.get("empty"));
		Files.createDirectories(dir.resolve("vol/vol0"));
		// A path listed in detours is written with the given suffix, here a.txt.webinstall with
		// mode rw-r--r--, while the returned list still gives the plain paths.
		Vector<String> detours = new Vector<String>(Arrays.asList(dir + "/vol/vol0/unzipit/a.txt"));
		assertEquals(Arrays.asList(dir + "/vol/vol0/unzipit", dir + "/vol/vol0/unzipit/a.txt"),
			     UnZipIt.unzipit(zip, true, dir.toString(), detours, "webinstall"));
		assertEquals("rw-r--r--", PosixFilePermissions.toString(
				     Files.getPosixFilePermissions(dir.resolve("vol/vol0/unzipit/a.txt.webinstall"))));

		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(dir.resolve("up.zip"))))
		{
			out.putNextEntry(new ZipEntry("../up.txt"));
			out.write("up\n".getBytes());
		}
		// From the target dir/vol, "../up.txt" would land at dir/up.txt, so that file must be
		// absent after the throw.
		assertThrows(IOException.class, () -> UnZipIt.unzipit(dir + "/up.zip", true, dir + "/vol"));
		assertFalse(Files.exists(dir.resolve("up.txt")));
	}
}
