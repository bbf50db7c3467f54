/*
 * Writes a jar by hand: a manifest, a NETAPP signature file, a DSA block that is not a real
 * signature, and one class entry. It then runs SignedLoader on the jar through Filer.run and
 * checks the output. digest gives the Base64 SHA-1 that both the manifest and the signature file
 * list, and entry adds one zip entry.
 */
package netapp.util;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import netapp.Filer;

public class SignedLoaderTest
{
	static String digest(byte[] data) throws Exception
	{
		return java.util.Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA").digest(data));
	}

	static void entry(ZipOutputStream out, String name, byte[] data) throws Exception
	{
		out.putNextEntry(new ZipEntry(name));
		out.write(data);
	}

	/** A jar in the signed layout whose signature block is not the maker's is refused. */
	@Test
	public void refused() throws Exception
	{
		Path jar = Files.createTempFile("app", ".jar");
		byte[] testme = "class Testme".getBytes();
		// The signature file digests this whole manifest section, CRLFs and blank line included,
		// so every digest matches and only the signature block is wrong.
		String section = "Name: Testme.class\r\nSHA-Digest: " + digest(testme) + "\r\n\r\n";
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(jar)))
		{
			entry(out, "META-INF/MANIFEST.MF", ("Manifest-Version: 1.0\r\n\r\n" + section).getBytes());
			entry(out, "META-INF/NETAPP.SF", ("Signature-Version: 1.0\r\n\r\nName: Testme.class\r\nSHA-Digest: "
							  + digest(section.getBytes()) + "\r\n\r\n").getBytes());
			entry(out, "META-INF/NETAPP.DSA", "not the maker's signature".getBytes());
			entry(out, "Testme.class", testme);
		}

		String out = Filer.run("", "netapp.util.SignedLoader", jar.toString());
		// The class isn't loaded, yet the run goes on to print its final line.
		assertTrue(out, out.startsWith("Hello? java.lang.ClassNotFoundException\n"));
		assertTrue(out, out.endsWith("Cool\n"));
	}
}
