/*
 * Opens a SCSI device by name, reads its host adapter, target id and LUN from device attributes,
 * and passes command blocks to it. open must be called before execute. cleanup closes the device
 * and resets the cached address to -1.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

import netapp.device.Scsi;
import netapp.device.ScsiCcb;

class NdmpdScsi
{
    protected  NdmpdScsi ()
    {
    }

    private Scsi	device = null;

    /**
     * These address parts stay -1 until open reads them, and they return to -1 after cleanup.
     */
    private short	hostadapter = -1;
    private short	targetid = -1;
    private short	targetlun = -1;

    protected boolean opened ()
    {
	if (device == null)
	    return false;

	return true;
    }

    protected boolean open (String id)
	throws IOException
    {
	String pathname = null;

	// use the appropriate device by patching the name
	try {
	    pathname = id;

	    // An id with "spt" at characters 5 to 7 is rewritten to the "mc" form, so "/dev/spt0"
	    // becomes "/dev/mc0". An id shorter than 8 characters throws inside the try and is used
	    // unchanged.
	    if (id.substring (5,8).equals("spt"))
		pathname = new StringBuffer(String.valueOf(id.substring(0,5)))
		    .append("mc").append(id.substring(8)).toString();
	} catch (Exception e) {}
		

	device = new Scsi (pathname);
	// The caller's id, not the patched path, is kept as the alias that probe prints.
	device.setAttribute ("alias", id);

	hostadapter = ((Integer)device.getAttribute ("ha")).shortValue ();
	targetid = ((Integer)device.getAttribute ("id")).shortValue ();
	targetlun = ((Integer)device.getAttribute ("lun")).shortValue ();

	return true;
    }

    protected void setTarget (short hostadapter, short targetid, short targetlun)
    {
	if (device == null)
	    return;

    }

    protected void execute (ScsiCcb ccb)
	throws IOException
    {
	if (device == null)
	    throw new IOException ("Scsi device not opened");

	// The command block is handed over as the value of the "execute" attribute.
	device.setAttribute ("execute", ccb);
    }

    protected void cleanup (boolean skip)
    {
	short invalid = (new Integer (-1)).shortValue ();

	if (device == null)
	    return;

	try {
	    device.close ();
	} catch (Exception e) {}

	hostadapter = invalid;
	targetid = invalid;
	targetlun = invalid;

	device = null;
    }

    protected short getHostAdapter ()
    {
	return hostadapter;
    }

    protected short getTargetId ()
    {
	return targetid;
    }

    protected short getTargetLun ()
    {
	return targetlun;
    }

    protected void probe (boolean verbose)
    {
	if (!verbose) {
	    return;
	}
	
	// With no device open, this lookup throws and "none" is printed instead.
	try {
	    System.out.println("  spt.device_id:          "+
			       (String) device.getAttribute ("alias"));
	} catch (Exception e) {
	    System.out.println("  spt.device_id:          none");
	}

	System.out.println("  spt.ha:                 " + hostadapter);
	System.out.println("  spt.scsi_id:            " + targetid);
	System.out.println("  spt.scsi_lun:           " + targetlun);
    }

}
