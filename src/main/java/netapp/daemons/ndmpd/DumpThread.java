package netapp.daemons.ndmpd;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Properties;

/**
 *  DumpThread relays data and messages between the native dump engine
 *  and the NDMP Data Server.
 *
 *  <P>
 *  Messages from the native dump engine are passed to NdmpdServerIf:
 *  <TABLE border="1" cellpadding="5">
 *  <THEAD><TH>Message</TH><TH>Description</TH></THEAD>
 *  <TR><TD>{@link netapp.daemons.ndmpd.NdmpdServerIf#logMessage(int,int,String) ndmpLogMessage(severity,catagory,message)}</TD>
 *  	<TD>Passes the log message from the native dump engine
 *  	</TD></TR>
 *  <TR><TD>{@link netapp.daemons.ndmpd.NdmpdServerIf#fhAddDir(NdmpFhUnixDir[]) ndmpFhAddUnixDir(NdmpFhUnixDir[])}</TD>
 *  	<TD>Passes the directory file history from the native dump engine
 *  	</TD></TR>
 *  <TR><TD>{@link netapp.daemons.ndmpd.NdmpdServerIf#fhAddNode(NdmpFhUnixNode[]) ndmpFhAddUnixNode(NdmpNodes)}</TD>
 *  	<TD>Passes the file node file history from the native dump
 *  	engine</TD></TR>
 *  </TABLE>
 *
 **/
class DumpThread extends Thread
{
	private static final int DUMPPORT = 32243;
	private static final int HEADERSIZE = 12;
	private static final int VERIFY = 0xDEADBEEF;
	
	private static final int NDMP_SESSION_NUM =		0;
	private static final int NDMP_FH_ADD_UNIX_DIR =		1;
	private static final int NDMP_FH_ADD_UNIX_NODE =	2;
	private static final int NDMP_DATA_ADD_ENV =		3;
	private static final int NDMP_LOG_LOG =			4;
	private static final int NDMP_SEND_SEEK =		5;
	private static final int NDMP_SEND_TAPE_CHANGE =	6;
	private static final int NDMP_SEND_FINISHED =		7;

	private NdmpdServerIf  ndmpdServerIf;

	private boolean        abortFlag = false;
	private int            operation = NdmpCons.NDMP_DATA_OP_NOACTION;
	private String         errstring;
	private boolean        success;
	private Properties     environ = null;
	private InputStream    input = null;
	private OutputStream   output = null;
	private NdmpdFileInfo[] fileinfolist = null;

	private int				session_num;
	private int             	environentries;
	private String[]		environkey;
	private String[]		environval;
	private int[]			environkeylen;
	private int[]			environvallen;
	private int				recordSize;
	private int				fileinfoentries;
	private String[]		fileinfo_opath;
	private String[]		fileinfo_ddir;
	private String[]		fileinfo_nname;
	private String[]		fileinfo_oname;
	private long[]			fileinfo_node;
	private long[]			fileinfo_fh_info;
	private long			moverPosition;
	private MoveletInputStream	moveletin;
	private MoveletOutputStream	moveletout;
	private long			windowOffset;
	private long			windowLen;
	private int			local;
	private int			version;

	private long  processed_bytes;
	private long  flushed_bytes;
	private long  remain_bytes = 0;
	private int   remain_time;

	DumpThread()
	{
		processed_bytes = 0;
		remain_time = 0;
	}

	void init(NdmpdServerIf ndmpdServerIf)
	{
		this.ndmpdServerIf = ndmpdServerIf;
	}

	/**
	 *  Can be called before the dump has finished executing to determine
	 *  how far the dump has progressed.
	 *
	 *  @return The number of bytes that have been read from/written to
	 *  	the data stream so far.
	 **/
	long bytesProcessed()
	{
		// Refreshes and syncs the mover only while the session is live. Afterwards the last stored
		// count is returned unchanged.
		if( isAlive() && !abortFlag && errstring == null && !success )
		{
			ndmpGetStatusSession();
			if (local == 1)
			{
				if (operation == NdmpCons.NDMP_DATA_OP_BACKUP && moveletout != null)
				{
					moveletout.setPosition(flushed_bytes);
					moveletout.setDataWritten(flushed_bytes);
				}
				else if (operation == NdmpCons.NDMP_DATA_OP_RESTORE && moveletin != null)
				{
					moveletin.setPosition(moverPosition);
				}
			}
		}

		return processed_bytes;
	}

	/**
	 *  Can be called before the dump has finished executing to determine
	 *  how many bytes remain to be processed.
	 *
	 *  @return The number of bytes remaining
	 **/
	long bytesRemain()
	{
		return remain_bytes;
	}


	/**
	 *  Can be called before the dump has finished executing to determine
	 *  how much time remains before the program should be finished.
	 *
	 *  @return an estimated time remaining in seconds
	 **/
	int timeRemain()
	{
		return remain_time;
	}


	/**
	 *  Sets the abort flag and interrupts the running thread.
	 **/
	void abort()
	{
		// The relay loop checks this flag only between messages, so a message already being read
		// is finished first.
		abortFlag = true;
		interrupt();
	}

	/**
	 *  Starts an asynchronous backup.
	 *
	 *  @param  ht Properties containing the dump environment
	 *  @param  out OutputStream to backup the data to
	 **/
	public void backup( Properties ht, OutputStream out )
    	{
		operation = NdmpCons.NDMP_DATA_OP_BACKUP;

		environ = ht;
		output = out;
		// start() may run only once per thread object, so a DumpThread serves a single backup or
		// recover. init must be called before this.
		start();
    	}

	/**
	 *  Starts an asynchronous recover.
	 *
	 *  @param  ht Properties containing the dump environment
	 *  @param  in InputStream to recover the data from
	 *  @param  info_list set to the files that should be recovered
	 **/
	public void recover(Properties ht, InputStream in, NdmpdFileInfo[] info_list)
    	{
		operation = NdmpCons.NDMP_DATA_OP_RESTORE;

		environ = ht;
		input = in;
		fileinfolist = info_list;
		start();
    	}

	/**
	 *  Passes the abort notice to the server, ignoring any failure to
	 *  deliver it.
	 *
	 *  @param  code abort status
	 *  @param  message Indication of the abortion
	 **/
	public void iAborted(int code, String message)
	{
		try
		{
		  ndmpdServerIf.aborted(code, message);
		}
		catch (Exception e)
		{
			// Ignore our inability to notify the ndmpServer of this
			// event.
		}
	}

	/**
	 *  Passes the completion notice to the server, ignoring any failure to
	 *  deliver it.
	 *
	 *  @param  message Indication of the completion
	 **/
	public void iFinished(String message)
	{
		try
		{
		  ndmpdServerIf.finished(message);
		}
		catch (Exception e)
		{
			// Ignore our inability to notify the ndmpServer of this
			// event.
		}
	}

	//----------------------------------------------------------------------
	//  Native function pointers to the ndmpd thread execution
	native private int ndmpStartSession(InputStream in, OutputStream out);
	native private void ndmpRestartSession(InputStream in, OutputStream out);
	native private void ndmpAbortSession( int status );
	native private void ndmpGetStatusSession();

    	/**
     	 *  Connects to the native dump engine and relays its messages until
     	 *  the session ends.
     	 **/
    	public void run()
    	{
		Socket s = null;
		// Passed to ndmpAbortSession in the finally block. It stays 1 if the connection fails and
		// becomes 0 once connected, until a finished message sets it back to 1.
		int exitStatus = 1;

		try
		{
			s = new Socket(InetAddress.getByName("127.0.0.1"), DUMPPORT);

			BufferedInputStream tin = new BufferedInputStream(s.getInputStream(), 1024);
			DataInputStream din = new DataInputStream(tin);

			errstring = null;
			exitStatus = 0;
			success = false;
			// Handshake: a marker word, a length of 4, a session-number message type, then the
			// session number. On any mismatch the number is not read and keeps its previous value.
			if (din.readInt() != VERIFY)
			{
				errstring = "Error contacting dump thread";
			}
			else if (din.readInt() != 4)
			{
				errstring = "Error contacting dump thread";
			}
			else if (din.readInt() != NDMP_SESSION_NUM)
			{
				errstring = "Error contacting dump thread";
			}
			else
			{
				session_num = din.readInt();
			}

			// A negative session number means the native engine had no free session.
			if (session_num < 0)
			{
				errstring = "No dump thread available";
			}
			// Shared scratch buffer for all messages. It grows to the largest payload seen and
			// never shrinks.
			byte[] buf = new byte[1024];

			/*
			**  Now begin to read the environment and make some judgment
			**      calls to see if the data stream can be connected
			*/
			version = Integer.parseInt(environ.getProperty("NDMP_VERSION"));

			local = 0;
			moveletin = null;
			moveletout = null;
			// local is 1 when the data stream is a Movelet stream. In that case the native engine
			// reads or writes the underlying tape stream directly, and this thread keeps the
			// mover's position in step.
			if (operation == NdmpCons.NDMP_DATA_OP_BACKUP)
			{
				if (output instanceof MoveletOutputStream)
				{
					local = 1;
					if (((MoveletOutputStream)output).getTapeOutputStream() == null)
					{
						errstring = "Tape device not opened";
					}
					else
					{
						moveletout = (MoveletOutputStream)output;
						windowOffset = 0;
						windowLen = moveletout.getWindowLen();
						recordSize = moveletout.getRecordSize();
						moverPosition = moveletout.getPosition();
					}
				}
			}
			else if (operation == NdmpCons.NDMP_DATA_OP_RESTORE)
			{
				if (input instanceof MoveletInputStream)
				{
					local = 1;
					if (((MoveletInputStream)input).getTapeInputStream() == null)
					{
						errstring = "Tape device not opened";
					}
					else
					{
						moveletin = (MoveletInputStream)input;
						windowOffset = moveletin.getWindowOffset();
						windowLen    = moveletin.getWindowLen();
						recordSize   = moveletin.getRecordSize();
						moverPosition    = moveletin.getPosition();
					}
				}
			}
			else
			{
				throw new Exception("Unknown data operation");
			}

			// Check this after local is checked
			if (local == 1 && recordSize <= 0 && errstring == null)
			{
				errstring = "Mover/Tape record size not set.  Maybe use 63KB?";
			}

			// translate the environment
			Enumeration enumeration = environ.propertyNames();
			environentries = 0;
			while (enumeration.hasMoreElements())
			{
				enumeration.nextElement();
				environentries++;
			}
			environkey = new String[environentries];
			environval = new String[environentries];
			environkeylen = new int[environentries];
			environvallen = new int[environentries];

			enumeration = environ.propertyNames();
			for (int i = 0; i < environentries; i++)
			{
				environkey[i] = (String)enumeration.nextElement();
				environkeylen[i] = environkey[i].getBytes().length;
				environval[i] = environ.getProperty(environkey[i]);
				environvallen[i] = environval[i].getBytes().length;
			}

			if (operation == NdmpCons.NDMP_DATA_OP_RESTORE)
			{
				fileinfoentries = fileinfolist.length;
				fileinfo_opath = new String[fileinfoentries];
				fileinfo_ddir = new String[fileinfoentries];
				fileinfo_nname = new String[fileinfoentries];
				fileinfo_oname = new String[fileinfoentries];
				fileinfo_node = new long[fileinfoentries];
				fileinfo_fh_info = new long[fileinfoentries];

				// From version 3 on, destinationPath is made a full path. If it is empty, the
				// original name is used. Otherwise the new name is appended, or the original name
				// when the new name is null or empty. Example: "/vol/x/" plus new name "a" gives
				// "/vol/x/a". destinationPath must not be null here.
				for (int i = 0; i < fileinfoentries; i++)
				{
					if ( version > 2 )
					{
						if (fileinfolist[i].destinationPath.equals(""))
						{
							fileinfolist[i].destinationPath = fileinfolist[i].originalFilename;
						}
						else if (fileinfolist[i].newFilename != null)
						{
                            fileinfolist[i].destinationPath += fileinfolist[i].newFilename;
                            if (fileinfolist[i].newFilename.equals(""))
							{
								fileinfolist[i].destinationPath += fileinfolist[i].originalFilename;
							}
                        }
						else
						{
							fileinfolist[i].destinationPath += fileinfolist[i].originalFilename;
						}
					}
					// A missing or empty original name defaults to the root
					if (fileinfolist[i].originalFilename == null) {
						fileinfolist[i].originalFilename = new String("/");
					} else if (fileinfolist[i].originalFilename.equals("")) {
						fileinfolist[i].originalFilename = new String("/");
					}

					fileinfo_opath[i] = fileinfolist[i].originalFilename;
					fileinfo_ddir[i] = fileinfolist[i].destinationPath;
					fileinfo_nname[i] = fileinfolist[i].newFilename;
					fileinfo_oname[i] = fileinfolist[i].otherFilename;
					fileinfo_node[i] = fileinfolist[i].node;
					fileinfo_fh_info[i] = fileinfolist[i].fhInfo;
				}
			}
			// Hand the data stream to the native dump session
			if (errstring == null)
			{
				InputStream fs_in = null;
				OutputStream fs_out = null;
				if (local == 1)
				{
					if (moveletin == null)
						fs_out = moveletout.getTapeOutputStream();
					else
						fs_in = moveletin.getTapeInputStream();
				}
				else
				{
					if (input == null)
						fs_out = output;
					else
						fs_in = input;
				}
				if ((fs_in == null) && (fs_out == null))
				{
					errstring = "Dump has no stream to read/write!";
				}
				else
				{
					// ndmpStartSession returns 0 on failure.
					if (ndmpStartSession(fs_in, fs_out) == 0)
					{
						errstring = "Error starting the dump session";
					}
				}
			}

			// Each message is: marker word, payload length, message type, then the payload. A
			// wrong marker means the stream has lost its framing, and the loop stops.
			while (!abortFlag && errstring == null && !success)
			{
				int vrfy = din.readInt();
				if (vrfy != VERIFY)
				{
					errstring = "Dump/Dumplet data stream misaligned";
				}
				else
				{
					// Status is refreshed and the mover synced before every message, so seek and
					// tape-change handling see current positions.
					ndmpGetStatusSession();
					if (local == 1)
					{
						if (operation == NdmpCons.NDMP_DATA_OP_BACKUP)
						{
							moveletout.setPosition(flushed_bytes);
							moveletout.setDataWritten(flushed_bytes);
						}
						else if (operation == NdmpCons.NDMP_DATA_OP_RESTORE)
						{
							moveletin.setPosition(moverPosition);
						}
					}
					// message length, then message type
					int len = din.readInt();
					int msgtyp = din.readInt();
					switch (msgtyp)
					{
					case NDMP_FH_ADD_UNIX_DIR:
						// Layout: the entry count, then every name length, then node/parent pairs,
						// then the names in order. buf is grown to the longest name first. From
						// version 3 on, the ints are widened to long with sign extension.
						int entries = din.readInt();
						if (version > 2)
						{
							NdmpFhDir[] dirs1 = new NdmpFhDir[entries];
							int[] lens = new int[entries];
							for (int i = 0; i < entries; i++)
							{
								lens[i] = din.readInt();
								if (buf.length < lens[i])
									buf = new byte[lens[i]];
							}
							for (int i = 0; i < entries; i++)
							{
								dirs1[i] = new NdmpFhDir();
								dirs1[i].addNode(
									new Integer(din.readInt()).longValue());
								dirs1[i].addParent(
									new Integer(din.readInt()).longValue());
							}
							for (int i = 0; i < entries; i++)
							{
								din.readFully(buf, 0, lens[i]);
								dirs1[i].addName(NdmpdServerIfCons.NDMP_FS_UNIX, new String(buf, 0, lens[i]), "");
							}
							ndmpdServerIf.fhAddDir(dirs1);
						}
						else
						{
							NdmpFhUnixDir[] dirs = new NdmpFhUnixDir[entries];
							int[] lens = new int[entries];
							for (int i = 0; i < entries; i++)
							{
								lens[i] = din.readInt();
								if (buf.length < lens[i])
									buf = new byte[lens[i]];
							}
							for (int i = 0; i < entries; i++)
							{
								dirs[i] = new NdmpFhUnixDir();
								dirs[i].addNode(din.readInt());
								dirs[i].addParent(din.readInt());
							}
							for (int i = 0; i < entries; i++)
							{
								din.readFully(buf, 0, lens[i]);
								dirs[i].addName(new String(buf, 0, lens[i]));
							}
							ndmpdServerIf.fhAddDir(dirs);
						}
						break;
					case NDMP_FH_ADD_UNIX_NODE:
						entries = din.readInt();
						if (version > 2)
						{

							NdmpFhNode[] nodes1 = new NdmpFhNode[entries];
							for (int i = 0; i < entries; i++)
							{
								nodes1[i] = new NdmpFhNode();

								// Per-node layout: seven ints and a long for the stat, then a long
								// of file-history info, then an int node number. Version 2 and
								// below instead send seven ints, two longs, then the node.
								nodes1[i].addStat(
									0,
									NdmpdServerIfCons.NDMP_FS_UNIX,
									din.readInt(),
									din.readInt(),
									din.readInt(),
									din.readInt(),
									din.readInt(),
									din.readInt(),
									din.readInt(),
									din.readLong(),
									0);

								nodes1[i].addFhInfo(din.readLong());
								nodes1[i].addNode(
									new Integer(din.readInt()).longValue());
							}
							ndmpdServerIf.fhAddNode(nodes1);
						}
						else
						{
							NdmpFhUnixNode[] nodes = new NdmpFhUnixNode[entries];
							for (int i = 0; i < entries; i++)
							{
								nodes[i] = new NdmpFhUnixNode();
								nodes[i].addStat(
									din.readInt(),
									din.readInt(),
									din.readInt(),
									din.readInt(),
									din.readInt(),
									din.readInt(),
									din.readInt(),
									din.readLong(),
									din.readLong());

								nodes[i].addNode(din.readInt());
							}
							ndmpdServerIf.fhAddNode(nodes);
						}
						break;
					case NDMP_DATA_ADD_ENV:
						// Key length and value length, then the key and value bytes back to back.
						// The pair is added to the caller's Properties object, since environ is
						// the same reference that was passed in.
						int klen = din.readInt();
						int vlen = din.readInt();
						if (klen + vlen > buf.length)
							buf = new byte[klen + vlen];
						din.readFully(buf, 0, klen);
						din.readFully(buf, klen, vlen);
						environ.put(new String(buf, 0, klen), new String(buf, klen, vlen));
						break;
					case NDMP_LOG_LOG:
						if (len > buf.length)
							buf = new byte[len];
						din.readFully(buf, 0, len);
						if (version < 3)
						{
							ndmpdServerIf.logLog(new String(buf, 0, len));
						}
						else
						{
							ndmpdServerIf.logMessage(0,NdmpdServerIfCons.NDMP_LOG_NORMAL,new String(buf,0,len));
						}
						break;
					// The server is told about the seek before anything moves locally. A local
					// restore then resumes inside the current window, so windowLen shrinks by how
					// far the position is past the window start. Example: window offset 1000,
					// length 5000, position 3000 leaves 3000. A remote mover gets an unbounded
					// window (-1).
					case NDMP_SEND_SEEK:
						long numBytes = din.readLong();
						long destOffset = din.readLong();
						long win_position = din.readLong();

						ndmpdServerIf.seek(numBytes, destOffset);
						if (local == 1)
						{
							if (operation == NdmpCons.NDMP_DATA_OP_RESTORE)
							{
								moveletin.setPosition(win_position);
								moveletin.checkReadLen(1);
								if (moveletin.getTapeInputStream() == null)
								{
									errstring = "Tape device closed";
								}
								else if (moveletin.aborted())
								{
									abortFlag = true;
								}
								else
								{
									windowOffset = moveletin.getPosition();
									windowLen = moveletin.getWindowLen();
									// we are restarting in the middle of the window
									windowLen -=  moveletin.getPosition() - moveletin.getWindowOffset();
									ndmpRestartSession(moveletin.getTapeInputStream(), null);
								}
							}
							else
							{
								errstring = "Backup should not be seeking";
							}
						}
						else
						{
							windowOffset = numBytes;
							windowLen = -1;
							ndmpRestartSession(input, null);
						}
						break;
					// Backup pauses the mover at end of medium. Restore first rewinds to the last
					// reported mover position, then pauses at end of file. After the pause, an
					// abort is checked before a closed tape, and only then is the native session
					// restarted on the tape stream.
					case NDMP_SEND_TAPE_CHANGE:
						if (local != 1)
						{
							errstring = "Dump requested a tape change fora remote mover!";
						}
						else if (operation == NdmpCons.NDMP_DATA_OP_BACKUP)
						{
						    	moveletout.streamPaused(NdmpCons.NDMP_MOVER_PAUSE_EOM);
							if (moveletout.aborted())
							{
								abortFlag = true;
							}
							else if (moveletout.getTapeOutputStream() == null)
							{
								errstring = "Tape device closed";
							}
							else
							{
								windowOffset = moveletout.getPosition();
								windowLen = moveletout.getWindowLen() - (moveletout.getPosition() - moveletout.getWindowOffset());
								ndmpRestartSession(null, moveletout.getTapeOutputStream());
							}
						}
						else
						{
							// rewind to the last reported mover position
						    	moveletin.setPosition(moverPosition);
		
						    	moveletin.streamPaused(NdmpCons.NDMP_MOVER_PAUSE_EOF);
							if (moveletin.aborted())
							{
								abortFlag = true;
							}
							else if (moveletin.getTapeInputStream() == null)
							{
								errstring = "Tape device closed";
							}
							else
							{
								windowOffset = moveletin.getPosition();
								windowLen = moveletin.getWindowLen();
								// we are restarting in the middle of the window
								windowLen -= moveletin.getPosition() - moveletin.getWindowOffset();
				    
								ndmpRestartSession(moveletin.getTapeInputStream(), null);
							}
						}
						break;
					// A result of 1 means success and anything else is a failure. The payload is
					// three longs: processed bytes, flushed bytes, and mover position.
					case NDMP_SEND_FINISHED:
						int rc1 = din.readInt();
						if (rc1 == 1)
						{
							success = true;
						}
						else
						{
							errstring = "Dump aborted";
						}
						exitStatus = 1;
						processed_bytes = din.readLong();
						flushed_bytes = din.readLong();
						moverPosition = din.readLong();
						// sync the mover with the final byte counts
						if (local == 1)
						{
							if (operation == NdmpCons.NDMP_DATA_OP_BACKUP)
							{
								moveletout.setPosition(flushed_bytes);
								moveletout.setDataWritten(flushed_bytes);
							}
							else if (operation == NdmpCons.NDMP_DATA_OP_RESTORE)
							{
								moveletin.setPosition(moverPosition);
							}
						}
						break;
					default:
						break;
					}//end switch
				}
			} // end while
			// Outcome priority: an abort wins over success, and success wins over an error.
			if (abortFlag)
			{
				iAborted(NdmpCons.NDMP_DATA_HALT_ABORTED, "Aborted by client");
			}
			else if( success )
			{
				iFinished("Dump successful");
			}
			else if( errstring != null )
			{
				iAborted(NdmpCons.NDMP_DATA_HALT_INTERNAL_ERROR, errstring);
			}
		}
		catch( UnknownHostException e )
		{
			iAborted(NdmpCons.NDMP_DATA_HALT_INTERNAL_ERROR, "Cannot connect to dump thread");
		}
	    	catch (Exception e)
		{
			if( abortFlag )
			{
				iAborted(NdmpCons.NDMP_DATA_HALT_ABORTED, "Aborted by client");
			}
			else
			{
				iAborted(NdmpCons.NDMP_DATA_HALT_INTERNAL_ERROR, "General Exception: " + e.getMessage());
				ndmpdServerIf.debugLog(10, "DumpThread Exception: ", e);
			}
        	}
		catch (OutOfMemoryError e)
		{
			iAborted(NdmpCons.NDMP_DATA_HALT_INTERNAL_ERROR, "Out of memory error: " + e.getMessage());
			ndmpdServerIf.debugLog(10, "OutOfMemoryError: ", e);
		}
		finally
		{
			// Always runs: it ends the native session, then closes the socket and the data stream.
			// A null socket or stream throws inside the empty catch.
			ndmpAbortSession(exitStatus);
			try {s.close();} catch (Exception e) {}
			if ( operation == NdmpCons.NDMP_DATA_OP_BACKUP )
				try {output.close();} catch (Exception e) {}
			else if ( operation == NdmpCons.NDMP_DATA_OP_RESTORE )
				try {input.close();} catch (Exception e) {}
		}
	}

}
