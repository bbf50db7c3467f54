/*
 * Wraps the data-connection or tape input of an NDMP mover as an InputStream that keeps reads
 * inside the current data window and within the read length the client set. Each read first goes
 * through checkReadLen, which applies any pending seek and clamps the length, and then through the
 * window checks. A read outside the window, or one that hits end of file or end of media, calls
 * streamPaused, which tells NdmpdServerIf and blocks until the mover leaves the paused state. A
 * device error or a missing stream goes through abort, which halts the mover once, and later calls
 * then fail with the recorded reason.
 */
package netapp.daemons.ndmpd;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import netapp.device.EOMException;

class MoveletInputStream extends InputStream {
    private NdmpdMover ndmpdMover;
    private NdmpdTape ndmpdTape;
    private NdmpdServerIf ndmpdServerIf;
    private InputStream input;
    /**
     * Window bounds in stream bytes. Both start at zero, so until a window is set windowOverflow
     * returns true for every read: len + position < 0 fails, and the read pauses.
     */
    private long windowOffset;
    private long windowLen;
    /**
     * Byte offset of the stream. Reads and skip advance it, and checkReadLen replaces it with the
     * result of the tape seek.
     */
    private long position;
    private long readOffset;
    /**
     * setReadLen writes these while the reading thread polls bytesLeftToRead in checkReadLen,
     * hence volatile. A bytesLeftToRead of -1 means no length limit.
     */
    private volatile long readLen;
    private volatile long bytesLeftToRead;
    /**
     * Set by setReadOffset and cleared only after checkReadLen has done the tape seek.
     */
    private boolean seekRequired;
    /**
     * Volatile so a reader on another thread sees the halt; abort sets it last, after abortString,
     * so the message is ready when the flag reads true.
     */
    private volatile boolean abortflag;
    private String abortString;

    protected MoveletInputStream(NdmpdMover ndmpdMover,
                                 NdmpdServerIf ndmpdServerIf,
                                 InputStream input) {
        this.ndmpdMover = ndmpdMover;
        this.ndmpdTape = null;
        this.ndmpdServerIf = ndmpdServerIf;
        this.input = input;
        this.position = 0;
        this.readOffset = 0;
        this.readLen = 0;
        this.bytesLeftToRead = 0;
        this.seekRequired = false;
        this.abortflag = false;
    }

    protected InputStream getInputStream() {
        return input;
    }

    protected InputStream getTapeInputStream() {
        if (null == ndmpdTape) {
            return null;
        }
        else {
            return ndmpdTape.getInputStream();
        }
    }

    protected int getRecordSize() {
        if (null == ndmpdTape) {
            return 0;
        }
        else {
            return ndmpdTape.getRecordSize();
        }
    }

    protected void setInputStream(InputStream input, NdmpdTape ndmpdTape) {
        this.input = input;
        this.ndmpdTape = ndmpdTape;
    }

    /**
     * Halts the mover at most once: it records the halt reason and HALTED state, notifies the
     * server, and ignores any failure of that notice so the stream still ends up aborted.
     */
    protected synchronized void abort(int reason, String why) {
        if (true == aborted()) {
            return;
        }
        ndmpdMover.setHaltReason(reason);
        // halted
        ndmpdMover.setState(NdmpCons.NDMP_MOVER_STATE_HALTED);
        this.abortString = why;
        try {
            ndmpdServerIf.moverHalted(reason, abortString);
        }
        catch (IOException ignored) {
        }
        this.abortflag = true;
    }

    protected boolean aborted() {
        return this.abortflag;
    }

    protected long getPosition() {
        return this.position;
    }

    protected long getSeekPosition() {
        return this.readOffset;
    }

    protected long getBytesLeftToRead() {
        return this.bytesLeftToRead;
    }

    protected void setPosition(long position) {
        this.position = position;
    }

    protected void setWindowOffset(long windowOffset) {
        this.windowOffset = windowOffset;
    }

    protected void setWindowLen(long windowLen) {
        this.windowLen = windowLen;
    }

    protected long getWindowOffset() {
        return this.windowOffset;
    }

    protected long getWindowLen() {
        return this.windowLen;
    }

    /**
     * Only records the target; the seek happens on the next read, inside checkReadLen.
     */
    protected void setReadOffset(long readOffset) {
        this.seekRequired = true;
        this.readOffset = readOffset;
    }
    /**
     * Resets both the limit and the remaining count, so a new length starts fresh rather than
     * adding to what is left.
     */
    protected void setReadLen(long readLen) {
        this.readLen = readLen;
        this.bytesLeftToRead = readLen;
    }

    protected void streamPaused(int pauseReason) {
        streamPaused(pauseReason, 0);
    }

    /**
     * Blocks the reading thread while the mover is paused. A seek pause reports the offset wanted;
     * any other reason reports only the reason.
     */
    protected void streamPaused(int pauseReason, long offset) {
        try {
            this.ndmpdMover.setStreamUser(Thread.currentThread());
            // paused
            if (false == this.ndmpdMover.setState(NdmpCons.NDMP_MOVER_STATE_PAUSED)) {
                return;
            }
            // pause reason 3 is a seek request
            if (pauseReason != NdmpCons.NDMP_MOVER_PAUSE_SEEK) {
                this.ndmpdServerIf.moverPaused(pauseReason);
            }
            else {
                this.ndmpdServerIf.moverPausedSeek(offset);
            }
            // Set only after the server was told, so the pause reason matches what was reported.
            this.ndmpdMover.setPauseReason(pauseReason);
            // Polls in two-minute sleeps until some other thread moves the mover out of PAUSED; an
            // interrupt throws out of the sleep and ends the wait early.
            while (NdmpCons.NDMP_MOVER_STATE_PAUSED == this.ndmpdMover.getState()) {
                Thread.sleep(120000);
            }
        }
        catch (IOException ioe) {
            // A failed pause notice halts the mover. Any other exception, including an interrupted
            // sleep, just ends the wait and the caller retries.
            abort(7, "I/O error returned from NdmpdServerIf");
        }
        catch (Exception ignored) {
        }
        finally {
            // Clearing the interrupt flag keeps a pending interrupt from breaking the next sleep
            // or device read.
            this.ndmpdMover.setPauseReason(NdmpCons.NDMP_MOVER_PAUSE_NA);
            // Make sure the interrupted flag is cleared
            Thread.interrupted();
        }
    }

    /**
     * Returns how many bytes the next read may ask for, given len, and applies any pending seek
     * first. On a non-local connection it blocks until a read length exists or the mover aborts.
     */
    protected int checkReadLen(int len) throws IOException {
        long tlen = 0;

        // With no stream there is nothing to limit; the following device call then fails and is
        // reported by the caller's null handler.
        if (input == null) {
            return len;
        }

        // Adjust the read length limits depending on the data connection type
        if (ndmpdMover.getDataConnectionType() == NdmpCons.NDMP_ADDR_LOCAL) {
            // For a local connection a missing limit, or one at least as large as this read, turns
            // into unlimited (bytesLeftToRead = -1).
            if (readLen <= 0 || bytesLeftToRead >= len) { 
                // No usable limit: read without a length limit
                readLen = 0;
                bytesLeftToRead = -1;
            }
            else {
                // adjust the read length upward to account for the previous
                // condition
                bytesLeftToRead += len;
                // Example: readLen 100, bytesLeftToRead 10, len 512 gives 522 and 612, so the
                // clamp below returns len.
                readLen += len;
            }
        }
        else {
            // Wait until a read length is set, or the mover is aborted
            while (bytesLeftToRead == 0) {
                // Each turn records this thread as the stream user and checks for abort, so an
                // aborted mover ends the wait with an IOException.
                this.ndmpdMover.setStreamUser(Thread.currentThread());
                if (true == aborted()) {
                    throw new IOException(abortString);
                }
                try {
                    Thread.currentThread().sleep(120000);
                }
                catch (InterruptedException ignored) {
                    // Clears the flag so the next sleep is not cut short at once.
                    Thread.interrupted();
                }
            }
        }

        // First, handle the case where a seek command was previously 
        // issued.
        if (seekRequired) {
            // make sure we have a tape device to do the sync and seek on
            if (ndmpdTape == null) {
                // Without a tape the seek is skipped and seekRequired stays set for a later read.
                return len;
            }
            // Round the read offset down to a record boundary
            tlen = (long)ndmpdTape.getRecordSize();
            // Rounds down to a record boundary. With 65536-byte records, readOffset 200000 gives
            // 196608, the offset sent with a seek pause.
            tlen = ((readOffset / tlen) * tlen);
            // A seek outside the active window first asks the client for a new window; a
            // windowOffset of -1 or a negative windowLen skips this.
            if ((windowOffset != (long)-1) && windowLen >= 0 && (readOffset < windowOffset ||
                 readOffset >= (windowOffset + windowLen))){
                // Go through the procedure of requesting a more
                // data window to service the read
                streamPaused(NdmpCons.NDMP_MOVER_PAUSE_SEEK, tlen);
            }

            // The tape returns the new position from the old one and the target, so later window
            // checks use the real offset.
            position = ndmpdTape.seek(position, readOffset);
            seekRequired = false;
        }

        // Limit the read length to the bytes left to read, if a limit is set
        if (bytesLeftToRead < 0 || 
                (new Integer(len)).longValue() < bytesLeftToRead) {
            // No limit, or more left than asked for: the full request stands.
            return len;
        }
        
        // Example: len 8192 with bytesLeftToRead 1000 returns 1000, so a read never runs past the
        // set length.
        return (new Long(bytesLeftToRead)).intValue();
    }

    /**
     * A read must end strictly before the window end. With offset 0 and length 1000, position 990
     * and len 10 give 1000, which is not below 1000, so this counts as overflow. A negative bound
     * disables the check.
     */
    protected boolean windowOverflow(int len) {
        if (windowLen < 0 || windowOffset < 0) {
            return false; // no constraints on window
        }
        if ((len + position) < (windowOffset + windowLen)) {
            return false;
        }
        return true;
    }

    /**
     * If windowOffset is -1 this is false, since position starts at 0 and only grows by reads.
     */
    protected boolean windowUnderflow() {
        if (position < windowOffset) {
            return true;
        }
        return false;
    }

    /**
     * Reads one byte, retrying after each pause until a byte arrives, and throws IOException once
     * the mover is aborted.
     */
    public int read() throws IOException {
        int c = 0;
        int len = 1;

        while (true) {
            if (true == aborted()) {
                throw new IOException(abortString);
            }
            try {
                len = checkReadLen(len);

                // Pauses with a seek request at the current position, then loops so checkReadLen
                // and the window checks run again against the new window.
                if ((windowOverflow(len)) 
                    || (windowUnderflow())) {
                    // wait for more data window (seek)
                    streamPaused(NdmpCons.NDMP_MOVER_PAUSE_SEEK, position);
                    continue;
                }
                c = input.read();
                if (c < 0) {
                    throw new EOFException();
                }
                // Advances by the clamped len rather than a fixed 1, keeping position and the
                // remaining count in step with checkReadLen.
                position += len;
                bytesLeftToRead -= len;
                break;
            }
            catch (EOFException e) {
                // Caught before the general IOException handler, so end of file pauses the mover
                // and retries instead of halting it.
                streamPaused(NdmpCons.NDMP_MOVER_PAUSE_EOF);
            }
            catch (EOMException e) {
                streamPaused(NdmpCons.NDMP_MOVER_PAUSE_EOM);
            }
            catch (IOException e) {
                // Any other device error halts the mover and reaches the caller.
                abort(NdmpCons.NDMP_MOVER_HALT_INTERNAL_ERROR, "MoveletInput: error reading from backup device");
                throw e;
            }
            catch (NullPointerException e) {
                // A null stream or tape surfaces here and is turned into a halt plus IOException.
                abort(NdmpCons.NDMP_MOVER_HALT_INTERNAL_ERROR, "MoveletInput: backup device not opened and/or record size not set.  Maybe use 63KB?");
                throw new IOException(abortString);
            }
        } //while
        // An abort from another thread during the read still fails the call, even after a byte was
        // read.
        if (true == aborted()) {
            throw new IOException(abortString);
        }
        return c;
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * Unlike read(), underflow is checked before overflow, and an overflowing request reads only
     * up to the window end.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        int bytesRead = 0;

        while (true) {
            if (true == aborted()) {
                throw new IOException(abortString);
            }
            try {
                len = checkReadLen(len);

                if (windowUnderflow()) {
                    // wait for more data window (seek)
                    streamPaused(NdmpCons.NDMP_MOVER_PAUSE_SEEK, position);
                    continue;
                }
                if (windowOverflow(len)) {
                    // read into window, pause for more window
                    long templen = windowOffset + windowLen - position;
                    Integer len_int = new Integer(new Long(templen).intValue());
                    bytesRead = input.read(b, off, len_int.intValue());
                    if (bytesRead < 0) {
                        throw new EOFException();
                    }
                    position += bytesRead;
                    bytesLeftToRead -= bytesRead;
                    // Pauses for the next window right after a partial read, then returns the
                    // short count without retrying.
                    streamPaused(NdmpCons.NDMP_MOVER_PAUSE_SEEK, position);
                    return bytesRead;
                }
                bytesRead = input.read(b, off, len);
                if (bytesRead < 0) {
                    throw new EOFException();
                }
                position += bytesRead;
                bytesLeftToRead -= bytesRead;
                break;
            }
            catch (EOFException e) {
                streamPaused(NdmpCons.NDMP_MOVER_PAUSE_EOF);
            }
            catch (EOMException e) {
                streamPaused(NdmpCons.NDMP_MOVER_PAUSE_EOM);
            }
            catch (IOException e) {
                abort(NdmpCons.NDMP_MOVER_HALT_INTERNAL_ERROR, "MoveletInput: error reading from backup device");
                throw e;
            }
            catch (NullPointerException e) {
                abort(NdmpCons.NDMP_MOVER_HALT_INTERNAL_ERROR, "MoveletInput: backup device not opened and/or record size not set.  Maybe use 63KB?");
                throw new IOException(abortString);
            }
        } //while
        if (true == aborted()) {
            throw new IOException(abortString);
        }
        return bytesRead;
    }

    /**
     * Passes the device estimate through; a null stream halts the mover.
     */
    public int available() throws IOException {
        int estimatedBytesAvailable=0;
        if (true == aborted()) {
            throw new IOException(abortString);
        }
        try {
            estimatedBytesAvailable = input.available();
        }
        catch (NullPointerException e) {
            abort(NdmpCons.NDMP_MOVER_HALT_INTERNAL_ERROR, "MoveletInput: backup device not opened and/or record size not set.  Maybe use 63KB?");
            throw new IOException(abortString);
        }

        if (true == aborted()) {
            throw new IOException(abortString);
        }
        return estimatedBytesAvailable;
    }

    /**
     * Halts the mover with a connection-closed reason and does not close the underlying stream; a
     * second call throws because the stream is then aborted.
     */
    public void close() throws IOException {
        if (true == aborted()) {
            throw new IOException(abortString);
        }
        try {
            if (input == null) {
                throw new NullPointerException();
            }
            abort(NdmpCons.NDMP_MOVER_HALT_CONNECTION_CLOSED, "MoveletInput: connection closed");
        }
        catch (NullPointerException e) {
            abort(NdmpCons.NDMP_MOVER_HALT_INTERNAL_ERROR, "MoveletInput: backup device not opened and/or record size not set.  Maybe use 63KB?");
            throw new IOException(abortString);
        }
        return;
    }

    /**
     * Only position advances by the skipped count; bytesLeftToRead and the window are left as they
     * are.
     */
    public long skip(long n) throws IOException {
        long bytesSkipped = 0;
        if (true == aborted()) {
            throw new IOException(abortString);
        }
        try {
            bytesSkipped = input.skip(n);
            position += bytesSkipped;
        }
        catch (NullPointerException e) {
            abort(NdmpCons.NDMP_MOVER_HALT_INTERNAL_ERROR, "MoveletInput: backup device not opened and/or record size not set.  Maybe use 63KB?");
            throw new IOException(abortString);
        }
        if (true == aborted()) {
            throw new IOException(abortString);
        }
        return bytesSkipped;
    }

    /**
     * Does nothing when aborted; a null stream halts the mover but throws nothing, since mark
     * cannot throw IOException.
     */
    public synchronized void mark(int readLimit) {
        if (true == aborted()) {
            return;
        }
        try {
            input.mark(readLimit);
        }
        catch (NullPointerException e) {
            abort(NdmpCons.NDMP_MOVER_HALT_INTERNAL_ERROR, "MoveletInput: backup device not opened and/or record size not set.  Maybe use 63KB?");
        }
        return;
    }

    public synchronized void reset() throws IOException {
        if (true == aborted()) {
            throw new IOException(abortString);
        }
        try {
            input.reset();
        }
        catch (NullPointerException e) {
            abort(NdmpCons.NDMP_MOVER_HALT_INTERNAL_ERROR, "MoveletInput: backup device not opened and/or record size not set.  Maybe use 63KB?");
            throw new IOException(abortString);
        }
        if (true == aborted()) {
            throw new IOException(abortString);
        }
        return;
    }

    /**
     * Reports false once aborted or when no stream is attached.
     */
    public boolean markSupported() {
        if (true == aborted()) {
            return false;
        }
        try {
            return input.markSupported();
        }
        catch (NullPointerException e) {
            abort(NdmpCons.NDMP_MOVER_HALT_INTERNAL_ERROR, "MoveletInput: backup device not opened and/or record size not set.  Maybe use 63KB?");
            return false;
        }
    }
}
