/*
 * Splits a command string into tokens on whitespace, the StringTokenizer default delimiters.
 */
package netapp.util;

import java.util.StringTokenizer;

class CmdTokenizer extends StringTokenizer 
{

	public CmdTokenizer(String event) 
	{
		super(event);
	}
}
