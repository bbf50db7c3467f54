/*
 * Turns callbacks from a backup or recovery engine into NDMP notification and log requests written
 * to the shared output, and logs each request after it is executed. File history and log calls
 * each build one request. Under version 1, some mover notices are skipped or replaced by an older
 * form. The data-service calls also update the data and mover objects, so setNdmpdData and
 * setNdmpdMover must be called before seek, aborted or finished, and setVersion before any
 * version-dependent call.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

public class NdmpdServerIf 
{
    private NdmpdData			ndmpdData;
    private NdmpdMover			ndmpdMover;
    private NdmpDebug			debugLog;
    /**
     * Protocol version; only the value 1 changes behaviour below.
     */
    private short			version;
    private NdmpdOutput			output;

    protected  NdmpdServerIf (
	NdmpDebug			debugLog,
	NdmpdOutput			output
	)
    {
	this.debugLog = debugLog;
	this.output = output;
    }

    protected void setNdmpdData (NdmpdData data)
    {
	this.ndmpdData = data;
    }

    protected void setNdmpdMover (NdmpdMover mover)
    {
	this.ndmpdMover = mover;
    }

    protected void setVersion (short version)
    {
	this.version = version;
    }

    /**
     * The throwable is passed ahead of the pattern, in the order NdmpDebug.println takes them.
     */
    void debugLog (int level, String pattern, Throwable t)
    {
	debugLog.println (level, t, pattern);
    }

    //===== File History Interface ======

    public void fhAddPath (NdmpFhUnixPath[] info)
	throws IOException
    {
	// Each overload picks the request class that matches its record type, so Unix and generic file
	// history go out as different messages.
	NdmpdMessage message = new NdmpdMessageFhAddUnixPathRequest (output, info);
	message.execute ();
	message.writeLog (debugLog);
    }

    public void fhAddPath (NdmpFhFile[] info)
	throws IOException
    {
	NdmpdMessage message = new NdmpdMessageFhAddFileRequest (output, info);
	message.execute ();
	message.writeLog (debugLog);
    }

    public void fhAddDir (NdmpFhUnixDir[] info)
	throws IOException
    {
	NdmpdMessage message = new NdmpdMessageFhAddUnixDirRequest (output, info);
	message.execute ();
	message.writeLog (debugLog);
    }

    public void fhAddDir (NdmpFhDir[] info)
	throws IOException
    {
	NdmpdMessage message = new NdmpdMessageFhAddDirRequest (output, info);
	message.execute ();
	message.writeLog (debugLog);
    }

    public void fhAddNode (NdmpFhUnixNode[] info)
	throws IOException
    {
	NdmpdMessage message = new NdmpdMessageFhAddUnixNodeRequest (output, info);
	message.execute ();
	message.writeLog (debugLog);
    }

    public void fhAddNode (NdmpFhNode[] info)
	throws IOException
    {
	NdmpdMessage message = new NdmpdMessageFhAddNodeRequest (output, info);
	message.execute ();
	message.writeLog (debugLog);
    }
    
    //==== Log Service Interface ====

    public void logLog (String pattern)
	throws IOException
    {
	NdmpdMessage message = new NdmpdMessageLogLogRequest (output, pattern);
	message.execute ();
	message.writeLog (debugLog);
    }

    public void logDebug (int level, String pattern)
	throws IOException
    {
	NdmpdMessage message = new NdmpdMessageLogDebugRequest (output, level, pattern);
	message.execute ();
	message.writeLog (debugLog);
    }

    public void logMessage (int id, int type, String pattern)
	throws IOException
    {
	NdmpdMessage message = new NdmpdMessageLogMessageRequest(output, id, type, pattern);
	message.execute ();
	message.writeLog (debugLog);
    }

    public void fileRecovered (String path, int status)
	throws IOException
    {
	NdmpdMessage message = new NdmpdMessageLogFileRequest (output, path, status);
	message.execute ();
	message.writeLog (debugLog);
    }

    //==== Mover Service ====

    public void moverHalted (int reason, String pattern)
	throws IOException
    {
	// Under version 1, no halted notice is sent at all.
	if (version == 1)
	    return;

	NdmpdMessage message = new NdmpdMessageNotifyMoverHaltedRequest (output, reason, pattern);
	message.execute ();
	message.writeLog (debugLog);
    }

    public void moverPaused (int reason)
	throws IOException
    {
	NdmpdMessage message;
	
	// Version 1 uses the older paused request, which has no address. Later versions send 0 as the
	// seek address.
	if (version == 1) {
	    message = new NdmpdMessageNotifyPausedRequest (output, reason);
	}
	else {
	    message = new NdmpdMessageNotifyMoverPausedRequest (
		output, reason, 0L);
	}
	
	message.execute ();
	message.writeLog (debugLog);
    }

    public void moverPausedSeek (long addr)
	throws IOException
    {
	// Seek pauses are reported only for versions other than 1.
	if (version == 1)
	    return;

	NdmpdMessage message = new NdmpdMessageNotifyMoverPausedRequest (output, NdmpCons.NDMP_MOVER_PAUSE_SEEK, addr);
	message.execute ();
	message.writeLog (debugLog);
    }

    //==== Data Service Interface ====

    public void seek (long offset, long length)
	throws IOException
    {
	NdmpdMessage message;

	// With a local data connection, the read window is set on the mover directly and no request is
	// sent. Otherwise a data-read request carries the offset and length.
	if (ndmpdData.getDataConnectionType() == NdmpCons.NDMP_ADDR_LOCAL) {
	    ndmpdMover.setReadOffset(offset);
	    ndmpdMover.setReadLen(length);
	}
	else {
	    message = new NdmpdMessageNotifyDataReadRequest (output, offset, length);
	    
	    message.execute ();
	    message.writeLog (debugLog);
	}
    }

    public void aborted (int reason, String pattern)
	throws IOException
    {
	NdmpdMessage message;
	int state;

	// The halted request is built before the state change but sent only after it.
	message = new NdmpdMessageNotifyDataHaltedRequest (output, reason, pattern);

	if (version == 1) {
	    state = NdmpCons.NDMP_DATA_STATE_HALTED_v1;
	    // Version 1 also forces the mover back to idle.
	    ndmpdMover.setState (NdmpCons.NDMP_MOVER_STATE_IDLE);
	}
	else {
	    state = NdmpCons.NDMP_DATA_STATE_HALTED;
	}

	// The data socket is dropped only when setState returns true.
	if (ndmpdData.setState (state))
	    ndmpdData.setSocket (null);

	message.execute ();
	message.writeLog (debugLog);

	// The halt reason is recorded after the notice is sent, so if the send throws, the reason is
	// never set.
	ndmpdData.setHaltReason (reason);
    }

    public void finished (String pattern)
	throws IOException
    {
	NdmpdMessage message;
	int state;

	// Follows the same sequence as aborted, with the reason fixed to successful.
	message = new NdmpdMessageNotifyDataHaltedRequest (output, NdmpCons.NDMP_DATA_HALT_SUCCESSFUL, pattern);

	if (version == 1) {
	    state = NdmpCons.NDMP_DATA_STATE_HALTED_v1;
	    ndmpdMover.setState (NdmpCons.NDMP_MOVER_STATE_IDLE);
	}
	else {
	    state = NdmpCons.NDMP_DATA_STATE_HALTED;
	}

	if (ndmpdData.setState (state))
	    ndmpdData.setSocket (null);

	message.execute ();
	message.writeLog (debugLog);

	ndmpdData.setHaltReason (NdmpCons.NDMP_DATA_HALT_SUCCESSFUL);
    }

}
