/*
 * Abstract device with close, input and output streams, and named attributes, listed by
 * setAttributeNames and getAttributeNames and read or written as Objects.
 */
package netapp.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class Device {

    public abstract void close() throws IOException;

    public abstract String[] setAttributeNames();
    public abstract String[] getAttributeNames();

    public abstract InputStream getInputStream() throws IOException;
    public abstract OutputStream getOutputStream() throws IOException;

    public abstract void setAttribute(String attribute, Object value)
	throws IOException;
    public abstract Object getAttribute(String attribute)
	throws IOException;
}
