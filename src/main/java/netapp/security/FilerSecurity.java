package netapp.security;

import java.security.Permission;

/**
 * The filer's security manager.  Everything that runs in the filer's
 * JVM is the filer's own code, so it may do whatever it does: exec
 * console commands, set the time, change the working directory and
 * the class path, open files and sockets.
 */
public class FilerSecurity extends SecurityManager {

    public void checkPermission(Permission perm) {
    }

    public void checkPermission(Permission perm, Object context) {
    }
}
