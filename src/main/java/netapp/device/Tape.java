/*
 * Controls a tape drive through native calls: the constructor opens the named device and reads its
 * status, position commands run by setting attributes, and most status queries refresh from the
 * drive before answering. Streams from getInputStream and getOutputStream share this object's file
 * descriptor, and a read-only open refuses an output stream. A null descriptor marks the tape as
 * closed.
 */
package netapp.device;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Tape extends Device {
	/**
	 * Set to null by close; getFileDescriptor hands it to the stream classes.
	 */
	protected FileDescriptor fd;
	protected String tape_name, drive_name, format;
	protected int fileno, blockno, resid;
	protected boolean online, write_protected;
	protected boolean read_only, auto_unload, rewind;
	protected int media_error;
	protected boolean eom;

	/**
	 * Opcodes passed to tapeIoctl0 by setAttribute, one per movement, mark or erase command.
	 */
	private static final int TAPE_WEOF = 0;
	private static final int TAPE_FSF = 1;
	private static final int TAPE_BSF = 2;
	private static final int TAPE_FSR = 3;
	private static final int TAPE_BSR = 4;
	private static final int TAPE_REWIND = 5;
	private static final int TAPE_OFFLINE = 6;
	private static final int TAPE_ERASE = 7;
	private static final int TAPE_EOM = 10;


	/**
	 * rewind appears in both lists: setting it rewinds the tape, reading it returns a status flag.
	 */
	static String[] setAttrNames = { "eof", "fsf", "bsf", "fsr", "bsr", "eom", "rewind", "offline","erase" };
	static String[] getAttrNames = {
		"drive_name", "density", "residual", "file_no", "block_no",
		"write_protected", "online",
		"rewind", "unload", "media_error", "eom"
	};

	public String[] setAttributeNames() {
		return setAttrNames;
	}

	public String[] getAttributeNames() {
		return getAttrNames;
	}

	// Open the named tape device; a writable open fails on a write protected tape
	public Tape (String name, boolean read_only) throws IOException {
		tape_name = name;
		fd = new FileDescriptor();
		// stat runs right after the open so the write-protect flag is current for the check below;
		// if it fails, the descriptor is closed before the error is rethrown.
		tapeOpen0();
		try {
			stat();
		} catch (IOException e) {
			close();
			throw e;
		}
		this.read_only = read_only;
		// Only a writable open is refused on a protected tape; a read-only open succeeds.
		if (!this.read_only && write_protected) {
			close();
			throw new IOException ("Write protected tape");
		}
	}

	/**
	 * Clearing fd makes a second close do nothing; closing either stream also lands here.
	 */
	public synchronized void close() throws IOException {
		if (fd != null) {
			tapeClose0(); fd = null;
		}
	}

	/**
	 * Each call returns a new stream over the shared descriptor; reading needs no read-only check.
	 */
	public InputStream getInputStream() throws IOException {
		return (new TapeInputStream (this));
	}

	public OutputStream getOutputStream() throws IOException {
		if (read_only)
			throw new IOException ("Opened tape read only");
		return (new TapeOutputStream (this));
	}

	/**
	 * A null name is ignored. The counted commands eof, fsf, bsf, fsr and bsr reject null and need
	 * an Integer count, so any other type throws ClassCastException. eom, rewind, offline and
	 * erase reject any value and pass 0 as the count. For example setAttribute("fsf", 2) sends
	 * TAPE_FSF with 2.
	 */
	public void setAttribute(String attribute_name, Object value) throws IOException {
		if (attribute_name == null)
			return;

		else if (attribute_name.equals("eof")) {
			if (value == null)
				throw new IOException ("Need argument to write end-of-files");
			else tapeIoctl0(TAPE_WEOF, ((Integer) value).intValue());
		}
		else if (attribute_name.equals("fsf")) {
			if (value == null)
				throw new IOException ("Need argument to fast forward files");
			else tapeIoctl0(TAPE_FSF, ((Integer) value).intValue());
		}
		else if (attribute_name.equals("bsf")) {
			if (value == null)
				throw new IOException ("Need argument to rewind files");
			else tapeIoctl0(TAPE_BSF, ((Integer) value).intValue());
		}
		else if (attribute_name.equals("fsr")) {
			if (value == null)
				throw new IOException ("Need argument to fast forward records");
			else tapeIoctl0(TAPE_FSR, ((Integer) value).intValue());
		}
		else if (attribute_name.equals("bsr")) {
			if (value == null)
				throw new IOException ("Need argument to rewind records");
			else tapeIoctl0(TAPE_BSR, ((Integer) value).intValue());
		}
		else if (attribute_name.equals("eom")) {
			if (value != null)
				throw new IOException ("No argument for forwarding to end of tape");
			else tapeIoctl0(TAPE_EOM, 0);
		}
		else if (attribute_name.equals("rewind")) {
			if (value != null)
				throw new IOException ("No argument for rewinding tape");
			else tapeIoctl0(TAPE_REWIND, 0);
		}
		else if (attribute_name.equals("offline")) {
			if (value != null)
				throw new IOException ("No argument for offlining tape");
			else tapeIoctl0(TAPE_OFFLINE, 0);
		}
		else if (attribute_name.equals("erase")) {
                        if (value != null)
                                throw new IOException ("No argument for erasing tape");
                        else tapeIoctl0(TAPE_ERASE, 0);
                }
		else throw new IOException("Not implemented "+attribute_name);
	}

	/**
	 * Every query except online calls stat first so the field reflects the drive; online returns
	 * the value from the last stat. Unlike setAttribute, a null name throws NullPointerException
	 * here.
	 */
	public Object getAttribute(String attribute_name) throws IOException {
		if (attribute_name.equals("drive_name")) {
			stat(); return drive_name;
		}
		if (attribute_name.equals("density")) {
			stat(); return format;
		}
		if (attribute_name.equals("residual")) {
			stat(); return new Integer(resid);
		}
		if (attribute_name.equals("file_no")) {
			stat(); return new Integer(fileno);
		}
		if (attribute_name.equals("block_no")) {
			stat(); return new Integer(blockno);
		}
		if (attribute_name.equals("write_protected")) {
			stat(); return new Boolean(write_protected);
		}
		if (attribute_name.equals("online")) {
			return new Boolean(online);
		}
		if (attribute_name.equals("rewind")) {
			stat(); return new Boolean(rewind);
		}
		if (attribute_name.equals("unload")) {
			stat(); return new Boolean(auto_unload);
		}
		if (attribute_name.equals("media_error")) {
			stat(); return new Integer(media_error);
		}
		if (attribute_name.equals("eom")) {
			stat(); return new Boolean(eom);
		}
		throw new IOException("Not implemented "+attribute_name);
	}

	// For internal use only.
	protected FileDescriptor getFileDescriptor() {
		return fd;
	}

	/**
	 * Closes the descriptor if it is still open when the Tape is collected.
	 */
	protected void finalize() throws IOException { close(); }

	private void stat() throws IOException {
		tapeStat0();
	}

	// Host access routines
	private native void tapeOpen0();
	private native void tapeClose0();
	private native void tapeIoctl0(int opcode, int argument);
	private native void tapeStat0();
}
