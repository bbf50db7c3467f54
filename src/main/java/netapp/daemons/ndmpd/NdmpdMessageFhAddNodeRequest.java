/*
 * Sends file history node entries: for each node, its stat records followed by its node and
 * fh_info values, in one record under the output lock. readBody does nothing because this is an
 * outgoing request.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

/**
 * 0x0705 NDMP_FH_ADD_NODE request.
 * 
 */
class NdmpdMessageFhAddNodeRequest extends NdmpdMessage
{
  private NdmpFhNode nodes[];

  protected NdmpdMessageFhAddNodeRequest(
      NdmpdOutput output,
      NdmpFhNode nodes[])
  {
    method = NdmpCons.NDMP_FH_ADD_NODE;
    name = "NDMP_FH_ADD_NODE";

    this.nodes = nodes;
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
      output.putLong(nodes.length);
      for (int i = 0; i < nodes.length; i++)
      {
        // Writes stat_cnt, then walks that many stat records along next links; the walk counts
        // stat_cnt down to 0 and moves nfsptr, so a single call uses up the array.
        output.putLong(nodes[i].stat_cnt);
        while(nodes[i].stat_cnt > 0)
        {
          output.putLong(nodes[i].nfsptr.invalid);
          output.putLong(nodes[i].nfsptr.fs_type);
          output.putLong(nodes[i].nfsptr.ftype);
          output.putLong(nodes[i].nfsptr.mtime);
          output.putLong(nodes[i].nfsptr.atime);
          output.putLong(nodes[i].nfsptr.ctime);
          output.putLong(nodes[i].nfsptr.owner);
          output.putLong(nodes[i].nfsptr.group);
          output.putLong(nodes[i].nfsptr.fattr);
          // size goes out as a high word followed by a low word.
          output.putLong(NdmpCons.getHighByte(nodes[i].nfsptr.size));
          output.putLong(NdmpCons.getLowByte(nodes[i].nfsptr.size));
          output.putLong(nodes[i].nfsptr.links);
          nodes[i].nfsptr = nodes[i].nfsptr.next;
          nodes[i].stat_cnt--;
        }
        // node and fh_info are each split into a high word followed by a low word.
        output.putLong(NdmpCons.getHighByte(nodes[i].node));
        output.putLong(NdmpCons.getLowByte(nodes[i].node));
        output.putLong(NdmpCons.getHighByte(nodes[i].fh_info));
        output.putLong(NdmpCons.getLowByte(nodes[i].fh_info));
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
