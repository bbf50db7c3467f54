/*
 * Exercises the setup wizard through obj=setup on the Api servlet, with the filer started through
 * NetappRunnerTest. Setup rewrites /etc/registry, /etc/rc and /etc/hosts and may create hosts.*
 * files. So start copies those three files and lists /etc before the filer runs, and stop restores
 * them and deletes any new hosts.* file. getpage keeps accepted values in the registry under
 * state.tmp.setup.<cookie>., where the cookie is 17 digits. commit applies those values and
 * removes that state. commit also sets root's password, so it updates NetappRunnerTest.password
 * for later requests.
 */
package netapp.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import netapp.Filer;
import netapp.util.Pairs;

/** The setup wizard, obj=setup of the Api servlet, and its page with the time zones of /etc/zoneinfo. */
public class SetupTest
{
	static final String[] SAVED = { "/etc/registry", "/etc/rc", "/etc/hosts" };
	/**
	 * A null entry means the file didn't exist, and stop deletes it rather than writing it.
	 */
	static byte[][] saved = new byte[SAVED.length][];
	static List<String> etc;

	@BeforeClass
	public static void start() throws Exception
	{
		for (int i = 0; i < SAVED.length; i++)
			saved[i] = Files.exists(Paths.get(SAVED[i])) ? Files.readAllBytes(Paths.get(SAVED[i])) : null;
		// The names already in /etc, so stop can tell which hosts.* files setup created.
		etc = Arrays.asList(new File("/etc").list());
		NetappRunnerTest.start();
	}

	/** The filer stopped, the files that setup changes are put back as they were. */
	@AfterClass
	public static void stop() throws Exception
	{
		NetappRunnerTest.stop();
		// NetappRunnerTest.start keeps the old password when the restored registry has no password
		// line, so it is reset to empty here.
		NetappRunnerTest.password = "";
		for (int i = 0; i < SAVED.length; i++)
		{
			if (saved[i] == null)
				Files.deleteIfExists(Paths.get(SAVED[i]));
			else
				Files.write(Paths.get(SAVED[i]), saved[i]);
		}
		for (String name : new File("/etc").list())
		{
			if (name.startsWith("hosts.") && !etc.contains(name))
				Files.delete(Paths.get("/etc", name));
		}
	}

	static Pairs setup(String params) throws Exception
	{
		return NetappRunnerTest.api("obj=setup&" + params);
	}

	static String registry(String key) throws Exception
	{
		return NetappRunnerTest.api("obj=registry&action=get&key=" + key).get("value");
	}

	/** The default action is the setup page: its form, the time zone list with the filer's zone selected, then the reply's messages, the zone it keeps and the commit. */
	@Test
	public void page() throws Exception
	{
		NetappRunnerTest.api("obj=registry&action=set&key=options.timezone&value=Europe/Paris");
		// With no query the Api answers with the setup page.
		String page = NetappRunnerTest.get("/servlets/netapp.servlets.admin.Api");
		assertTrue(page, page.startsWith("HTTP/1.0 200 OK\r\n") && page.contains("Content-Type: text/html"));
		// Before any getpage the transaction cookie is empty, and the password field shows
		// asterisks instead of the value.
		assertTrue(page, page.contains("<input type=\"hidden\" name=\"transactionCookie\" value=\"\">"));
		assertTrue(page, page.contains("<input type=\"password\" name=\"options.password.root\" value=\"********\">"));
		// Each zone is an OPTION line in sorted order, and only the filer's current zone carries
		// SELECTED=1.
		assertTrue(page, page.contains("<SELECT NAME=\"options.timezone\">\n<OPTION >Africa/Abidjan\n"));
		assertTrue(page, page.contains("\n<OPTION >America/Argentina/Buenos_Aires\n"));
		assertTrue(page, page.contains("\n<OPTION  SELECTED=1 >Europe/Paris\n"));
		assertFalse(page, page.contains("value=\"commit\""));

		// A getpage with a bad contact and onerror=setupPage1 renders the page again. It shows the
		// error, a new 17-digit cookie, the zone just chosen as selected, and a hidden
		// action=commit.
		page = NetappRunnerTest.get(NetappRunnerTest.API + "action=getpage&transactionCookie=&options.timezone=Asia/Tokyo&options.snmp.contact=bad&onerror=setupPage1");
		assertTrue(page, page.contains("<p><P><B>Error:</B> Email address <B>bad</B> must contain"));
		assertTrue(page, page.matches("(?s).*name=\"transactionCookie\" value=\"\\d{17}\">.*"));
		assertTrue(page, page.contains("\n<OPTION  SELECTED=1 >Asia/Tokyo\n"));
		assertTrue(page, page.contains("<input type=\"hidden\" name=\"action\" value=\"commit\">"));
	}

	/** TimezoneListMacro's main lists every zone file of /etc/zoneinfo, sorted, with its folders. */
	@Test
	public void timezoneList() throws Exception
	{
		// main prints one zone per line; the count must equal the number of regular files anywhere
		// under /etc/zoneinfo.
		List<String> zones = Arrays.asList(Filer.run("", "netapp.servlets.admin.TimezoneListMacro").split("\n"));
		try (Stream<Path> files = Files.walk(Paths.get("/etc/zoneinfo")))
		{
			assertEquals(files.filter(Files::isRegularFile).count(), zones.size());
		}
		assertTrue(zones.contains("America/Argentina/Buenos_Aires"));
		assertTrue(zones.contains("GMT"));
		// Names sort with their folders, so "America/Argentina/..." comes before "America/Aruba"
		// because g sorts before u.
		assertTrue(zones.indexOf("America/Argentina/Buenos_Aires") < zones.indexOf("America/Aruba"));
	}

	/** getpage checks the values and keeps the good ones in the transaction; a bad one is the error message. */
	@Test
	public void getpage() throws Exception
	{
		Pairs p = setup("action=getpage&transactionCookie=&options.system.hostname=filer2&dns.server1=127.0.0.1&options.snmp.contact=bad");
		// A value that fails its check gives status 4. The message has one <BR>-ended line per
		// checked value, including the DNS server's "is up" line, which isn't an error.
		assertEquals("4", p.get("status"));
		assertEquals("<P><B>Error:</B> Email address <B>bad</B> must contain an address like <I>your.name@your.domain</I><BR>\n"
			+ "DNS server <B>127.0.0.1</B> is up.<BR>", p.get("message"));
		String cookie = p.get("transactionCookie");
		String kept = "state.tmp.setup." + cookie + ".";
		assertTrue(cookie, cookie.matches("\\d{17}"));
		assertEquals("filer2", registry(kept + "options.system.hostname"));
		assertEquals("127.0.0.1", registry(kept + "dns.server1"));
		// The refused contact isn't kept, while the good values in the same request are.
		assertNull(registry(kept + "options.snmp.contact"));

		// Reusing the cookie adds to the same transaction. The cookie comes back unchanged, and
		// the kept value is also written to /etc/registry.
		p = setup("action=getpage&transactionCookie=" + cookie + "&options.snmp.contact=me@example.com");
		assertEquals("0", p.get("status"));
		assertEquals(cookie, p.get("transactionCookie"));
		assertEquals("me@example.com", registry(kept + "options.snmp.contact"));
		assertTrue(Files.readAllLines(Paths.get("/etc/registry")).contains(kept + "options.snmp.contact=me@example.com"));
	}

	/** Each validator refuses its bad values; a language is one the registry has a code page for. */
	@Test
	public void validators() throws Exception
	{
		// With a code page for en in the registry, en counts as a supported language and xx
		// doesn't.
		NetappRunnerTest.api("obj=registry&action=set&key=etc.lang.codepage.en&value=cp437");
		Pairs p = setup("action=getpage&transactionCookie=&options.password.root=a&options.password.root_again=b"
			+ "&options.system.hostname=filer.1&options.lang=xx&options.license.cifs=123&options.license.http=12345678"
			+ "&options.snmp.contact=a@b@c&options.dns.domainname=1bad&options.nis.domainname=a/b&options.cifs.domain=A/B");
		assertEquals("4", p.get("status"));
		String message = p.get("message");
		for (String error : new String[] { "The two passwords don't match.",
			"Host name <B>filer.1</B> must contain only alphanumeric characters, dashes, and underscores.",
			"Language <B>xx</B> is not a supported language.", "The CIFS license key must be 7 characters long.",
			"The HTTP license key must be 7 characters long.", "Email address <B>a@b@c</B> must contain",
			"Domain name <B>1bad</B> must begin with a letter.", "NIS domain name <B>a/b</B> must contain only",
			"NT domain name <B>A/B</B> must not contain <B>/</B>." })
			assertTrue(message, message.contains("<P><B>Error:</B> " + error));

		// values with characters that HTML reads as markup are shown as text
		message = setup("action=getpage&transactionCookie=&options.system.hostname=R%26D&options.lang=R%26D&options.snmp.contact=R%26D"
			+ "&options.dns.domainname=R%26D&options.nis.domainname=R%26D&options.gateways.1=R%26D&if1.card=e0&if1.addr=R%26D").get("message");
		for (String error : new String[] { "Host name <B>R&amp;D</B>", "Language <B>R&amp;D</B>", "Email address <B>R&amp;D</B>",
			"Domain name <B>R&amp;D</B>", "NIS domain name <B>R&amp;D</B>", "e0 address <B>R&amp;D</B>",
			"find the address for <B>R&amp;D</B>.  Try entering the IP address for R&amp;D instead." })
			assertTrue(message, message.contains(error));
		// R%26D decodes to R&D, 3 chars, so 90 copies make 270 chars, over the 256 limit; the
		// message shows them escaped as R&amp;D.
		message = setup("action=getpage&transactionCookie=&options.dns.domainname=" + "R%26D".repeat(90)).get("message");
		assertTrue(message, message.contains("<B>" + "R&amp;D".repeat(90) + "</B> must be no more than 256"));

		// Every value here passes, including the cifs license off, a 7-character nfs key and a NIS
		// name with _ and +. Only the missing confirmation of the password is reported.
		p = setup("action=getpage&transactionCookie=&options.password.root=a&options.lang=en&options.license.cifs=off"
			+ "&options.license.nfs=ABCDEFG&options.dns.domainname=example.com&options.nis.domainname=nis.example_1%2Bx");
		assertEquals("<P><B>Error:</B> You must enter the password again for confirmation.<BR>", p.get("message"));
		// The eight asterisks stand for the unchanged password and need no confirmation; the host
		// name may hold underscores and dashes.
		p = setup("action=getpage&transactionCookie=&options.password.root=********&options.system.hostname=filer_2-a");
		assertEquals("0", p.get("status"));
		assertNull(p.get("message"));
	}

	/** generateRc writes the default /etc/rc when there is none, for a transaction only. */
	@Test
	public void generateRc() throws Exception
	{
		Path rc = Paths.get("/etc/rc");
		Files.deleteIfExists(rc);
		// Without a transactionCookie parameter the action succeeds but writes nothing. An empty
		// cookie is enough to make it write /etc/rc.
		assertEquals("0", setup("action=generateRc").get("status"));
		assertFalse(Files.exists(rc));
		assertEquals("0", setup("action=generateRc&transactionCookie=").get("status"));
		List<String> lines = Files.readAllLines(rc);
		assertTrue(lines.get(0), lines.get(0).startsWith("#Auto-generated by Setup Wizard "));
		// After the header line come a blank line and four fixed commands.
		assertEquals(Arrays.asList("", "savecore", "exportfs -a", "nfs on", "options autosupport.enable off"), lines.subList(1, lines.size()));
	}

	/** commit applies every option: the registry, a first /etc/rc, /etc/hosts and the console commands, then ends the transaction. */
	@Test
	public void commit() throws Exception
	{
		// With no /etc/rc present, commit has to write a first one.
		Files.deleteIfExists(Paths.get("/etc/rc"));
		NetappRunnerTest.api("obj=registry&action=set&key=etc.lang.codepage.en&value=cp437");
		// getpage opens the transaction, and its cookie carries filer2 into the commit.
		String cookie = setup("action=getpage&transactionCookie=&options.system.hostname=filer2").get("transactionCookie");
		Pairs p = setup("action=commit&transactionCookie=" + cookie + "&options.password.root=s3cret&options.password.root_again=s3cret"
			+ "&options.timezone=America/Argentina/Buenos_Aires&options.lang=en&nfs.utf8=utf8&options.license.cifs=ABCDEFG"
			+ "&options.license.nfs=&options.license.http=HTTPKEY&options.snmp.contact=admin@example.com&options.snmp.location=R%26D+lab"
			+ "&options.admin.hosts=127.0.0.1&options.dns.domainname=example.com&dns.server1=127.0.0.1&dns.server2=10.0.0.53"
			+ "&options.nis.domainname=nis.example&options.gateways.1=127.0.0.1&options.autosupport.mailhost=127.0.0.1"
			+ "&if1.card=e0&if1.addr=10.0.0.5&if1.netmask=255.255.255.0&options.cifs.wins_servers=127.0.0.1"
			+ "&options.cifs.domain=WORKGROUP&options.httpd.rootdir=/etc/http");
		// The password is switched before the status is asserted. That way, if the assert fails,
		// later requests and stop still match the password the filer now has.
		if ("0".equals(p.get("status")))
			NetappRunnerTest.password = "s3cret";
		assertEquals(p.get("message"), "0", p.get("status"));
		String message = p.get("message");
		assertTrue(message, message.contains("Setting system hostname to filer2.<BR>\n"));
		assertTrue(message, message.contains("Setting interface card e0 to address 10.0.0.5.<BR>\n"));
		assertTrue(message, message.contains("Setting location to R&amp;D lab.<BR>\n"));
		// The message ends with the console commands' output in a pre block, where cifs reports it
		// isn't licensed.
		assertTrue(message, message.endsWith("<pre>cifs: CIFS is not licensed.\n</pre>"));

		// An empty nfs license is stored as off, and en with nfs.utf8 becomes en.UTF-8. The
		// location is stored as R&D lab, though the message showed it escaped. The two DNS servers
		// are joined by a comma.
		String[] keys = { "options.system.hostname=filer2", "options.password.root=s3cret",
			"options.timezone=America/Argentina/Buenos_Aires", "options.vols.vol0.lang=en.UTF-8", "options.license.cifs=ABCDEFG",
			"options.license.nfs=off", "options.httpd.enable=on", "options.autosupport.from=admin@example.com",
			"options.snmp.location=R&D lab", "options.admin.hosts=127.0.0.1", "action.admin.hosts.set=",
			"options.dns.domainname=example.com", "options.resolvconf.nameservers=127.0.0.1,10.0.0.53",
			"options.nis.domainname=nis.example", "options.gateways.1=127.0.0.1", "options.autosupport.mailhost=127.0.0.1",
			"options.httpd.rootdir=/etc/http" };
		List<String> registry = Files.readAllLines(Paths.get("/etc/registry"));
		for (String key : keys)
			assertTrue(key, registry.contains(key));
		// The transaction's kept values are gone once commit ends it.
		assertNull(registry("state.tmp.setup." + cookie + ".options.system.hostname"));

		List<String> rc = Files.readAllLines(Paths.get("/etc/rc"));
		assertTrue(rc.toString(), rc.contains("ifconfig e0 `hostname`-e0 netmask 255.255.255.0"));
		assertTrue(rc.toString(), rc.contains("options dns.enable on") && rc.contains("options nis.enable on") && rc.contains("savecore"));
		// The new interface's address is mapped to both filer2-e0 and filer2.
		assertTrue(Files.readAllLines(Paths.get("/etc/hosts")).contains("10.0.0.5\tfiler2-e0 filer2"));
		String log = new String(Files.readAllBytes(Paths.get("/etc/messages")));
		for (String line : new String[] { "console: routed on", "Console setup ended", "console: ifconfig e0 filer2-e0 netmask 255.255.255.0" })
			assertTrue(line, log.contains(line));
		// The CIFS setup command shows up only in the filer's own output, which
		// NetappRunnerTest.printed collects.
		assertTrue(new String(Files.readAllBytes(NetappRunnerTest.printed.toPath()))
			.contains("Setting up CIFS: cifs setup -name filer2 -domain WORKGROUP -w 127.0.0.1\n"));
	}

	/** killSetup ends the console's setup. */
	@Test
	public void killSetup() throws Exception
	{
		Path messages = Paths.get("/etc/messages");
		// Only the text appended to /etc/messages after this point is checked, so earlier tests'
		// "Console setup ended" lines don't count.
		long before = Files.exists(messages) ? Files.size(messages) : 0;
		assertEquals("0", setup("action=killSetup").get("status"));
		assertTrue(new String(Files.readAllBytes(messages)).substring((int) before).endsWith("Console setup ended\n"));
	}
}
