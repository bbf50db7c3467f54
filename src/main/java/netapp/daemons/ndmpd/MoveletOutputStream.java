/*
 * Wraps the output of an NDMP mover as an OutputStream that writes only inside the current data
 * window. A write that would pass the window end writes what fits, and then streamPaused asks the
 * client, through NdmpdServerIf, for a seek to the next window and blocks until the mover leaves
 * the paused state. Position and dataWritten advance with every byte written. End of file and end
 * of media pause the mover; other errors or a missing stream go through abort, which halts the
 * mover once, and later calls then fail.
 */
package netapp.daemons.ndmpd;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

import netapp.device.EOMException;

class MoveletOutputStream extends OutputStream {
    private NdmpdMover ndmpdMover;
    private NdmpdTape ndmpdTape;
    private NdmpdServerIf ndmpdServerIf;
    private OutputStream output;
    private long position;
    private long windowOffset;
    /**
     * Starts at -1, which windowOverflow treats as no window, so writes are unlimited until a
     * window is set.
     */
    private long windowLen;
    /**
     * Running count of bytes written through this stream; callers can read or reset it.
     */
    private long dataWritten;
    private boolean abortflag;
    private String abortString;

    protected MoveletOutputStream(NdmpdMover ndmpdMover,
                                  NdmpdServerIf ndmpdServerIf,
                                  OutputStream output) {
        this.ndmpdMover = ndmpdMover;
        this.ndmpdTape = null;
        this.ndmpdServerIf = ndmpdServerIf;
        this.output = output;
        this.position = 0;
        this.windowOffset = 0;
        this.windowLen = -1;
        this.dataWritten = 0;
        this.abortflag = false;
    }

    protected OutputStream getOutputStream() {
        return output;
    }

    protected OutputStream getTapeOutputStream() {
        if (null == ndmpdTape) {
            return null;
        }
        else {
            return ndmpdTape.getOutputStream();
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

    protected void setOutputStream(OutputStream output, NdmpdTape ndmpdTape) {
        this.output = output;
        this.ndmpdTape = ndmpdTape;
    }

    /**
     * Halts the mover at most once and reports the halt, ignoring a failed notice; the flag is set
     * last.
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

    protected long getDataWritten() {
        return this.dataWritten;
    }

    protected void setDataWritten(long size) {
        this.dataWritten = size;
    }

    protected long getPosition() {
        return this.position;
    }

    protected void setPosition(long position) {
        this.position = position;
    }

    protected void setWindowOffset(long offset) {
        this.windowOffset = offset;
    }

    protected long getWindowOffset() {
        return this.windowOffset;
    }

    protected void setWindowLen(long length) {
        this.windowLen = length;
    }

    protected long getWindowLen() {
        return this.windowLen;
    }

    protected void streamPaused(int pauseReason) {
        streamPaused(pauseReason, 0);
    }

    /**
     * Reports the pause and sleeps in two-minute steps until the mover leaves PAUSED. The result
     * of setState is not checked here, so the notice and wait go ahead even if the state change is
     * refused.
     */
    protected void streamPaused(int pauseReason, long offset) {
        try {
            this.ndmpdMover.setStreamUser(Thread.currentThread());
            // paused
            this.ndmpdMover.setState(NdmpCons.NDMP_MOVER_STATE_PAUSED);
            // pause reason 3 is a seek request
            if (pauseReason != NdmpCons.NDMP_MOVER_PAUSE_SEEK) {
                this.ndmpdServerIf.moverPaused(pauseReason);
            }
            else {
                this.ndmpdServerIf.moverPausedSeek(offset);
            }
            this.ndmpdMover.setPauseReason(pauseReason);
            while (NdmpCons.NDMP_MOVER_STATE_PAUSED == this.ndmpdMover.getState()) {
                Thread.sleep(120000);
            }
        }
        catch (IOException ioe) {
            abort(7, "I/O error returned from NdmpdServerIf");
        }
        catch (Exception ignored) {
        }
        finally {
            // Resets the pause reason and clears any interrupt so the next sleep or write is not
            // cut short.
            this.ndmpdMover.setPauseReason(NdmpCons.NDMP_MOVER_PAUSE_NA);

            // Make sure the interrupted flag is cleared
            Thread.interrupted();
        }
    }

    /**
     * A write may end exactly at the window end. With offset 0 and length 1000, position 990 and
     * len 10 give 1000 <= 1000, so there is no overflow.
     */
    protected boolean windowOverflow(int len) {
        if (windowLen < 0) {
            return false; // no constraints on window
        }
        if ((len + position) <= (windowOffset + windowLen)) {
            return false;
        }
        return true;
    }

    public void write(int b) throws IOException {
        if (true == aborted()) {
            throw new IOException(abortString);
        }
        // The loop also ends if the mover is aborted during a pause; the check after it then
        // throws.
        while (false == aborted()) {
            try {
                if (windowOverflow(1)) {
                    streamPaused(NdmpCons.NDMP_MOVER_PAUSE_SEEK, position);
                    continue;
                }
                output.write(b);
                position += 1;
                dataWritten += 1;
                break;
            }
            catch (EOFException e) {
                streamPaused(NdmpCons.NDMP_MOVER_PAUSE_EOF);
            }
            catch (EOMException e) {
                streamPaused(NdmpCons.NDMP_MOVER_PAUSE_EOM);
            }
            catch (IOException e) {
                abort(NdmpCons.NDMP_MOVER_HALT_INTERNAL_ERROR, "MoveletOutput: error writing to backup device");
                throw e;
            }
            catch (NullPointerException e) {
                abort(NdmpCons.NDMP_MOVER_HALT_INTERNAL_ERROR, "MoveletOutput: backup device not opened and/or record size not set.  Maybe use 63KB?");
                throw new IOException(abortString);
            }
        }
        if (true == aborted()) {
            throw new IOException(abortString);
        }
        return;
    }
    
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    /**
     * Writes in pieces across windows until all len bytes are out or the mover aborts.
     */
    public void write(byte[] b, int off, int len) throws IOException {
        int templen = 0;
        if (true == aborted()) {
            throw new IOException(abortString);
        }
        while (false == aborted()) {
            try {
                //verify the window
                if (windowOverflow(len)) {
                    // Room left in the window. Example: window 0 to 1000, position 900, len 300
                    // writes 100, leaves len 200, pauses for a seek at 1000, then loops with the
                    // rest.
                    templen = new Long((windowOffset + windowLen - position)).intValue();
                    output.write(b, off, templen);
                    len -= templen;
                    off += templen;
                    position += templen;
                    dataWritten += templen;
                    streamPaused(NdmpCons.NDMP_MOVER_PAUSE_SEEK, position);
                    continue;
                }
                output.write(b, off, len);
                position += len;
                dataWritten += len;
                break;
            }
            catch (EOFException e) {
                // Caught before the general IOException handler, so end of file pauses the mover
                // and the write is retried.
                streamPaused(NdmpCons.NDMP_MOVER_PAUSE_EOF);
            }
            catch (EOMException e) {
                streamPaused(NdmpCons.NDMP_MOVER_PAUSE_EOM);
            }
            catch (IOException e) {
                abort(NdmpCons.NDMP_MOVER_HALT_INTERNAL_ERROR, "MoveletOutput: error writing to backup device");
                throw e;
            }
            catch (NullPointerException e) {
                abort(NdmpCons.NDMP_MOVER_HALT_INTERNAL_ERROR, "MoveletOutput: backup device not opened and/or record size not set.  Maybe use 63KB?");
                throw new IOException(abortString);
            }
        }
        if (true == aborted()) {
            throw new IOException(abortString);
        }
        return;
    }
    
    public void flush() throws IOException {
        if (true == aborted()) {
            throw new IOException(abortString);
        }
        try {
            output.flush();
        }
        catch (IOException e) {
            abort(NdmpCons.NDMP_MOVER_HALT_INTERNAL_ERROR, "MoveletOutput: error flushing to backup device");
            throw e;
        }
        catch (NullPointerException e) {
            abort(NdmpCons.NDMP_MOVER_HALT_INTERNAL_ERROR, "MoveletOutput: backup device not opened and/or record size not set.  Maybe use 63KB?");
            throw new IOException(abortString);
        }
        if (true == aborted()) {
            throw new IOException(abortString);
        }
        return;
    }

    /**
     * Flushes and then halts the mover with a connection-closed reason; the underlying stream is
     * not closed.
     */
    public void close() throws IOException {
        if (true == aborted()) {
            throw new IOException(abortString);
        }
        try {
            output.flush();
            abort(NdmpCons.NDMP_MOVER_HALT_CONNECTION_CLOSED, "MoveletOutput: connection closed");
        }
        catch (IOException e) {
            abort(NdmpCons.NDMP_MOVER_HALT_INTERNAL_ERROR, "MoveletOutput: error closing stream to backup device");
            throw e;
        }
        catch (NullPointerException e) {
            abort(NdmpCons.NDMP_MOVER_HALT_INTERNAL_ERROR, "MoveletOutput: backup device not opened and/or record size not set.  Maybe use 63KB?");
            throw new IOException(abortString);
        }
        return;
    }

}
