/*
 * Mutable holder for one directory entry: its name, its node number and its parent's node number,
 * each set by a separate call.
 */
package netapp.daemons.ndmpd;

public class NdmpFhUnixDir 
{
	public String name;
	public int node;
	public int parent;
	
	public NdmpFhUnixDir()
	{
		
	}
	
	public void addName(String name)
	{
		this.name = name;
	}
	
	public void addNode(int node)
	{
		this.node = node;
	}
	
	public void addParent(int parent)
	{
		this.parent = parent;
	}
}
