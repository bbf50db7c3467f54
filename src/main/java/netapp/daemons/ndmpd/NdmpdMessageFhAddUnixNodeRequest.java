/*
 * Sends Unix-style node history entries in one locked record: a count, then for each node its
 * type, three times, owner and group ids, mode, size, fh_info and node. Nothing is read in, so
 * readBody does nothing.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

/**
 * 0x0702 NDMP_FH_ADD_UNIX_NODE request.
 * 
 */
class NdmpdMessageFhAddUnixNodeRequest extends NdmpdMessage
{
  private NdmpFhUnixNode nodes[];

  protected NdmpdMessageFhAddUnixNodeRequest(
      NdmpdOutput output,
      NdmpFhUnixNode nodes[])
  {
    method = NdmpCons.NDMP_FH_ADD_UNIX_NODE;
    name = "NDMP_FH_ADD_UNIX_NODE";

    this.nodes = nodes;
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
      output.putLong(nodes.length);
      for (int i = 0; i < nodes.length; i++)
      {
        output.putLong(nodes[i].ftype);
        output.putLong(nodes[i].mtime);
        output.putLong(nodes[i].atime);
        output.putLong(nodes[i].ctime);
        output.putLong(nodes[i].uid);
        output.putLong(nodes[i].gid);
        output.putLong(nodes[i].mode);
        // size and fh_info each go out as a high word then a low word, while node goes last as a
        // single word.
        output.putLong(NdmpCons.getHighByte(nodes[i].size));
        output.putLong(NdmpCons.getLowByte(nodes[i].size));
        output.putLong(NdmpCons.getHighByte(nodes[i].fh_info));
        output.putLong(NdmpCons.getLowByte(nodes[i].fh_info));
        output.putLong(nodes[i].node);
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
            new StringBuffer().append("Number of nodes: ").
              append(nodes.length).toString());
  }

}
