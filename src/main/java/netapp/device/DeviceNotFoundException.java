/*
 * IOException subtype for reporting a device not found, carrying only a message.
 */
package netapp.device;

import java.io.IOException;

public class DeviceNotFoundException extends IOException {
    public DeviceNotFoundException(String s) {
	super(s);
    }
}
