package netapp.daemons.ndmpd;

/**
 * This class represents a selection of exceptional events that occurred
 * within the NDMP daemon which are not catastrophic enough to require termination
 * of the immediate instantiation of the daemon.
 */


class NdmpInternalException 
extends Exception
{

	//---------------------------------
	// define instance variables
	//---------------------------------
	public Exception exception; // the original exception which precipitated this NdmpInternalException

	// Constructors


    	/**
	  * Constructs an NdmpInternalException with the specified detail message.
	  * A detail message is a String that describes this particular exception.
	  *
	  *
	  * @param s the detail message
	  *
	  */
	public NdmpInternalException(String s) 
		{
             		// This constructor leaves the exception field null; it holds a cause only if a
             		// caller assigns it afterwards.
             		super(s);
		}


}
