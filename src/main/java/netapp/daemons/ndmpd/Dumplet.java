package netapp.daemons.ndmpd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Default Dumplet. backup writes a fixed 262144-byte test pattern and recover reads exactly that
 * much back and checks it.
 */
public class Dumplet {
    protected NdmpdServerIf  ndmpIf;
    protected Properties     env;

    // The default environment returned by getBackupAttrs
    protected Properties     default_env = null;

    public static final int HALT_ABORTED = 2;
    public static final int HALT_INTERNAL_ERROR = 3;
    public static final int HALT_CONNECT_ERROR = 4;

    long  processed_bytes;

    /**
     *  init is called by the NDMP Data Server right after construction.  The
     *  default implementation stores the NdmpdServerIf reference.
     **/
    public void init(NdmpdServerIf ndmpIf)
    {
        this.ndmpIf = ndmpIf;
    }


    /**
     *  Stop any running threads, close any files, and make sure this Dumplet
     *  will no longer access any new data.
     **/
    public void destroy()
    {
    }


    /**
     * Only "attribute" and "environment" are recognized, and any other name gives null. A null
     * attrName throws.
     */
    public Object getBackupAttrs(String attrName)
    {
        if( attrName.equals("attribute") )
	{
		return new Integer(63);
	}
        else if( attrName.equals("environment") )
	{
		return default_env;
	}
        else
	{
		return null;
	}
    }

    public long bytesProcessed()
    {
        return processed_bytes;
    }

    public long bytesRemain()
    {
        return 0;
    }


    public int timeRemain()
    {
        return 0;
    }

    public void backup( Properties ht, OutputStream out )
    {
        env = ht;

        try
        {
		byte[] buf = new byte[65536];
		for (int i = 0; i < 65536; i++)
			buf[i] = new Integer(i%255-128).byteValue();
		out.write(buf);
		out.write(buf);
		// Each pair of writes adds up to one full buffer (63000+2536, 64512+1024). That makes four
		// 65536-byte blocks, the 262144 bytes counted below.
		out.write(buf, 0, 63000);
		out.write(buf, 63000, 2536);
		out.write(buf, 0, 64512);
		out.write(buf, 64512, 1024);
		processed_bytes = 262144L;
	    out.close();
        }
	catch (Exception e)
        {
            iAborted(HALT_INTERNAL_ERROR, e.getMessage());
	    return;
        }
        iFinished("Success");
    }


    public void recover(Properties ht, InputStream in, NdmpdFileInfo[] info_list)
    {
	int amt = 65536;
	int num = amt * 4;
	int read = 0;
        byte[] buf = new byte[num];
        try
        {
            //Get all that data!
            processed_bytes = 0;
            // A read may return fewer bytes than asked for, so the loop repeats. Returning 0 or -1
            // before 262144 bytes counts as a failure.
            while (read < num) {
                amt = in.read(buf, read, num-read);
                System.out.println("Read "+amt+" bytes");
                if (amt <= 0) throw new IOException("EOF thrown");
                read += amt;
            }
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 65536; j++) {
                    if (j%1000==0) System.out.println("Comparing byte: " + (j + i*65536));
                    // Each 65536-byte block is compared against the pattern restarting at 0,
                    // matching the writer.
                    if (buf[j + i*65536] != new Integer(j%255-128).byteValue()) {
                        System.out.println("Restore: Bytes don't match");
                        in.close();
                        iAborted(HALT_INTERNAL_ERROR, "Bytes don't match");
                        return;
                    }
                }
            }
            in.close();
        }
        catch (Exception e)
        {
            try { in.close(); } catch (Exception ignored) { }
            iAborted(HALT_INTERNAL_ERROR, e.getMessage());
            return;
        }
        iFinished("Success");
    }

    public void abort()
    {
    }

    /**
     *  Passes the abort notice to the server, ignoring any failure to
     *  deliver it.
     *
     *  @param:  code abort status
     *  @param:  message Indication of the abortion
     **/
    public void iAborted(int code, String message)
    {
        try
        {
            // Only an IOException is swallowed. Any other exception from the server reaches the
            // caller.
            ndmpIf.aborted(code, message);
        }
        catch (IOException e)
        {
            // Ignore our inability to notify the ndmpServer of this
            // event.
        }
    }


    /**
     *  Passes the completion notice to the server, ignoring any failure to
     *  deliver it.
     *
     *  @param:  message Indication of the completion
     **/
    public void iFinished(String message)
    {
        try
        {
            ndmpIf.finished(message);
        }
        catch (IOException e)
        {
            // Ignore our inability to notify the ndmpServer of this
            // event.
        }
    }

}// end class
