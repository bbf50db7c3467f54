/*
 * Tests the command-line client tools against a filer process started through NetappRunnerTest.
 * Before any test runs, each tool's static port is pointed at that process's httpd. Most tests set
 * or read registry keys through the shared api helper. They then run a tool's main with
 * Filer.printed capturing its output, and check that text or the files the filer wrote under /etc.
 * The static port fields and NetappRunnerTest.password are shared mutable state, so a test that
 * changes one puts it back in a finally block.
 */
package netapp.servlet;

import static netapp.servlet.NetappRunnerTest.api;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.FutureTask;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import netapp.Filer;
import netapp.cmds.RegCopy;
import netapp.util.AppApi;
import netapp.util.AppUpgrade;
import netapp.util.AppUpload;
import netapp.util.Pairs;
import netapp.util.Registry;

/** The command-line tools that call the filer's servlets, run against the filer's httpd on 127.0.0.1. */
public class AppToolsTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		// The filer must be running first, because its port is only chosen inside
		// NetappRunnerTest.start.
		NetappRunnerTest.start();
		// Both tools connect to a static port, so it is set once for the whole class; appApiCloses
		// points AppApi elsewhere and then restores it.
		AppApi.port = NetappRunnerTest.port;
		AppUpload.port = NetappRunnerTest.port;
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// appUpload and appUpgrade write under /etc/upload and /etc/boot, so both are cleared
		// before the filer stops.
		AdminObjTest.clean("/etc/upload", "/etc/boot");
		NetappRunnerTest.stop();
	}

	/** AppApi's three forms of output, and a wrong password. */
	@Test
	public void appApi() throws Exception
	{
		String pw = NetappRunnerTest.password;
		api("obj=registry&action=set&key=test.tools.tz&value=Europe/Paris");
		String printed = Filer.printed(() -> AppApi.main(new String[] { "127.0.0.1", pw, "registry.get", "key=test.tools.tz" }));
		// The default output is one CGI-encoded line, so the slash comes back as %2F; the order of
		// the pairs isn't fixed, so both orders are accepted.
		assertTrue(printed, printed.equals("status=0&value=Europe%2FParis\n") || printed.equals("value=Europe%2FParis&status=0\n"));
		// With -e the value is printed decoded.
		printed = Filer.printed(() -> AppApi.main(new String[] { "-e", "127.0.0.1", pw, "registry.get", "key=test.tools.tz" }));
		assertTrue(printed, printed.contains("value=Europe/Paris"));
		// With -x the third argument is a raw API path rather than obj.action. The output is one
		// decoded name=value per line, and it includes the api name itself.
		printed = Filer.printed(() -> AppApi.main(new String[] { "-x", "127.0.0.1", pw, "/util/true", "a=b%20c" }));
		assertTrue(printed, printed.contains("a=b c\n") && printed.contains("api=/util/true\n") && printed.contains("status=0\n"));
		// A wrong password doesn't throw; the tool prints status 5 with the Unauthorized message.
		printed = Filer.printed(() -> AppApi.main(new String[] { "-x", "127.0.0.1", pw + "x", "registry.get", "key=test.tools.tz" }));
		assertTrue(printed, printed.contains("status=5\n") && printed.contains("Unauthorized, bad user/passwd"));
		api("obj=registry&action=delete&key=test.tools.tz");
	}

	/** AppApi closes its connection once it has the answer. */
	@Test
	public void appApiCloses() throws Exception
	{
		// A fake server on a free port stands in for the filer. It sends a complete HTTP/1.0 reply
		// and shuts its output, then reads until the client closes.
		try (ServerSocket server = new ServerSocket(0))
		{
			FutureTask<Integer> peer = new FutureTask<Integer>(() -> {
				try (Socket c = server.accept())
				{
					c.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\nstatus=0\r\n".getBytes());
					c.shutdownOutput();
					c.setSoTimeout(5000);
					// read returns -1 only once AppApi closes its side. If AppApi keeps the socket
					// open, the 5-second timeout throws here, and peer.get() fails with it.
					while (c.getInputStream().read() >= 0)
						;
					return 0;
				}
			});
			new Thread(peer).start();
			AppApi.port = server.getLocalPort();
			// The fake server ignores the request, so an empty password and empty parameters are
			// enough.
			assertEquals("0", AppApi.invoke("127.0.0.1", "root", "", new Pairs()).get("status"));
			peer.get(); // the server read to the end of the connection
		}
		finally
		{
			AppApi.port = NetappRunnerTest.port;
		}
	}

	/** AppUpload stores the file under the target's name. */
	@Test
	public void appUpload() throws Exception
	{
		Path file = Files.createTempFile("upload", ".zip");
		byte[] data = AdminObjTest.zip("a.txt", "a\n");
		Files.write(file, data);
		assertEquals("status=0\n", Filer.printed(() -> AppUpload.main(new String[] { "127.0.0.1", NetappRunnerTest.password,
			file.toString(), "tools.zip" })));
		// The stored file takes the name given as the fourth argument, not the temp file's name,
		// and its bytes are unchanged.
		assertArrayEquals(data, Files.readAllBytes(Paths.get("/etc/upload/tools.zip")));
		Files.delete(file);
	}

	/** AppUpgrade of one host and of a list, whose line has an empty password; the zip is sent under its file name. */
	@Test
	public void appUpgrade() throws Exception
	{
		String pw = NetappRunnerTest.password;
		Path zip = Files.createDirectories(Files.createTempDirectory("upgrade").resolve("dist")).resolve("app.zip");
		// The zip holds a single boot image; once unpacked, /etc/boot/netapp-x86 is expected to be
		// a link to it.
		Files.write(zip, AdminObjTest.zip("boot/netapp_3.0-x86", "image\n"));
		// -b upgrades the one host given by address, password and zip, and the output has to end
		// with the reboot messages.
		String printed = Filer.printed(() -> AppUpgrade.main(new String[] { "-b", "127.0.0.1", pw, zip.toString() }));
		assertTrue(printed, printed.endsWith("Successfully unpacked.\nDownloading...\nSuccessfully downloaded.\n"
			+ "Rebooting...\nReboot will occur in a few seconds.\n"));
		assertEquals("netapp_3.0-x86", Files.readSymbolicLink(Paths.get("/etc/boot/netapp-x86")).toString());

		Path list = zip.resolveSibling("filers");
		// Each list line is host:arch:password:zip. Here the password field is empty, so root's
		// password is deleted on the filer for this login to work.
		Files.write(list, ("# host:arch:password:zip\n127.0.0.1:x86::" + zip + "\n").getBytes());
		// If the password is already empty there is nothing to delete, and nothing to restore
		// later.
		if (!pw.isEmpty())
			api("obj=registry&action=delete&key=options.password.root");
		// api() sends NetappRunnerTest.password, so it has to match the filer while root has no
		// password.
		NetappRunnerTest.password = "";
		try
		{
			// reboot is a static switch; turned off, the output ends after the download step.
			AppUpgrade.reboot = false;
			printed = Filer.printed(() -> AppUpgrade.main(new String[] { list.toString() }));
			assertTrue(printed, printed.endsWith("with zipfile=" + zip + "\nUploading...\nSuccessfully uploaded.\n"
				+ "Unpacking...\nSuccessfully unpacked.\nDownloading...\nSuccessfully downloaded.\n"));
		}
		finally
		{
			if (!pw.isEmpty())
				api("obj=registry&action=set&key=options.password.root&value=" + pw);
			NetappRunnerTest.password = pw;
		}
	}

	/** A list's line that ends in an empty field (here the architecture) has that field; a blank line is skipped. */
	@Test
	public void appUpgradeEmptyField() throws Exception
	{
		Path list = Files.createTempFile("filers", "");
		// A blank line is followed by a line whose field after the host is empty. That line is
		// read with an empty architecture, and since no zip is named the tool asks for -f.
		Files.write(list, "\n127.0.0.1:\n".getBytes());
		assertEquals("No default zip file for host=127.0.0.1, you must provide a -f option!\n",
			     Filer.printed(() -> AppUpgrade.main(new String[] { list.toString() })));
		Files.delete(list);
	}

	/** RegCopy from the filer's registry to this program's, and back, one request a key. */
	@Test
	public void regCopy() throws Exception
	{
		// The remote side of a RegCopy argument is prefix@host:user:password.
		String host = "@127.0.0.1:root:" + NetappRunnerTest.password;
		api("obj=registry&action=set&key=test.tools.from.a&value=1");
		api("obj=registry&action=set&key=test.tools.from.b.c&value=two+words");
		// Each key under the source prefix lands under the target prefix with the rest of its name
		// kept, and "two+words" arrives decoded.
		assertEquals("", Filer.printed(() -> RegCopy.main(new String[] { "test.tools.from." + host, "test.tools.local." })));
		assertEquals("1", Registry.get("test.tools.local.a"));
		assertEquals("two words", Registry.get("test.tools.local.b.c"));

		Path log = Paths.get("/etc/log/httpd.log");
		// Every request adds one line to httpd.log, so the growth of its line count is how many
		// requests copying back the two keys took.
		int requests = Files.readAllLines(log).size();
		assertEquals("", Filer.printed(() -> RegCopy.main(new String[] { "test.tools.local.", "test.tools.back." + host })));
		assertEquals(requests + 3, Files.readAllLines(log).size());
		Pairs p = api("obj=registry&action=getn&key0=test.tools.back.a&key1=test.tools.back.b.c");
		assertEquals("1", p.get("value0"));
		assertEquals("two words", p.get("value1"));
		// Registry.deleteTree clears this program's copies; the filer's keys are deleted one by
		// one and then committed.
		Registry.deleteTree("test.tools.");
		for (String key : new String[] { "from.a", "from.b.c", "back.a", "back.b.c" })
			api("obj=registry&action=delete&key=test.tools." + key);
		api("obj=registry&action=commit");
	}
}
