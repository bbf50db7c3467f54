/*
 * Exercises the admin API's config and util objects and the Upload servlet over HTTP on a running
 * filer started by NetappRunnerTest, checking replies and the files they leave under /etc. Class
 * setup saves /etc/rc so teardown can put it back or delete it, and teardown also empties the
 * folders the tests fill. Helpers build zips, post multipart uploads with a chosen crc32, and
 * count lines in /etc/messages to see downloads and reboots happen.
 */
package netapp.servlet;

import static netapp.servlet.NetappRunnerTest.api;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import netapp.util.Pairs;

/** The Api's config and util objects and the Upload servlet, through the filer's httpd. */
public class AdminObjTest
{
	static final Path RC = Paths.get("/etc/rc");
	/**
	 * Null when /etc/rc did not exist before the tests.
	 */
	static byte[] oldRc;

	@BeforeClass
	public static void start() throws Exception
	{
		NetappRunnerTest.start();
		oldRc = Files.exists(RC) ? Files.readAllBytes(RC) : null;
	}

	@AfterClass
	public static void stop() throws Exception
	{
		if (oldRc == null)
			Files.deleteIfExists(RC);
		else
			Files.write(RC, oldRc);
		clean("/etc/backup", "/etc/upload", "/etc/unpacked", "/etc/installed", "/etc/boot");
		NetappRunnerTest.stop();
	}

	static void clean(String... dirs) throws Exception
	{
		for (String dir : dirs)
			if (Files.exists(Paths.get(dir)))
				Files.walk(Paths.get(dir)).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
	}

	/** A zip of name, content, name, content ... */
	static byte[] zip(String... entries) throws Exception
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(b))
		{
			for (int i = 0; i < entries.length; i += 2)
			{
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes());
			}
		}
		// Read only after the try closes the stream, which writes the zip's central directory;
		// reading inside it would give an unfinished archive.
		return b.toByteArray();
	}

	/** A one-part form post to the Upload servlet, with the file's crc32 plus delta. */
	static Pairs upload(String name, byte[] data, int delta) throws Exception
	{
		CRC32 crc = new CRC32();
		crc.update(data);
		String body = "--b\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\"x\"; crc32=\""
			+ (crc.getValue() + delta) + "\"\r\n\r\n" + new String(data, StandardCharsets.ISO_8859_1) + "\r\n--b--\r\n";
		String reply = NetappRunnerTest.request("/servlets/netapp.servlets.admin.Upload", NetappRunnerTest.password, body);
		Pairs p = new Pairs();
		// Skips the HTTP headers and reads each body line as CGI-encoded name, value pairs.
		for (String line : reply.substring(reply.indexOf("\r\n\r\n") + 4).split("\n"))
			p.addCGIEncodedValues(line);
		return p;
	}

	static int count(String file, String text) throws Exception
	{
		Path p = Paths.get(file);
		// Splitting with -1 gives one piece more than the matches: "a x b x" split on "x" gives 3
		// pieces, so 2; text is a regex, and a missing file counts 0.
		return Files.exists(p) ? new String(Files.readAllBytes(p)).split(text, -1).length - 1 : 0;
	}

	/** Waits up to 20 s for the filer to log a reboot more than it had. */
	static void rebooted(int before) throws Exception
	{
		// 200 checks 100 ms apart make the 20 s limit.
		for (int i = 0; count("/etc/messages", "console: reboot") == before; i++)
		{
			assertTrue("no reboot", i < 200);
			Thread.sleep(100);
		}
	}

	/** Backups of the configuration: save with and without a name, list, restore, delete, and their errors. */
	@Test
	public void config() throws Exception
	{
		Files.write(RC, "savecore\n".getBytes());
		assertEquals("b1.zip", api("obj=config&action=save&file=b1.zip").get("backupname"));
		String named = api("obj=config&action=save").get("backupname");
		// An unnamed backup is called config plus 17 digits.
		assertTrue(named, named.matches("config\\d{17}\\.zip"));
		String list = api("obj=config&action=list").toDecodedString();
		assertTrue(list, list.contains("=b1.zip") && list.contains("=" + named));

		Files.write(RC, "changed\n".getBytes());
		assertEquals("0", api("obj=config&action=restore&file=b1.zip").get("status"));
		assertEquals("savecore\n", new String(Files.readAllBytes(RC)));

		assertEquals("0", api("obj=config&action=delete&file=b1.zip").get("status"));
		assertEquals("File does not exist: b1.zip", api("obj=config&action=delete&file=b1.zip").get("message"));
		// ..%2Frc decodes to ../rc, a path out of the backup folder, which gets status 4 and
		// leaves /etc/rc in place.
		assertEquals("4", api("obj=config&action=delete&file=..%2Frc").get("status"));
		assertTrue(Files.exists(RC));
		Files.write(Paths.get("/etc/backup/empty.zip"), new byte[0]);
		// A zero-byte backup restores nothing and says so.
		assertEquals("No files were found in the backup", api("obj=config&action=restore&file=empty.zip").get("message"));
		// Status 2 answers a missing parameter here, as for rcline without replace and unpack
		// without a file.
		assertEquals("2", api("obj=config&action=restore").get("status"));
	}

	/** The util object's actions that need no upload, and their errors. */
	@Test
	public void util() throws Exception
	{
		assertEquals("0", api("obj=util&action=gc").get("status"));
		assertEquals("0", api("obj=util&action=debug").get("status"));
		assertEquals("0", api("obj=util&action=debug&enable=false").get("status"));
		int downloads = count("/etc/messages", "console: download");
		assertEquals("0", api("obj=util&action=download").get("status"));
		// Each download logs one more console line.
		assertEquals(downloads + 1, count("/etc/messages", "console: download"));

		api("obj=registry&action=set&key=options.test.util&value=on");
		// The registry key options.test.util set just before is what the options command prints.
		assertEquals("test.util on\n", api("obj=util&action=ONTAP&cmd=options+test.util").get("output"));
		assertEquals("No cmd parameter", api("obj=util&action=ONTAP").get("message"));
		// The true action answers with status 0 and echoes foo back.
		Pairs p = api("obj=util&action=true&foo=bar");
		assertEquals("bar", p.get("foo"));
		assertEquals("0", p.get("status"));

		Files.write(RC, "savecore\n".getBytes());
		// The added line lands in /etc/rc even though no line there matches replace.
		assertEquals("0", api("obj=util&action=rcline&toadd=options+test.util+on&replace=options+test.util").get("status"));
		assertTrue(Files.readAllLines(RC).contains("options test.util on"));
		assertEquals("2", api("obj=util&action=rcline&toadd=nfs+on").get("status"));

		int reboots = count("/etc/messages", "console: reboot");
		assertEquals("Unable to parse delay parameter: For input string: \"soon\"",
			     api("obj=util&action=reboot&delay=soon").get("message"));
		// A parseable delay schedules a reboot, which rebooted waits to see logged.
		assertEquals("0", api("obj=util&action=reboot&delay=1").get("status"));
		rebooted(reboots);
	}

	/** Uploads: the zip's manifest, a wrong crc32 and a file that is not a zip; the list of uploads; unpack. */
	@Test
	public void upload() throws Exception
	{
		byte[] demo = zip("META-NA/MANIFEST.NA", "# MANIFEST 1.0\nproductname=Demo\nproductversion=1.2\n",
				  "inst/hello.txt", "hello\n");
		// The text after the slash in the part name carries file and meta, and meta=true returns
		// the manifest's productname and productversion.
		Pairs p = upload("demo.zip/file=demo.zip&meta=true", demo, 0);
		assertEquals("0", p.get("status"));
		assertEquals("Demo", p.get("productname"));
		assertEquals("1.2", p.get("productversion"));
		assertArrayEquals(demo, Files.readAllBytes(Paths.get("/etc/upload/demo.zip")));

		p = api("obj=util&action=listuploaded");
		assertEquals("1", p.get("nfiles"));
		assertEquals("demo.zip", p.get("file0"));
		assertEquals(Integer.toString(demo.length), p.get("size0"));

		// A crc32 off by one is refused.
		assertTrue(upload("bad.zip", demo, 1).get("message").startsWith("CRC mismatch"));
		p = upload("text.zip/file=text.zip&meta=true", "not a zip".getBytes(), 0);
		assertTrue(p.get("message"), p.get("message").startsWith("The uploaded software appears to be corrupted."));
		// Data that is not a zip is reported corrupt and not kept in /etc/upload.
		assertFalse(Files.exists(Paths.get("/etc/upload/text.zip")));
		assertEquals("1", api("obj=util&action=unpack&file=demo.zip&relativedir=/etc/unpacked").get("nfound"));
		assertEquals("hello\n", new String(Files.readAllBytes(Paths.get("/etc/unpacked/inst/hello.txt"))));
		assertEquals("2", api("obj=util&action=unpack").get("status"));
	}

	/** upgrade moves the boot image's link; install puts files in place after the reboot it asks for, or cancels. */
	@Test
	public void install() throws Exception
	{
		Files.createDirectories(Paths.get("/etc/boot"));
		Files.write(Paths.get("/etc/boot/netapp-x86"), "old\n".getBytes());
		upload("upgrade.zip", zip("boot/netapp_2.0-x86", "image\n"), 0);
		assertEquals("1", api("obj=util&action=upgrade&file=upgrade.zip").get("nfound"));
		// upgrade turns netapp-x86 into a link to the new image and keeps the old file as
		// netapp-x86.old.
		assertEquals("netapp_2.0-x86", Files.readSymbolicLink(Paths.get("/etc/boot/netapp-x86")).toString());
		assertEquals("old\n", new String(Files.readAllBytes(Paths.get("/etc/boot/netapp-x86.old"))));
		assertEquals("No such file: /etc/upload/nosuch.zip", api("obj=util&action=upgrade&file=nosuch.zip").get("message"));
		// a boot image for no known machine: the link stays as it was, for upgrade and for install
		upload("upgrade.zip", zip("boot/netapp_3.0-arm", "image\n"), 0);
		assertEquals("4", api("obj=util&action=upgrade&file=upgrade.zip").get("status"));
		assertEquals("netapp_2.0-x86", Files.readSymbolicLink(Paths.get("/etc/boot/netapp-x86")).toString());
		upload("upgrade.zip", zip("boot/netapp_3.0-arm", "image\n"), 0);
		assertEquals("4", api("obj=util&action=install&file=upgrade.zip&download=true").get("status"));
		assertEquals("netapp_2.0-x86", Files.readSymbolicLink(Paths.get("/etc/boot/netapp-x86")).toString());

		Path hello = Paths.get("/etc/installed/inst/hello.txt");
		Files.createDirectories(hello.getParent());
		Files.write(hello, "old\n".getBytes());
		upload("demo.zip", zip("inst/hello.txt", "hello\n"), 0);
		int reboots = count("/etc/messages", "console: reboot");
		// delayextract names a file that must wait for the reboot: it still reads old right after
		// install and hello once the reboot is logged.
		Pairs p = api("obj=util&action=install&file=demo.zip&relativedir=/etc/installed&productname=Demo"
			      + "&reboot=true&rebootdelay=2&delayextract=" + hello);
		assertEquals("0", p.get("status"));
		assertEquals("1", p.get("nfound"));
		assertEquals("Demo", p.get("productname"));
		assertEquals("old\n", new String(Files.readAllBytes(hello)));
		// A finished install removes the upload.
		assertFalse(Files.exists(Paths.get("/etc/upload/demo.zip")));
		rebooted(reboots);
		assertEquals("hello\n", new String(Files.readAllBytes(hello)));

		upload("demo.zip", zip("inst/hello.txt", "hello\n"), 0);
		// cancel2 cancels the install, and the upload is removed all the same.
		assertEquals("Installation is canceled by user.", api("obj=util&action=install&file=demo.zip&cancel2=1").get("message"));
		assertFalse(Files.exists(Paths.get("/etc/upload/demo.zip")));
	}
}
