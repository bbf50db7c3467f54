/*
 * Sends Unix-style directory history entries as one record: a count, followed by each entry's
 * name, node and parent. Unlike the split values in the other history messages, node and parent
 * each go out here as a single word.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

/**
 * 0x0701 NDMP_FH_ADD_UNIX_DIR request.
 * 
 */
class NdmpdMessageFhAddUnixDirRequest extends NdmpdMessage
{
  private NdmpFhUnixDir dirs[];

  protected NdmpdMessageFhAddUnixDirRequest(
      NdmpdOutput output,
      NdmpFhUnixDir dirs[])
  {
    method = NdmpCons.NDMP_FH_ADD_UNIX_DIR;
    name = "NDMP_FH_ADD_UNIX_DIR";

    this.dirs = dirs;
    this.output = output;
  }

  protected void readBody()
    throws IOException
  {
    // nop
  }

  protected void execute()
    throws IOException
  {
    synchronized (output)
    {
      output.markStartRec();
      writeHeader();
      // An empty array still sends a record, with a count of zero.
      output.putLong(dirs.length);
      for (int i = 0; i < dirs.length; i++)
      {
        output.putString(dirs[i].name);
        output.putLong(dirs[i].node);
        output.putLong(dirs[i].parent);
      }
      output.markEndRec();
    }
  }

  protected void writeLog(NdmpDebug debug)
  {
    debug.println(20,
            new StringBuffer().append("Message ").append(name).
              append(" sent").toString());
    printHeader(debug);
    debug.println(30,
            new StringBuffer().append("Number of dirs: ").
              append(dirs.length).toString());
  }

}
