/*
 * Sends file history entries for files: for each path it writes the names, then the stat records,
 * then the node and fh_info values, all in one record under the output lock. The name and stat
 * lists are linked lists, and they are consumed as they are written.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

/**
 * 0x0703 NDMP_FH_ADD_FILE request.
 * 
 */
class NdmpdMessageFhAddFileRequest extends NdmpdMessage
{
  private NdmpFhFile paths[];

  protected NdmpdMessageFhAddFileRequest(
      NdmpdOutput output,
      NdmpFhFile paths[])
  {
    method = NdmpCons.NDMP_FH_ADD_FILE;
    name = "NDMP_FH_ADD_FILE";

    this.paths = paths;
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
      output.putLong(paths.length);
      for (int i = 0; i < paths.length; i++)
      {
        // The count goes out before the loop, and the loop then writes exactly name_cnt names by
        // following next links, so the list must have at least that many nodes.
        output.putLong(paths[i].name_cnt);
        while (paths[i].name_cnt > 0)
        {
          output.putLong(paths[i].nfnptr.fs_type);
          output.putString(paths[i].nfnptr.ndmp_path1);
          // this file system type carries a second name
          if (paths[i].nfnptr.fs_type == NdmpdServerIfCons.NDMP_FS_NT)
            output.putString(paths[i].nfnptr.ndmp_path2);
          paths[i].nfnptr = paths[i].nfnptr.next;
          paths[i].name_cnt--;
        }
        // The stat list follows the same pattern, counting stat_cnt down and advancing nfsptr;
        // after execute, both counts are 0.
        output.putLong(paths[i].stat_cnt);
        while (paths[i].stat_cnt > 0)
        {
          output.putLong(paths[i].nfsptr.invalid);
          output.putLong(paths[i].nfsptr.fs_type);
          output.putLong(paths[i].nfsptr.ftype);
          output.putLong(paths[i].nfsptr.mtime);
          output.putLong(paths[i].nfsptr.atime);
          output.putLong(paths[i].nfsptr.ctime);
          output.putLong(paths[i].nfsptr.owner);
          output.putLong(paths[i].nfsptr.group);
          output.putLong(paths[i].nfsptr.fattr);
          // size is split into a high word and a low word.
          output.putLong(NdmpCons.getHighByte(paths[i].nfsptr.size));
          output.putLong(NdmpCons.getLowByte(paths[i].nfsptr.size));
          output.putLong(paths[i].nfsptr.links);
          paths[i].nfsptr = paths[i].nfsptr.next;
          paths[i].stat_cnt--;
        }
        // node and then fh_info are sent, each as a high word followed by a low word.
        output.putLong(NdmpCons.getHighByte(paths[i].node));
        output.putLong(NdmpCons.getLowByte(paths[i].node));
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
