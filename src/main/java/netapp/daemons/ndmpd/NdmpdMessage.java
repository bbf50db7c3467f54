/*
 * Base for every NDMP message. The no-argument constructor makes a request and the int constructor
 * makes a reply tied to a request's sequence number. readHeader and writeHeader move the same six
 * 32-bit header fields in the same order. Subclasses set name and method, assign input and output,
 * and override readBody, execute and writeLog.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;
import java.util.Date;

/*
 * This is the base class for all Ndmp Message Types.  
 */

class NdmpdMessage {

    protected String name;
    protected short version;
    protected int sequence;
    protected int msgtype;
    protected int timestamp;
    protected int method;
    protected int replysequence;
    protected int error;
    protected NdmpdInput input;
    protected NdmpdOutput output;


    protected NdmpdMessage() {
	msgtype = NdmpCons.NDMP_MESSAGE_REQUEST;
	replysequence = 0;
	error = NdmpCons.NDMP_NO_ERR;
    }


    protected NdmpdMessage(int replysequence) {
	msgtype = NdmpCons.NDMP_MESSAGE_REPLY;
	this.replysequence = replysequence;
	error = NdmpCons.NDMP_NO_ERR;
    }


    /**
     * The order sequence, timestamp, type, method, reply sequence, error is the wire layout and
     * must match writeHeader.
     */
    protected void readHeader(NdmpdInput input) 
    throws IOException 
    {
	sequence = input.getLong();
	timestamp = input.getLong();
	msgtype = input.getLong();
	method = input.getLong();
	replysequence = input.getLong();
	error = input.getLong();
    }


    protected void readBody() 
    throws IOException 
    {
    }


    protected void execute() 
    throws IOException 
    {
    }


    protected String getName() {
	return name;
    }


    protected int getSequence() {
	return sequence;
    }


    protected int getTimestamp() {
	return timestamp;
    }


    protected int getMsgtype() {
	return msgtype;
    }


    protected int getMethod() {
	return method;
    }


    protected int getReplysequence() {
	return replysequence;
    }


    protected int getError() {
	return error;
    }


    protected void setVersion(short version) {
	this.version = version;
    }


    /**
     * The timestamp is whole seconds since the epoch cut to an int, and the sequence is taken from
     * the output at write time. Callers hold the output lock between markStartRec and markEndRec
     * so no other record interleaves.
     */
    protected void writeHeader() throws IOException
    {
	Date d = new Date();
	timestamp = (new Long(d.getTime()/1000)).intValue();
	sequence = output.getSequenceNumber();

	output.putLong(sequence);
	output.putLong(timestamp);
	output.putLong(msgtype);
	output.putLong(method);
	output.putLong(replysequence);
	output.putLong(error);
    }


    protected void writeLog(NdmpDebug d) {
    }


    protected void printHeader(NdmpDebug d) {
        d.println(30, "Message Header: ");
        d.println(30, "Sequence " + getSequence());
        d.println(30, "Timestamp " + getTimestamp());
        d.println(30, "Msgtype " + getMsgtype());
        d.println(30, "Method " + getMethod());
        d.println(30, "ReplySequence " + getReplysequence());
        // The error code is used directly as an index into ErrStrings, so it must lie within that
        // array.
        d.println(30, "Error " + NdmpCons.ErrStrings[getError()]);
    }
}
