/*
 * Starts the filer through stubs/filer as a child process, with its httpd on a free local port,
 * and drives its servlets over raw HTTP/1.0 sockets. The static process, output file, port and
 * password are shared with AppToolsTest and SetupTest, which call start and stop themselves and
 * use get and api. request writes each request by hand with Basic authorization as root, reads
 * until the server closes, and returns the whole reply with its headers. api checks the status
 * line, drops the headers and parses the body's CGI-encoded lines into one Pairs. The tests cover
 * the servlet engine, the registry and monitor objects and view pages, and each puts back the keys
 * and files it changed.
 */
package netapp.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import netapp.Filer;
import netapp.util.Pairs;

/** The filer's servlets, through the httpd that stubs/filer starts with jsh, on a free port. */
public class NetappRunnerTest
{
	/**
	 * Queries are appended straight after the question mark.
	 */
	static final String API = "/servlets/netapp.servlets.admin.Api?";

	static Process filer;
	/**
	 * Collects everything the filer prints, stdout and stderr together; start shows it when no
	 * httpd appears, and SetupTest searches it.
	 */
	static File printed;
	static int port;
	/**
	 * Root's password as read from /etc/registry. It stays at its previous value when that file
	 * has no password line, so callers that change it must reset it.
	 */
	static String password = "";

	@BeforeClass
	public static void start() throws Exception
	{
		// Binding port 0 makes the system pick a free port; the socket is closed at once so the
		// filer can bind that port.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			port = s.getLocalPort();
		}
		// The text after the 22-character prefix options.password.root= is the password; if the
		// line repeats, the last one wins.
		for (String line : Files.readAllLines(Paths.get("/etc/registry")))
		{
			if (line.startsWith("options.password.root="))
				password = line.substring(22);
		}
		printed = File.createTempFile("filer", ".out");
		ProcessBuilder pb = new ProcessBuilder("stubs/filer").redirectErrorStream(true).redirectOutput(printed);
		// The port reaches the script as a -D system property in FILER_OPTS.
		pb.environment().put("FILER_OPTS", "-Dontap.httpd.port=" + port);
		filer = pb.start();
		// The loop retries every 100 ms until a connection succeeds. After 300 failed tries, about
		// 30 seconds, it fails and shows what the filer printed.
		for (int i = 0; ; i++)
		{
			try (Socket s = new Socket("127.0.0.1", port))
			{
				break;
			}
			catch (Exception e)
			{
				if (i == 300)
					throw new AssertionError("no httpd on port " + port + ": " + new String(Files.readAllBytes(printed.toPath())));
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// Standard input is closed first; if the process hasn't exited within 20 seconds it is
		// killed and waited for.
		filer.getOutputStream().close();
		if (!filer.waitFor(20, TimeUnit.SECONDS))
			filer.destroyForcibly().waitFor();
		printed.delete();
	}

	/** The reply to a request with root's password, and a form-encoded body if there is one. */
	static String request(String path, String password, String body) throws Exception
	{
		try (Socket s = new Socket("127.0.0.1", port))
		{
			// The 30-second timeout makes a hung reply fail the read instead of blocking the test
			// run.
			s.setSoTimeout(30000);
			String head = (body == null ? "GET " : "POST ") + path + " HTTP/1.0\r\n"
				+ "Authorization: Basic " + Base64.getEncoder().encodeToString(("root:" + password).getBytes(StandardCharsets.UTF_8)) + "\r\n";
			if (body != null)
				head += "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + body.length() + "\r\n";
			OutputStream out = s.getOutputStream();
			out.write((head + "\r\n" + (body == null ? "" : body)).getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			// Under HTTP/1.0 without keep-alive the reply ends when the server closes, so
			// transferTo reads to end of stream.
			s.getInputStream().transferTo(reply);
			return reply.toString(StandardCharsets.UTF_8);
		}
	}

	static String get(String path) throws Exception
	{
		return request(path, password, null);
	}

	/** The Api's name=value lines, read as netapp.util.AppApi reads them. */
	static Pairs api(String query) throws Exception
	{
		String reply = get(API + query);
		assertTrue(reply, reply.startsWith("HTTP/1.0 200 OK\r\n") && reply.contains("Content-Type: text/plain\r\n"));
		Pairs p = new Pairs();
		// The body starts after the first blank line, and each of its lines is added to the same
		// Pairs, so names from every line end up together.
		for (String line : reply.substring(reply.indexOf("\r\n\r\n") + 4).split("\n"))
			p.addCGIEncodedValues(line);
		return p;
	}

	static void compile(String source, String dir) throws Exception
	{
		// The source declares class Reloaded, so the file must be named Reloaded.java. It is
		// compiled against the servlet API jar into dir, and a non-zero compiler exit fails the
		// test.
		Path src = Files.createTempDirectory("servlet").resolve("Reloaded.java");
		Files.write(src, source.getBytes());
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
			"-cp", "target/lib/servlet-api-2.2.jar", "-d", dir, src.toString()));
	}

	/** SSI pages with the Api in place, 404s, servlet.props aliases, and a servlet reloaded when its class changes. */
	@Test
	public void engine() throws Exception
	{
		Path page = Paths.get("/etc/http/ssi.shtml");
		// The SERVLET tag and its param tags are replaced in place by the Api's plain-text output.
		// The page therefore shows status and the CGI-encoded value0 between "before" and "after".
		Files.write(page, ("<p>before <SERVLET code=netapp.servlets.admin.Api>\n<param name=obj value=registry>"
			+ "<param name=action value=\"getn\"><param name=key0 value='options.test.ssi'></servlet> after</p>\n").getBytes());
		api("obj=registry&action=set&key=options.test.ssi&value=in+place");
		String servlet = "public class Reloaded extends javax.servlet.http.HttpServlet {\n"
			+ "public void doGet(javax.servlet.http.HttpServletRequest q, javax.servlet.http.HttpServletResponse r)"
			+ " throws java.io.IOException { r.getWriter().print(\"version 1\"); } }\n";
		Files.createDirectories(Paths.get("/etc/http/servlets"));
		compile(servlet, "/etc/http/servlets");
		try
		{
			String reply = get("/ssi.shtml");
			assertTrue(reply, reply.startsWith("HTTP/1.0 200 OK\r\n") && reply.contains("Content-Type: text/html\r\n"));
			assertTrue(reply, reply.endsWith("\r\n\r\n<p>before status=0\nvalue0=in+place\n after</p>\n"));
			assertTrue(get("/servlets/NoSuchServlet").startsWith("HTTP/1.0 404 "));
			assertTrue(get("/nosuchpage.shtml").startsWith("HTTP/1.0 404 "));
			// A path that climbs out of the httpd's root with .. is answered 404, not with the
			// file outside it.
			assertTrue(get("/../registry").startsWith("HTTP/1.0 404 "));
			assertTrue(get("/servlets/api?obj=registry&action=get&key=options.test.ssi").endsWith("value=in+place\n"));
			assertTrue(get("/servlets/Reloaded").endsWith("\r\n\r\nversion 1"));
			// Recompiling changes the class file, and the next request must get version 2 from the
			// same running filer.
			compile(servlet.replace("version 1", "version 2"), "/etc/http/servlets");
			assertTrue(get("/servlets/Reloaded").endsWith("\r\n\r\nversion 2"));
			String log = new String(Files.readAllBytes(Paths.get("/etc/log/httpd.log")));
			// Each request is logged as client address, two dashes and a bracketed time, then the
			// request line, status and a dash for the size.
			assertTrue(log, log.contains("127.0.0.1 - - ["));
			assertTrue(log, log.contains("] \"GET /servlets/NoSuchServlet HTTP/1.0\" 404 -\n"));
		}
		finally
		{
			Files.delete(page);
			Files.delete(Paths.get("/etc/http/servlets/Reloaded.class"));
			api("obj=registry&action=delete&key=options.test.ssi");
		}
	}

	/** The registry object's actions, in both forms of the API, its errors, and root's password. */
	@Test
	public void registry() throws Exception
	{
		Path rc = Paths.get("/etc/rc");
		// /etc/rc is saved, or noted as absent, so the finally block can put it back as it was.
		byte[] oldRc = Files.exists(rc) ? Files.readAllBytes(rc) : null;
		// The value holds a non-ASCII letter plus &, = and %, all of which form encoding must
		// escape; é is sent as its UTF-8 bytes %C3%A9.
		String value = "Ren\u00e9 & co = 100%";
		try
		{
			String set = request(API, password, "obj=registry&action=set&key=test.api.a&value=Ren%C3%A9+%26+co+%3D+100%25");
			assertTrue(set, set.endsWith("\r\n\r\nstatus=0\n"));
			assertEquals(value, api("obj=registry&action=get&key=test.api.a").get("value"));
			try (Socket s = new Socket("127.0.0.1", port))
			{
				// a form body shorter than its length says, a length no array holds: read as it comes, it ends short
				s.getOutputStream().write(("POST " + API + " HTTP/1.0\r\nAuthorization: Basic " + Base64.getEncoder().encodeToString(("root:" + password).getBytes())
					+ "\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: 2147483647\r\n\r\nobj=registry").getBytes());
				// Shutting output ends the body after the 12 bytes of "obj=registry"; the server
				// must still answer 200, not 500.
				s.shutdownOutput();
				set = new String(s.getInputStream().readAllBytes());
				assertTrue(set, set.startsWith("HTTP/1.0 200 OK\r\n") && !set.contains(" 500 "));
			}
			assertEquals("0", api("obj=registry&action=set&key=test.api.b&value=2").get("status"));
			// getn answers value0, value1 and so on in the order of the keys, and a missing key
			// leaves its value absent rather than empty.
			Pairs p = api("obj=registry&action=getn&key0=test.api.b&key1=test.api.none&key2=test.api.a");
			assertEquals("2", p.get("value0"));
			assertNull(p.get("value1"));
			assertEquals(value, p.get("value2"));

			// walkinit returns a cookie for the walk. walknext with repeat=2 then returns
			// key0/value0 and key1/value1 in key order, and the next call has status 0 and no key
			// because the prefix is used up.
			String cookie = api("obj=registry&action=walkinit&prefix=test.api.").get("cookie");
			p = api("obj=registry&action=walknext&repeat=2&cookie=" + cookie);
			assertEquals("test.api.a", p.get("key0"));
			assertEquals(value, p.get("value0"));
			assertEquals("test.api.b", p.get("key1"));
			p = api("obj=registry&action=walknext&cookie=" + cookie);
			assertEquals("0", p.get("status"));
			assertNull(p.get("key"));
			// The api=/registry/... form reaches the same action, and the prefix test.api.b
			// matches that key alone.
			cookie = api("api=/registry/walkinit&prefix=test.api.b").get("cookie");
			assertEquals("test.api.b", api("obj=registry&action=walknext&cookie=" + cookie).get("key"));
			cookie = api("obj=registry&action=walkinit&prefix=test.api.").get("cookie");
			assertEquals("0", api("obj=registry&action=walkend&cookie=" + cookie).get("status"));
			// Once walkend has run, the same cookie is answered with status 4.
			assertEquals("4", api("obj=registry&action=walknext&cookie=" + cookie).get("status"));
			// a key deleted during its walk has no value, and the action throws: the reply names the exception
			cookie = api("obj=registry&action=walkinit&prefix=test.api.").get("cookie");
			api("obj=registry&action=delete&key=test.api.a");
			p = api("obj=registry&action=walknext&cookie=" + cookie);
			assertEquals("5", p.get("status"));
			assertTrue(p.get("message"), p.get("message").contains(" Exception=java.lang.NullPointerException"));

			// commit writes the registry to /etc/registry. Deleting b and then running load reads
			// that file back, so b returns.
			assertEquals("0", api("obj=registry&action=commit").get("status"));
			assertTrue(Files.readAllLines(Paths.get("/etc/registry")).contains("test.api.b=2"));
			assertEquals("0", api("obj=registry&action=delete&key=test.api.b").get("status"));
			assertNull(api("obj=registry&action=get&key=test.api.b").get("value"));
			assertEquals("0", api("obj=registry&action=load").get("status"));
			// The api path itself may be percent-encoded.
			assertEquals("2", api("api=%2Fregistry%2Fget&key=test.api.b").get("value"));

			// updaterc rewrites an "options name value" line in /etc/rc from the registry's
			// options.name, so off becomes on.
			Files.write(rc, "#rc\noptions test.api.opt off\nnfs on\n".getBytes());
			api("obj=registry&action=set&key=options.test.api.opt&value=on");
			assertEquals("0", api("obj=registry&action=updaterc").get("status"));
			assertTrue(Files.readAllLines(rc).contains("options test.api.opt on"));

			// An unknown obj fails with status 5 and names the ClassNotFoundException, an unknown
			// action also gives status 5, and a wrong password gets a 401.
			p = api("obj=nosuch&action=get");
			assertEquals("5", p.get("status"));
			assertTrue(p.get("message"), p.get("message").contains("ClassNotFoundException"));
			assertEquals("5", api("obj=registry&action=nosuch").get("status"));
			assertTrue(request(API + "obj=registry&action=get&key=test.api.b", password + "x", null).startsWith("HTTP/1.0 401 "));
		}
		finally
		{
			if (oldRc == null)
				Files.deleteIfExists(rc);
			else
				Files.write(rc, oldRc);
			api("obj=registry&action=delete&key=test.api.a");
			api("obj=registry&action=delete&key=test.api.b");
			api("obj=registry&action=delete&key=options.test.api.opt");
			api("obj=registry&action=commit");
		}
	}

	/** The monitor object: the JVM's memory, and SNMP variables. */
	@Test
	public void monitor() throws Exception
	{
		Pairs p = api("obj=monitor&action=memorystats");
		assertEquals("0", p.get("status"));
		// Free memory is checked against total; both are plain decimal numbers.
		assertTrue(Long.parseLong(p.get("free")) <= Long.parseLong(p.get("total")));
		// vals is a comma-separated list, and each variable comes back under its own name.
		p = api("obj=monitor&action=getvar&vals=sysName.0,sysUpTime.0");
		assertEquals("0", p.get("status"));
		assertFalse(p.get("sysName.0").isEmpty());
		assertTrue(p.get("sysUpTime.0"), p.get("sysUpTime.0").matches("\\d+"));
	}

	/** onsuccess and onerror name views under the httpd's root, expanded over the reply. */
	@Test
	public void pages() throws Exception
	{
		// onsuccess names a page under the httpd's root that becomes the reply's view, so the
		// reply is UTF-8 HTML instead of plain text.
		String reply = get(API + "obj=registry&action=set&key=test.page.value&value=shown&onsuccess=success.html");
		assertTrue(reply, reply.startsWith("HTTP/1.0 200 OK\r\n") && reply.contains("Content-Type: text/html; charset=UTF-8\r\n"));
		assertTrue(reply, reply.contains("<h1>Done</h1>"));
		reply = get(API + "obj=registry&action=get&key=test.page.value&onsuccess=success.html&onerror=error.html");
		assertTrue(reply, reply.contains("<p>shown</p>"));
		// Without a key the action fails, so the onerror page shows status 2 and the message.
		reply = get(API + "obj=registry&action=get&onsuccess=success.html&onerror=error.html");
		assertTrue(reply, reply.contains("<h1>Error 2</h1>\n<p>No key parameter</p>"));
		// An empty onsuccess gives an empty body: the reply ends right after the headers' blank
		// line.
		assertTrue(get(API + "obj=registry&action=delete&key=test.page.value&onsuccess=").endsWith("\r\n\r\n"));
		api("obj=registry&action=commit");
		// An onerror page that doesn't exist turns the reply into a 404.
		assertTrue(get(API + "obj=registry&action=get&onerror=nosuchpage").startsWith("HTTP/1.0 404 "));
	}

	/** A page in the macro language, expanded over the reply's names, the page's own and the registry. */
	@Test
	public void macroPage() throws Exception
	{
		Path page = Paths.get("/etc/http/macro.html");
		// row's ${contents} is whatever the row element holds. In the expected reply, [%s] wraps
		// Europe/Paris, the missing name falls back to none, and n=4 plus 3 gives 7. The for loop
		// yields up for vol0, which is set, and down for vol1, which isn't. ${vols[1]} is the
		// second word, 1234.5 is formatted as 1,234.50, and \${x} and a lone $ stay literal.
		Files.write(page, ("<define name=\"row\"><tr><td>${k}</td><td>${contents}</td></tr></define>"
			+ "<set vols=\"vol0 vol1\" vol.vol0=\"online\" n=\"4\"/>\n<row k=\"value\">${value:~[%s]} ${missing:-none} ${n:=+3}</row>"
			+ "<for in=\"${vols}\" index=\"v\"><row k=\"${v}\">${vol.${v}:?up:down}</row></for>\n"
			+ "${vols[1]} ${vol.#} <format pattern=\"#,##0.00\" value=\"1234.5\"/> ${test.page.zone} \\${x} 5$").getBytes());
		try
		{
			api("obj=registry&action=set&key=test.page.zone&value=Europe/Paris");
			String reply = get(API + "obj=registry&action=get&key=test.page.zone&onsuccess=macro.html");
			assertTrue(reply, reply.endsWith("\r\n\r\n\n<tr><td>value</td><td>[Europe/Paris] none 7</td></tr>"
				+ "<tr><td>vol0</td><td>up</td></tr><tr><td>vol1</td><td>down</td></tr>\nvol1 1 1,234.50 Europe/Paris ${x} 5$"));
		}
		finally
		{
			Files.delete(page);
			api("obj=registry&action=delete&key=test.page.zone");
		}
	}
}
