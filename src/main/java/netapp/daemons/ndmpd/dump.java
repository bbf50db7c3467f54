/*
 * A dump-type Dumplet that fills the caller's environment with defaults and passes backup,
 * recovery, abort and progress queries to a DumpThread. init must be called first so the thread
 * receives the server interface.
 */
package netapp.daemons.ndmpd;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

public class dump extends Dumplet
{
  private DumpThread dumpThread;
  protected NdmpdServerIf ndmpIf;
  protected Properties env;
  protected Properties default_env;
  long processed_bytes;

  public dump()
  {
    this.dumpThread = new DumpThread();
    // Defaults for each environment key this module supplies; EXCLUDE defaults to empty.
    default_env = new Properties();
    default_env.put("TYPE", "dump");
    default_env.put("LEVEL", "0");
    default_env.put("UPDATE", "N");
    default_env.put("DATA_BLOCK_SIZE", "63");
    default_env.put("NON_QUOTA_TREE", "N");
    default_env.put("NO_ACLS", "N");
    default_env.put("HIST", "N");
    default_env.put("DIRECT", "N");
    default_env.put("EXTRACT", "Y");
    default_env.put("DEBUG", "N");
    default_env.put("VERBOSE", "N");
    default_env.put("EXCLUDE", "");
    default_env.put("REPLICATE", "N");
  }

  public void init(final NdmpdServerIf ndmpdServerIf)
  {
    this.ndmpIf = ndmpdServerIf;
    dumpThread.init(ndmpdServerIf);
  }

  public void destroy()
  {
  }

  public Object getBackupAttrs(final String requestItem)
  {
    // Any query other than "attribute" or "environment" returns null.
    if (requestItem.equals("attribute"))
      return new Integer(63);
    else if (requestItem.equals("environment")){
      // Returns the defaults object itself, so a caller that changes it changes the defaults used
      // later.
      return default_env;
    }
    return null;
  }

  public long bytesProcessed()
  {
    return dumpThread.bytesProcessed();
  }

  public long bytesRemain()
  {
    return dumpThread.bytesRemain();
  }

  public int timeRemain()
  {
    return dumpThread.timeRemain();
  }

  public void backup(final Properties env, final OutputStream out)
  {
    this.env = env;
    // The caller's env is filled in place before the thread sees it.
    checkEnvironment(env);
    dumpThread.backup(env, out);
  }

  public void recover(final Properties env, final InputStream in, final NdmpdFileInfo[] files)
  {
    this.env = env;
    checkEnvironment(env);
    dumpThread.recover(env, in, files);
  }

  public void abort()
  {
    dumpThread.abort();
  }

  private void checkEnvironment(final Properties env2)
  {
    final Enumeration keys = default_env.keys();
    while (keys.hasMoreElements()){
      final String key = (String) keys.nextElement();
      // Only absent keys are filled, so a key the caller set, even to empty, keeps its value. For
      // example, LEVEL=1 stays while TYPE=dump is added.
      if (env2.getProperty(key) == null){
        env2.put(key, default_env.getProperty(key));
      }
    }
  }
}
