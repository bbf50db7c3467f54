package netapp.daemons.ndmpd;

import static netapp.daemons.ndmpd.NdmpCons.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.EOFException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import netapp.Filer;
import netapp.daemons.ndmpd.NdmpClient.Message;
import netapp.onc.rpc.XDRRMInputStream;
import netapp.util.Registry;

/** The NDMP server, started as the console does, and driven by an NDMP client on 127.0.0.1:10000. */
public class NdmpdTest
{
	static final Path DEV = Paths.get(System.getenv("FILER_NS"), "dev");

	@BeforeClass
	public static void on() throws Exception
	{
		Registry.set("options.password.root", "secret");
		Files.write(DEV.resolve("mc0"), new byte[0]);
		Files.write(DEV.resolve("rst0a"), new byte[0]);
		NdmpClassLoader.main(new String[] { "on" });
	}

	static String admin(String... args) throws Exception
	{
		return Filer.printed(() -> NdmpClassLoader.main(args));
	}

	/** The session number that probe shows for a client. */
	static String session(NdmpClient c) throws Exception
	{
		Matcher m = Pattern.compile("(?s).*Session: (\\d+)\n[^S]*client addr: +127.0.0.1:" + c.socket.getLocalPort() + "\n.*")
			.matcher(admin("probe"));
		assertTrue(m.matches());
		return m.group(1);
	}

	@Test
	public void admin() throws Exception
	{
		assertTrue(admin("status").startsWith("ndmpd ON.\n"));
		assertTrue(admin("version", "3").contains("ndmpd version set to: 3\n"));
		assertTrue(admin("version", "9").contains("ndmpd invalid version number: 9\n"));
		try (NdmpClient c = NdmpClient.open(3); NdmpClient d = NdmpClient.open(2); NdmpClient e = NdmpClient.open(2))
		{
			String id = session(c);
			String probe = admin("probe", id);
			assertTrue(probe, probe.contains("Session: " + id + "\n  isActive:               TRUE\n  protocol version:       3\n"));
			assertTrue(probe, probe.contains("  authorized:             TRUE\n"));
			assertTrue(admin("status").contains("Session: " + id + "\n  Active\n  version:                3\n"));
			admin("kill", id);
			Message m = c.request(NDMP_NOTIFY_CONNECTED);
			assertEquals(1, m.body.getLong());
			m.body.getShort();
			assertEquals("Connection shutdown", m.body.getString());
			assertTrue(admin("probe", id).contains("Ndmpd session " + id + " not active.\n"));
			String hard = session(d);
			admin("hardkill", hard);
			assertTrue(admin("kill", hard).contains("Ndmpd session " + hard + " not active.\n"));
			admin("killall");
			assertEquals(1, e.request(NDMP_NOTIFY_CONNECTED).body.getLong());
		}
		try (NdmpClient c = new NdmpClient())
		{
			XDRRMInputStream b = c.request(NDMP_NOTIFY_CONNECTED).body;
			assertEquals(0, b.getLong());
			assertEquals(3, b.getShort());
		}
		admin("version", "2");
		assertTrue(admin("debug", "5").contains("ndmpd debug verbose: 5\nndmpd debug stack trace: false\n"));
		assertTrue(admin("debug", "stack").contains("stack trace: true\n"));
		assertTrue(admin("debug").contains("stack trace: true\n"));
		admin("debug", "stack");
		admin("debug", "0");
		admin("off");
		assertTrue(admin("status").startsWith("ndmpd OFF.\n"));
		try (NdmpClient c = new NdmpClient())
		{
			XDRRMInputStream b = c.request(NDMP_NOTIFY_CONNECTED).body;
			assertEquals(2, b.getLong());
		}
		admin("on");
		assertTrue(admin("status").startsWith("ndmpd ON.\n"));
		NdmpClient.open(2).close();
		assertTrue(admin("nonsense").startsWith("usage: ndmpd"));
	}

	@Test
	public void session() throws Exception
	{
		try (NdmpClient c = new NdmpClient())
		{
			XDRRMInputStream b = c.request(NDMP_NOTIFY_CONNECTED).body;
			assertEquals(0, b.getLong());
			assertEquals(2, b.getShort());
			assertEquals("Connection successful", b.getString());
			assertEquals(NDMP_NOT_AUTHORIZED_ERR, c.call(NDMP_TAPE_OPEN, "rst0a", 1).error);
			assertEquals(NDMP_ILLEGAL_ARGS_ERR, c.call(NDMP_CONNECT_OPEN, (short) 4).body.getLong());
			for (int v = 1; v <= 3; v++)
				c.check(c.call(NDMP_CONNECT_OPEN, (short) v));
			assertEquals(NDMP_NOT_AUTHORIZED_ERR, c.call(NDMP_CONNECT_CLIENT_AUTH, 1, "root", "wrong").body.getLong());
			XDRRMInputStream attr = c.check(c.call(NDMP_CONFIG_GET_AUTH_TYPE_ATTR, 2));
			assertEquals(2, attr.getLong());
			byte[] challenge = attr.getBytes(64), message = new byte[128];
			assertEquals(NDMP_NOT_AUTHORIZED_ERR, c.call(NDMP_CONNECT_CLIENT_AUTH, 2, "root", ByteBuffer.wrap(new byte[16])).body.getLong());
			System.arraycopy("secret".getBytes(), 0, message, 0, 6);
			System.arraycopy(challenge, 0, message, 58, 64);
			System.arraycopy("secret".getBytes(), 0, message, 122, 6);
			byte[] digest = MessageDigest.getInstance("MD5").digest(message);
			c.check(c.call(NDMP_CONNECT_CLIENT_AUTH, 2, "root", ByteBuffer.wrap(digest)));
			c.check(c.call(NDMP_CONNECT_CLIENT_AUTH, 1, "root", "secret"));
			c.check(c.call(NDMP_MOVER_GET_STATE));
			c.send(NDMP_CONNECT_CLOSE);
			try
			{
				c.next();
				throw new AssertionError("CONNECT_CLOSE answered");
			}
			catch (EOFException e)
			{
				// the server closed the connection
			}
		}
	}

	@Test
	public void config() throws Exception
	{
		String host = java.net.InetAddress.getLocalHost().getHostName();
		try (NdmpClient c = NdmpClient.open(2))
		{
			XDRRMInputStream b = c.check(c.call(NDMP_CONFIG_GET_HOST_INFO));
			assertEquals(host, b.getString());
			assertEquals(System.getProperty("os.name"), b.getString());
			assertEquals(System.getProperty("os.version"), b.getString());
			assertEquals(8, b.getString().length());
			assertEquals(1, b.getLong());
			assertEquals(1, b.getLong());
			b = c.check(c.call(NDMP_CONFIG_GET_MOVER_TYPE));
			assertEquals("2 0 1", b.getLong() + " " + b.getLong() + " " + b.getLong());
			assertEquals(63, c.check(c.call(NDMP_CONFIG_GET_BUTYPE_ATTR, "dump")).getLong());
		}
		try (NdmpClient c = NdmpClient.open(3))
		{
			XDRRMInputStream b = c.check(c.call(NDMP_CONFIG_GET_HOST_INFO));
			assertEquals(host + " " + System.getProperty("os.name"), b.getString() + " " + b.getString());
			b = c.check(c.call(NDMP_CONFIG_GET_SERVER_INFO));
			assertEquals("Example Vendor/Example Vendor NDMP server/3.0/2 1 2",
				     b.getString() + "/" + b.getString() + "/" + b.getString() + "/" + b.getLong() + " " + b.getLong() + " " + b.getLong());
			b = c.check(c.call(NDMP_CONFIG_GET_CONNECTION_TYPE));
			assertEquals("3 0 1 3", b.getLong() + " " + b.getLong() + " " + b.getLong() + " " + b.getLong());
			b = c.check(c.call(NDMP_CONFIG_GET_AUTH_TYPE_ATTR, 2));
			assertEquals(2, b.getLong());
			assertEquals(64, b.getBytes(64).length);
			b = c.check(c.call(NDMP_CONFIG_GET_BUTYPE_INFO));
			assertEquals("1 dump 0 " + 0x1111111, b.getLong() + " " + b.getString() + " " + b.getLong() + " " + b.getLong());
			b = c.check(c.call(NDMP_CONFIG_GET_SCSI_INFO));
			assertEquals("1 STANDIN MEDIA CHANGER 1 /dev/mc0", b.getLong() + " " + b.getString() + " " + b.getLong() + " " + b.getString());
			assertEquals(NDMP_NOT_SUPPORTED_ERR, c.call(NDMP_CONFIG_GET_FS_INFO).error);
			assertEquals(NDMP_NOT_SUPPORTED_ERR, c.call(NDMP_CONFIG_GET_TAPE_INFO).error);
		}
	}
}
