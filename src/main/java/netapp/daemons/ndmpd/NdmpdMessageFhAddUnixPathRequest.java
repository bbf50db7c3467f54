/*
 * Sends Unix-style path history entries: a count and, for each entry, the name followed by its
 * attributes, size and fh_info, all in one record written under the output lock.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

/**
 * 0x0700 NDMP_FH_ADD_UNIX_PATH request.
 * 
 */
class NdmpdMessageFhAddUnixPathRequest extends NdmpdMessage
{
  private NdmpFhUnixPath paths[];

  protected NdmpdMessageFhAddUnixPathRequest(
      NdmpdOutput output,
      NdmpFhUnixPath paths[])
  {
    method = NdmpCons.NDMP_FH_ADD_UNIX_PATH;
    name = "NDMP_FH_ADD_UNIX_PATH";

    this.paths = paths;
    this.output = output;
  }

  protected void readBody()
    throws IOException
  {
    // NOP
  }

  protected void execute()
    throws IOException
  {
    synchronized (output)
    {
      output.markStartRec();
      writeHeader();
      output.putLong(paths.length);
      for (int i = 0; i < paths.length; i++)
      {
        // The peer reads these fields by position, so the order must stay: name, type, mtime,
        // atime, ctime, uid, gid, mode, then size and fh_info as high and low words.
        output.putString(paths[i].name);
        output.putLong(paths[i].ftype);
        output.putLong(paths[i].mtime);
        output.putLong(paths[i].atime);
        output.putLong(paths[i].ctime);
        output.putLong(paths[i].uid);
        output.putLong(paths[i].gid);
        output.putLong(paths[i].mode);
        output.putLong(NdmpCons.getHighByte(paths[i].size));
        output.putLong(NdmpCons.getLowByte(paths[i].size));
        output.putLong(NdmpCons.getHighByte(paths[i].fh_info));
        output.putLong(NdmpCons.getLowByte(paths[i].fh_info));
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
            new StringBuffer().append("Number of files: ").
              append(paths.length).toString());
  }

}
