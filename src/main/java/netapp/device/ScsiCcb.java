/*
 * Mutable holder of command, data and sense buffers with lengths, passed to Scsi execute.
 */
package netapp.device;

public class ScsiCcb {
    public int flags = 0;
    public int timeout = 0;
    public byte[] cdb = null;
    public int cdb_len = 0;
    public byte[] data = null;
    public int data_len = 0;
    public byte status = 0;
    public byte[] sense = null;
    public int sense_len = 0;
}
