/*
 * Runs one client-supplied SCSI command block on the opened SCSI device and replies with the
 * outcome. readBody reads flags, timeout, wanted input length, the command block and outgoing
 * data. execute checks these against the open state and transfer direction, fills a ScsiCcb, runs
 * it through ndmpdScsi.execute and writes the reply under the output lock.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

import netapp.device.ScsiCcb;

/* Class: NdmpdMessageScsiExecuteCdbReply
 * Description: NDMP_SCSI_EXECUTE_CDB message class
 */
class NdmpdMessageScsiExecuteCdbReply extends NdmpdMessage
{
    private NdmpdScsi ndmpdScsi;

    private int flags;
    private int timeout;
    private int datainlen;
    private byte[] cdb;
    private byte[] dataout;

    private int errcode;
    private byte status;
    private int dataoutlen;
    private byte[] datain;
    private byte[] extsense;
    private int extsenselen;

    private Exception exception;

    /* Constructor
     * @param sequence sequence number
     * @param ndmpdScsi ndmpd scsi object
     * @param input input stream
     * @param output output stream
     */
    protected NdmpdMessageScsiExecuteCdbReply(int sequence, NdmpdScsi ndmpdScsi, NdmpdInput input, NdmpdOutput output)
    {
        super(sequence);
        method = NdmpCons.NDMP_SCSI_EXECUTE_CDB;
        name = "NDMP_SCSI_EXECUTE_CDB";
        this.ndmpdScsi = ndmpdScsi;
        this.input = input;
        this.output = output;
    }


    /* readBody
     * Read the message body from input stream
     */
    protected void readBody() throws IOException
    {
        flags = input.getLong();
        timeout = input.getLong();

        // A zero timeout is replaced by 900 before it reaches the ccb. Any other value, negative
        // included, passes through unchanged.
        if(timeout==0)
            timeout = 900;          // Default timeout if none is given

        datainlen = input.getLong();
        cdb = input.getBytes();
        dataout = input.getBytes();
    }

    /* execute
     * Execute the message
     */
    protected void execute() throws IOException
    {
        ScsiCcb ccb = new ScsiCcb();

        extsenselen = 256;      // sense buffer size
        extsense = new byte[extsenselen];
        datain = new byte[0];
        errcode = NdmpCons.NDMP_NO_ERR;

        if (!(ndmpdScsi.opened())) {
            ccb.sense_len = 0;
            datainlen = 0;
            dataoutlen = 0;
            errcode = NdmpCons.NDMP_DEV_NOT_OPEN_ERR;
        } else {
            ccb.flags = flags;
            ccb.timeout = timeout;
            ccb.cdb = cdb;
            ccb.cdb_len = cdb.length;
            ccb.sense = extsense;
            ccb.sense_len = extsenselen;

            // flags: 1 = data in, 2 = data out, 0 = no data
            if (flags == NdmpCons.NDMP_SCSI_DATA_IN && datainlen < 0) {
                // A negative requested length is refused here, because sizing the array with it
                // would throw.
                datainlen = 0;
                errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
            } else if (flags == NdmpCons.NDMP_SCSI_DATA_IN) {
                // The input buffer is capped at 1048576 bytes. For example, a request for 2000000
                // bytes gets a 1048576-byte array and a ccb.data_len of 1048576.
                datainlen = Math.min(datainlen, 1048576);
                datain = new byte[datainlen];
                dataoutlen = 0;
                ccb.data = datain;
                ccb.data_len = datain.length;
            } else if (flags == NdmpCons.NDMP_SCSI_DATA_OUT) {
                datainlen = 0;
                ccb.data = dataout;
                ccb.data_len = dataout.length;
            } else {
                // Any other flags value moves no data. Flags 0 still runs the command, while an
                // unknown value such as 3 is refused with NDMP_ILLEGAL_ARGS_ERR.
                dataout = null;
                dataoutlen = 0;
                datain = null;
                datainlen = 0;
                ccb.data = null;
                ccb.data_len = 0;

                if (flags != 0) {
                    errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
                }
            }
        }

        // Execute the command if no error occurred so far
        if (errcode == NdmpCons.NDMP_NO_ERR) {
            try {
                ndmpdScsi.execute(ccb);

                // Results are read back from the ccb after the call, so the reply reports whatever
                // buffer and length ndmpdScsi.execute left there. For data out, the count it
                // reports becomes dataoutlen.
                if (flags == NdmpCons.NDMP_SCSI_DATA_IN) {
                    datain = ccb.data;
                    datainlen = ccb.data_len;
                    dataoutlen = 0;
                } else if (flags == NdmpCons.NDMP_SCSI_DATA_OUT) {
                    dataoutlen = ccb.data_len;
                    datain = null;
                    datainlen = 0;
                }
            } catch (IOException e) {
                // The IOException is kept for writeLog and turned into NDMP_IO_ERR. The reply is
                // still sent with the status and sense the ccb holds.
                exception = e;
                errcode = NdmpCons.NDMP_IO_ERR;
            }
        } else {
            // Rejected requests report a zero status and no sense or data, so only the error code
            // carries meaning.
            ccb.sense_len = 0;
            ccb.data_len = 0;
            ccb.status = 0;
        }

        status = ccb.status;
        synchronized(output) {
            output.markStartRec();
            writeHeader();
            // The wire order is error code, status byte, data-out count, data-in bytes, then sense
            // bytes. On the paths with no data in, datain is null or empty and datainlen is 0.
            output.putLong(errcode);                // error_code
            output.putByte(ccb.status);             // status
            output.putLong(dataoutlen);             // dataoutlen
            output.putBytes(datain, datainlen);     // datain
            output.putBytes(ccb.sense, ccb.sense_len);// sense data
            output.markEndRec();
        }
    }


    /* writeLog
     * Write the message to debug log
     */
    protected void writeLog(NdmpDebug debug)
    {
        debug.println(30, "Error code: "+NdmpCons.ErrStrings[errcode]);
        debug.println(30, "Flags: "+flags);
        debug.println(30, "Timeout: "+timeout);
        debug.println(30, "Status: "+status);
        debug.println(30, "Datainlen: "+datainlen);
        debug.println(30, "Dataoutlen: "+dataoutlen);
        debug.println(30, "Senselen: "+extsenselen);
        // The exception is set only when the SCSI call throws, so it is logged only for
        // NDMP_IO_ERR replies.
        if (exception != null)
            debug.println(50, exception, "Exception: ");
    }
}
