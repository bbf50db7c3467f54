/*
 * Sends file history directory entries to the peer: execute writes the entry count and, for each
 * entry, its names, node and parent, all in one record under the output lock. Nothing is read, so
 * readBody does nothing.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

/**
 * 0x0704 NDMP_FH_ADD_DIR request.
 * 
 */
class NdmpdMessageFhAddDirRequest extends NdmpdMessage
{
  private NdmpFhDir dirs[];

  protected NdmpdMessageFhAddDirRequest(
      NdmpdOutput output,
      NdmpFhDir dirs[])
  {
    method = NdmpCons.NDMP_FH_ADD_DIR;
    name = "NDMP_FH_ADD_DIR";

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
      output.putLong(dirs.length);
      for (int i = 0; i < dirs.length; i++)
      {
        output.putLong(dirs[i].name_cnt);
        // Walks the name list by advancing nfnptr and counting name_cnt down, so each entry is
        // used up: after execute, name_cnt is 0 and nfnptr points past the last name, and a second
        // call would send no names.
        while (dirs[i].name_cnt > 0)
        {
          output.putLong(dirs[i].nfnptr.fs_type);
          output.putString(dirs[i].nfnptr.ndmp_path1);
          // this file system type carries a second name
          if (dirs[i].nfnptr.fs_type == NdmpdServerIfCons.NDMP_FS_NT)
            output.putString(dirs[i].nfnptr.ndmp_path2);
          dirs[i].nfnptr = dirs[i].nfnptr.next;
          dirs[i].name_cnt--;
        }
        // node and parent each go out as two words, high part first, then low part.
        output.putLong(NdmpCons.getHighByte(dirs[i].node));
        output.putLong(NdmpCons.getLowByte(dirs[i].node));
        output.putLong(NdmpCons.getHighByte(dirs[i].parent));
        output.putLong(NdmpCons.getLowByte(dirs[i].parent));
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
            new StringBuffer().append("Number of directories: ").
              append(dirs.length).toString());
  }

}
