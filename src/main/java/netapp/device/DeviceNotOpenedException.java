/*
 * IOException subtype for reporting a device not opened, carrying only a message.
 */
package netapp.device;

import java.io.IOException;

public class DeviceNotOpenedException extends IOException {
    public DeviceNotOpenedException(String s) {
	super(s);
    }
}
