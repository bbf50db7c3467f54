/*
 * Listens on TCP port 21 in its own thread and starts an Ftpd handler for each accepted
 * connection, passing both shared loggers and a rising id.
 */
package netapp.daemons.ftpd;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import netapp.util.Pathnames;

class Server extends Thread {

    private static final int FTP = 21;
    /**
     * Static, so ids keep counting across every Server instance in the process.
     */
    private static int pid;

public volatile boolean enabled = true;

/**
 Starts a thread that listens on the FTP port and hands each
 accepted connection to a new Ftpd handler.
**/
Server()
    {
    start();
    }

public void run()
    {
    setName("FTP Server");
    ServerSocket sock = null;
    Socket conx = null;

    Logger command_log = new Logger(Pathnames.FTPCMDLOG);
    Logger xfer_log = new Logger(Pathnames.FTPXFERLOG);

    try
    {
        sock = new ServerSocket(FTP);
        while (enabled)
        {
            conx = sock.accept();
            // accept blocks, so a cleared enabled flag takes effect only when the next client
            // connects; that client is closed instead of served.
            if (!enabled)
            {
                conx.close();
                sock.close();
                return;
            }
            new Ftpd(command_log, xfer_log, pid++, conx);
        }
    }
    catch (IOException ie)
    {
        System.out.println("ftpd: " + ie.getMessage());
    } finally
    {
        if (sock != null)
        {
            try
            {
                sock.close();
            }
            catch (Exception e)
            {
            }
        }
    }
}
}
