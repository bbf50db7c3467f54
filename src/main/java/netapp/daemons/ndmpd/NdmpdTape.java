/*
 * Wraps a tape device for the mover. open obtains the raw streams, and setMoveletStreams wraps
 * them in buffers of one record size and registers them with the mover, or registers nulls when
 * there is nothing to wrap. Position queries read device attributes and fall back to 0 or false on
 * I/O errors. seek moves between byte offsets by spacing whole records and then skipping within
 * the buffer, and cleanup closes the streams and deregisters them. A record size above 0 must be
 * set before any stream reaches the mover.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import netapp.device.BufferedTapeInputStream;
import netapp.device.BufferedTapeOutputStream;
import netapp.device.Tape;
import netapp.device.TapeInputStream;
import netapp.device.TapeOutputStream;

class NdmpdTape
{
  protected NdmpdTape(final NdmpdMover mover)
  {
    ndmpdMover = mover;
    // No device is open yet, so this registers null streams with the mover.
    setMoveletStreams();
    cleaned = false;
  }

  private Tape device = null;
  private InputStream tapeinput = null;
  private OutputStream tapeoutput = null;
  /**
   * The buffered wrappers are kept so their contents can carry over when the record size is set
   * again.
   */
  private InputStream buftapeinput = null;
  private OutputStream buftapeoutput = null;
  private String devicename = "";
  private int recordSize = 0;
  private int tapeMode;
  private NdmpdMover ndmpdMover;
  /**
   * Set by cleanup so that a later finalize does not repeat it; open clears it.
   */
  private boolean cleaned;

  protected void finalize() { cleanup(true); }

  protected boolean opened()
  {
    if (device == null)
      return false;
    return true;
  }

  protected void open(final String devicename, final int tapeMode) throws IOException
  {
    // A second open while a device is open is ignored; cleanup must run first.
    if (device != null)
      return;
    boolean readOnly;
    if (tapeMode == NdmpCons.NDMP_TAPE_READ_MODE)
      readOnly = true;
    else
      readOnly = false;
    // The name "null" opens no device: writes go to a discard stream, there is no input, and
    // opened still returns false.
    if (devicename.equals("null")){
      this.devicename = devicename;
      tapeoutput = new NdmpdNullOutputStream();
      setMoveletStreams();
      this.tapeMode = tapeMode;
      cleaned = false;
      return;
    }
    device = new Tape(devicename,
                     readOnly);
    this.devicename = devicename;
    tapeinput = device.getInputStream();
    // Read mode gets no output stream, so no output is registered with the mover.
    if (!readOnly)
      tapeoutput = device.getOutputStream();
    else
      tapeoutput = null;
    setMoveletStreams();
    this.tapeMode = tapeMode;
    cleaned = false;
  }

  protected InputStream getInputStream() { return tapeinput; }

  protected OutputStream getOutputStream() { return tapeoutput; }

  protected int getRecordSize() { return recordSize; }

  protected void setRecordSize(final int n)
  {
    recordSize = n;
    // Rewraps the open streams at the new size; before open, nothing is registered.
    if (device != null || tapeoutput != null)
      setMoveletStreams();
  }

  protected int getRecordNum()
  {
    // Counts records from the mover's stream position and rounds a partial record up, except at
    // block 0 with no whole record done. With size 10240 and position 25000, the count is 2 with
    // remainder 4760, so 3 is returned. Position 5000 at block 0 gives 0.
    if (recordSize > 0){
      int recordNum;
      int remainder;
      // In write mode the position comes from the mover's input stream; otherwise it comes from
      // the output stream.
      if (ndmpdMover.getMode() == NdmpCons.NDMP_MOVER_MODE_WRITE){
        recordNum = new Long(((MoveletInputStream) ndmpdMover.getMoveletInputStream()).getPosition() / recordSize).intValue();
        remainder = new Long(((MoveletInputStream) ndmpdMover.getMoveletInputStream()).getPosition() % recordSize).intValue();
      }
      else{
        recordNum = new Long(((MoveletOutputStream) ndmpdMover.getMoveletOutputStream()).getPosition() / recordSize).intValue();
        remainder = new Long(((MoveletOutputStream) ndmpdMover.getMoveletOutputStream()).getPosition() % recordSize).intValue();
      }
      if (remainder > 0){
        if (getBlockno() > 0 || recordNum > 0)
          ++recordNum;
      }
      return recordNum;
    }
    return 0;
  }

  protected int getFlags()
  {
    int flags = 0;
    if (device == null)
      return 0;
    try{
      // Each attribute that is set adds one state bit. Any IOException discards every bit and
      // returns 0.
      if (!
         ((Boolean) device.getAttribute("rewind")).booleanValue())
        flags |= NdmpCons.NDMP_TAPE_STATE_NOREWIND;
      if (((Boolean)device.getAttribute("write_protected")).booleanValue())
        flags |= NdmpCons.NDMP_TAPE_STATE_WR_PROT;
      if (((Boolean)device.getAttribute("unload")).booleanValue())
        flags |= NdmpCons.NDMP_TAPE_STATE_UNLOAD;
      if (((Integer)device.getAttribute("media_error")).intValue() > 0)
        flags |= NdmpCons.NDMP_TAPE_STATE_ERROR;
    }
    catch (IOException ex){
      flags = 0;
    }
    return flags;
  }

  protected int getFileno()
  {
    if (device == null)
      return 0;
    try{
      return ((Integer)device.getAttribute("file_no")).intValue();
    }
    catch (IOException ex){
      return 0;
    }
  }

  protected int getBlockno()
  {
    if (device == null)
      return 0;
    try{
      return ((Integer)device.getAttribute("block_no")).intValue();
    }
    catch (IOException ex){
      return 0;
    }
  }

  protected int getResidual()
  {
    if (device == null)
      return 0;
    try{
      return ((Integer)device.getAttribute("residual")).intValue();
    }
    catch (IOException ex){
      return 0;
    }
  }

  protected boolean getEomStatus()
  {
    if (device == null)
      return false;
    try{
      return ((Boolean)device.getAttribute("eom")).booleanValue();
    }
    catch (IOException ex){
      return false;
    }
  }

  protected void setMoveletStreams()
  {
    if (tapeinput != null && recordSize > 0){
      // The new wrapper inherits the old buffer, position and count when the buffer length
      // matches, so data already read ahead is kept. A new size starts with an empty buffer.
      final BufferedTapeInputStream objsrc = (BufferedTapeInputStream) buftapeinput;
      buftapeinput = new BufferedTapeInputStream((TapeInputStream) tapeinput,
                                                                     recordSize);
      if (objsrc != null && objsrc.getBuffer().length == recordSize){
        ((BufferedTapeInputStream)buftapeinput).setBuffer(objsrc.getBuffer());
        ((BufferedTapeInputStream)buftapeinput).setPosition(objsrc.getPosition());
        ((BufferedTapeInputStream)buftapeinput).setCount(objsrc.getCount());
      }
      ndmpdMover.setMoveletInputStream(buftapeinput,
                                                              this);
    }
    else{
      ndmpdMover.setMoveletInputStream(null,
                                                          null);
    }
    if (tapeoutput != null && recordSize > 0){
      // The discard stream is registered without buffering and the method returns at once.
      if (tapeoutput instanceof NdmpdNullOutputStream){
        ndmpdMover.setMoveletOutputStream(tapeoutput, this);
        return;
      }
      final BufferedTapeOutputStream objdest = (BufferedTapeOutputStream)
                                            buftapeoutput;
      buftapeoutput = new BufferedTapeOutputStream((TapeOutputStream) tapeoutput,
                                                                       recordSize);
      // For output, only the buffer and its pending count carry over.
      if (objdest != null && objdest.getBuffer().length == recordSize){
        ((BufferedTapeOutputStream)buftapeoutput).setBuffer(objdest.getBuffer());
        ((BufferedTapeOutputStream)buftapeoutput).setCount(objdest.getCount());
      }
      ndmpdMover.setMoveletOutputStream(buftapeoutput, this);
    }
    else{
      ndmpdMover.setMoveletOutputStream(null, null);
    }
  }

  protected void setMover(final NdmpdMover mover)
  {
    ndmpdMover = mover;
  }

  /**
   * Spaces the tape from read_offset toward write_offset and returns the byte offset actually
   * reached.
   */
  protected long seek(long read_offset, long write_offset)
  {
    final long src_offset = read_offset;
    final long dest_offset = write_offset;
    if (device == null)
      return read_offset;
    if (read_offset == write_offset)
      return read_offset;
    // The read offset is rounded up and the write offset down to record boundaries, so spacing
    // covers only whole records. For example, size 1000 with read 2500 and write 7300 gives 3000
    // and 7000, which is four records forward.
    if (src_offset % recordSize != 0L)
      read_offset = (read_offset / recordSize + 1L)
                        * recordSize;
    if (dest_offset % recordSize != 0L)
      write_offset = write_offset / recordSize *
                         recordSize;
    String spacedir;
    if (read_offset > write_offset)
      spacedir = "bsr";
    else
      spacedir = "fsr";
    // The number of records to space, taken from the rounded byte distance.
    int space_req = new Long(write_offset).intValue() - new Long(read_offset).intValue();
    if (space_req < 0)
      space_req *= -1;
    int records_left = space_req / recordSize;
    int bnum;
    int fnum;
    int last_bnum;
    int last_fnum;
    try{
      bnum = ((Integer)device.getAttribute("block_no")).intValue();
      fnum = ((Integer)device.getAttribute("file_no")).intValue();
      // Seeded one past the current position so that the first pass is not taken as a stall.
      last_bnum = bnum + 1;
      last_fnum = fnum + 1;
    }
    catch (IOException ex){
      return read_offset;
    }
    // space the tape until no records are left or the position stops changing
    while (records_left != 0){
      // Stops if the last spacing left both the block and file numbers unchanged.
      if (last_bnum == bnum && last_fnum == fnum)
        return read_offset;
      try{
        last_bnum = bnum;
        last_fnum = fnum;
        // A failed spacing request is ignored; the position read back below decides what happened.
        device.setAttribute(spacedir, new Integer(records_left));
      }
      catch (IOException ex2){
      }
      try{
        bnum = ((Integer)device.getAttribute("block_no")).intValue();
        fnum = ((Integer)device.getAttribute("file_no")).intValue();
        // The residual is the number of records not spaced, and the offset moves by the rest. For
        // example, 4 requested with residual 1 advances 3000 bytes.
        final int rc = ((Integer)device.getAttribute("residual")).intValue();
        if (spacedir.equals("fsr"))
          read_offset = read_offset + (records_left - rc) * recordSize;
        else
          read_offset = read_offset - (records_left - rc) * recordSize;
        records_left = rc;
      }
      catch (IOException ex3){
        return read_offset;
      }
    }
    // The buffer is emptied after spacing, then the leftover inside the record is skipped to land
    // on the exact target, for example 7300 - 7000 = 300 bytes.
    if (buftapeinput != null){
      ((BufferedTapeInputStream)buftapeinput).resetStream();
      if (read_offset != dest_offset){
        try{
          buftapeinput.skip(new Long(dest_offset -
                                       read_offset).intValue());
          read_offset = dest_offset;
        }
        catch (IOException ex4){
          ex4.printStackTrace(System.out);
          return read_offset;
        }
      }
    }
    return read_offset;
  }

  /**
   * Sends an instruction and its argument as a device attribute, then returns the residual
   * attribute. Needs an open device.
   */
  protected Object mtio(final String instr, Object outobj) throws IOException
  {
    device.setAttribute(instr, outobj);
    outobj = device.getAttribute("residual");
    return outobj;
  }

  protected void cleanup(final boolean forced)
  {
    // Only a forced call does anything, at most once per open, and only while a device is open.
    if (!forced)
      return;
    if (cleaned)
      return;
    if (device == null)
      return;
    try{
      if (tapeinput != null)
        tapeinput.close();
    }
    catch (Exception ex){
    }
    finally{
      tapeinput = null;
    }
    try{
      if (tapeoutput != null)
        tapeoutput.close();
    }
    catch (Exception ex2){
    }
    finally{
      tapeoutput = null;
    }
    device = null;
    devicename = "";
    buftapeinput = null;
    buftapeoutput = null;
    // Both streams are now null, so this deregisters them from the mover.
    setMoveletStreams();
    cleaned = true;
  }

  protected void probe(final boolean full)
  {
    if (!full){
      System.out.println("  tape device:    "
                         +
                         ((device == null)
                             ? "not open" : devicename));
      return;
    }
    System.out.println("  tape.device:            "
                       +
                       ((device == null)
                           ? "not open" : devicename));
    // With no device, the mode reads "Read only"; a mode other than read or read/write prints as
    // empty.
    System.out.println("  tape.mode:              "
                       +
                       ((device == null)
                           ? "Read only" : ((tapeMode == NdmpCons.NDMP_TAPE_READ_MODE)
                                                ? "Read only" : ((tapeMode == NdmpCons.NDMP_TAPE_RDWR_MODE)
                                                                     ? "Read/Write" : ""))));
    System.out.println("  mover.recordSize:       "
                       + getRecordSize());
    System.out.println("  mover.recordNum:        "
                       + getRecordNum());
  }
}
