/*
 * Wraps a native SCSI device: the constructor opens it by name and loads its physical information,
 * commands run by setting the execute attribute to a ScsiCcb, and the device offers no streams. A
 * null device_name marks the device as closed, so repeated close calls return at once.
 */
package netapp.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// SCSI device driven through native calls; commands are run by
// setting the "execute" attribute to a ScsiCcb.

public class Scsi extends Device {
    protected String device_name, alias_name = null;
    protected String vendor_name, product_name;
    private int handle;

    private int ha;
    private int id;
    private int lun;

    /**
     * The name must be set before the native open, and physical info is fetched only after a zero
     * status; any other status throws.
     */
    public Scsi (String name) throws IOException {
	device_name = name;

	if (device_name == null)
	    throw new IOException ("Scsi device requires a name");

	int status = scsiOpen0();
	if (status == 0)
	    scsiGetPhysInfo0();
	else
	    throw new IOException ("Scsi device unknown error");
    }

    /**
     * Closes on collection; any exception from close is dropped.
     */
    protected void finalize() {
	try {
	    close(); 
	} catch (Exception e) { return; }
    }

    public synchronized void close() throws IOException {
	if (device_name == null)	// already closed
		return;
        int status = scsiClose0();
        // On a non-zero status device_name stays set, so the device still counts as open and close
        // can be tried again.
        if (status == 0)
	    device_name = null;
	else
	    throw new IOException ("Scsi device unknown error");
    }

    static String[] setAttrNames = { "execute", "alias" };
    static String[] getAttrNames = {
	"alias", "devicename", "handle", "ha", "id", "lun",
	"vendorname","productname"
    };

    public String[] setAttributeNames() {
	return setAttrNames;
    }

    public String[] getAttributeNames() {
	return getAttrNames;
    }

    public InputStream getInputStream() throws IOException {
	throw new IOException("No input stream for the scsi device");
    }

    public OutputStream getOutputStream() throws IOException {
	throw new IOException("No output stream for the scsi device");
    }

    /**
     * A null attribute name throws NullPointerException. execute hands the ScsiCcb to
     * scsiExecute0, and any other value, null included, is rejected with IOException; alias is
     * cast to String, so a non-String value throws ClassCastException.
     */
    public void setAttribute(String attribute_name, Object value)
	throws IOException {

	if (attribute_name.equals("execute")) {
		if (value instanceof ScsiCcb)
			scsiExecute0((ScsiCcb) value);
		else
			throw new IOException("value not of type ScsiCcb");
	}

	else if (attribute_name.equals("alias"))
	    alias_name = (String) value;

	else
	    throw new IOException("Not implemented "+attribute_name);
    }

    /**
     * Numeric attributes come back boxed as Integer; alias is null until it is set.
     */
    public Object getAttribute(String attribute_name)
	throws IOException {

	if (attribute_name.equals("alias"))	return alias_name;
	if (attribute_name.equals("devicename"))	return device_name;
	if (attribute_name.equals("handle"))		return new Integer(handle);
	if (attribute_name.equals("ha"))		return new Integer(ha);
	if (attribute_name.equals("id"))		return new Integer(id);
	if (attribute_name.equals("lun"))		return new Integer(lun);
	if (attribute_name.equals("vendorname"))	return vendor_name;
	if (attribute_name.equals("productname"))	return product_name;

	throw new IOException("Not implemented "+attribute_name);
    }

    private native int scsiOpen0 ();
    private native int scsiClose0 ();
    private native int scsiExecute0 (ScsiCcb theccb);  
    private native void scsiGetPhysInfo0 ();    
}
