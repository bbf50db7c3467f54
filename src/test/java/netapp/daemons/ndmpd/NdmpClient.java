package netapp.daemons.ndmpd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import netapp.onc.rpc.XDRRMInputStream;
import netapp.onc.rpc.XDRRMOutputStream;

/**
 * An NDMP client (a DMA) for the tests, on the tree's own record streams:
 * it sends requests to the filer's server on 127.0.0.1:10000, and keeps
 * the requests that the server sends of its own (notifications, logs,
 * file history) until they are asked for.
 */
class NdmpClient implements AutoCloseable
{
	/** A message's header, and its body to read. */
	static class Message
	{
		int sequence, time, type, method, replySequence, error;
		XDRRMInputStream body;
	}

	Socket socket;
	XDRRMOutputStream out;
	DataInputStream in;
	int sequence;
	List<Message> requests = new ArrayList<Message>();

	/** Connects, waiting up to 10 s for the server to listen. */
	NdmpClient() throws Exception
	{
		for (int i = 0; socket == null; i++)
		{
			try
			{
				socket = new Socket("127.0.0.1", NdmpCons.NDMP_PORT_NUMBER);
			}
			catch (ConnectException e)
			{
				// After 100 refused tries, 100 ms apart, the last ConnectException reaches the
				// caller.
				if (i == 100)
					throw e;
				Thread.sleep(100);
			}
		}
		// A read that waits more than 20 s throws SocketTimeoutException instead of hanging the
		// test.
		socket.setSoTimeout(20000);
		out = new XDRRMOutputStream(socket.getOutputStream());
		in = new DataInputStream(socket.getInputStream());
	}

	/** A session of this version, authenticated as root. */
	static NdmpClient open(int version) throws Exception
	{
		NdmpClient c = new NdmpClient();
		// The server speaks first with NOTIFY_CONNECTED; taking it here keeps it out of the queue.
		c.request(NdmpCons.NDMP_NOTIFY_CONNECTED);
		c.check(c.call(NdmpCons.NDMP_CONNECT_OPEN, (short) version));
		c.check(c.call(NdmpCons.NDMP_CONNECT_CLIENT_AUTH, 1, "root", "secret"));
		return c;
	}

	/**
	 * Sends a request: an Integer is a u_long, a Short a u_short, a Long
	 * a quad, a String a string, a byte[] an opaque, a ByteBuffer a fixed
	 * opaque.
	 */
	int send(int method, Object... args) throws IOException
	{
		out.markStartRec();
		// The six header words: sequence (the first message is 1), time in seconds, type 0,
		// method, reply sequence 0 and error 0.
		for (int word : new int[] { ++sequence, (int) (System.currentTimeMillis() / 1000), 0, method, 0, 0 })
			out.putLong(word);
		for (Object a : args)
		{
			if (a instanceof String)
				out.putString((String) a);
			else if (a instanceof byte[])
				out.putBytes((byte[]) a);
			else if (a instanceof ByteBuffer)
				out.putFixedLenBytes(((ByteBuffer) a).array(), ((ByteBuffer) a).capacity());
			else if (a instanceof Long)
			{
				// A quad goes as its high word, then its low word: 10240L is 0, 10240, and 1L <<
				// 40 is 256, 0.
				out.putLong((int) ((Long) a >>> 32));
				out.putLong((int) (long) (Long) a);
			}
			else if (a instanceof Short)
				out.putShort((Short) a);
			else
				out.putLong((Integer) a);
		}
		out.markEndRec();
		return sequence;
	}

	/** The reply to a request. */
	Message call(int method, Object... args) throws IOException
	{
		int s = send(method, args);
		while (true)
		{
			Message m = next();
			if (m.type == NdmpCons.NDMP_MESSAGE_REPLY && m.replySequence == s)
				return m;
			// Server requests, and any other replies, wait here for request().
			requests.add(m);
		}
	}

	/** Checks that a reply's header and first word say no error; returns its body. */
	XDRRMInputStream check(Message m) throws IOException
	{
		if (m.error != NdmpCons.NDMP_NO_ERR)
			throw new AssertionError("header error " + m.error);
		int error = m.body.getLong();
		if (error != NdmpCons.NDMP_NO_ERR)
			throw new AssertionError(Integer.toHexString(m.method) + " error " + error);
		return m.body;
	}

	/** The server's next request with this method, waiting for it if need be. */
	Message request(int method) throws IOException
	{
		// Queued messages are searched first, oldest first, matching on method alone.
		for (Iterator<Message> i = requests.iterator(); i.hasNext();)
		{
			Message m = i.next();
			if (m.method == method)
			{
				i.remove();
				return m;
			}
		}
		while (true)
		{
			Message m = next();
			if (m.type == NdmpCons.NDMP_MESSAGE_REQUEST && m.method == method)
				return m;
			requests.add(m);
		}
	}

	/** Reads one record, and its header. */
	Message next() throws IOException
	{
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		DataOutputStream framed = new DataOutputStream(record);
		// Four bytes are kept for the record mark, which is written once the whole length is
		// known.
		framed.writeInt(0);
		int mark;
		do
		{
			mark = in.readInt();
			// A mark holds its fragment's length in the low 31 bits; a set high bit, so a negative
			// int, marks the last fragment.
			byte[] b = new byte[mark & 0x7fffffff];
			in.readFully(b);
			record.write(b);
		} while (mark >= 0);
		byte[] r = record.toByteArray();
		// Rewrites the fragments as one last fragment: fragments of 100 and 28 bytes give a
		// 132-byte array marked 0x80000000 | 128.
		ByteBuffer.wrap(r).putInt(0x80000000 | (r.length - 4));
		Message m = new Message();
		m.body = new XDRRMInputStream(new ByteArrayInputStream(r));
		m.sequence = m.body.getLong();
		m.time = m.body.getLong();
		m.type = m.body.getLong();
		m.method = m.body.getLong();
		m.replySequence = m.body.getLong();
		m.error = m.body.getLong();
		return m;
	}

	public void close() throws IOException
	{
		socket.close();
	}
}
