/*
 * Builds the tape state reply. execute copies flags, file number, record number and size, and
 * block number from the open tape, or leaves them at zero with NDMP_DEV_NOT_OPEN_ERR. It then
 * writes one record whose layout depends on the message's protocol version. Space, soft-error and
 * partition values are not tracked here, so they are sent as zero and flagged invalid.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageTapeGetStateReply extends NdmpdMessage {

	private NdmpdTape		ndmpdTape;
	private int				errcode;
	
	protected NdmpdMessageTapeGetStateReply (
		int           messageId,
		NdmpdTape     ndmpdTape,
		NdmpdInput    input,
		NdmpdOutput   output) {
		
		super(messageId);
		method    = NdmpCons.NDMP_TAPE_GET_STATE;
		name      = "NDMP_TAPE_GET_STATE";
		this.ndmpdTape   = ndmpdTape;
		this.input    = input;
		this.output   = output;
	}

	protected void readBody () throws IOException {

	}
	
	protected void execute () throws IOException {

		int flags			= 0;
		int fileno			= 0;
		int recordSize		= 0;
		int recordNum		= 0;
		int blockno			= 0;
		int block_size		= 0;
		
		if (! ndmpdTape.opened())
			errcode = NdmpCons.NDMP_DEV_NOT_OPEN_ERR;
		else {
			flags         = ndmpdTape.getFlags();
			fileno        = ndmpdTape.getFileno();
			recordNum     = ndmpdTape.getRecordNum();
			recordSize    = ndmpdTape.getRecordSize();
			blockno       = ndmpdTape.getBlockno();
			// Block size is reported as zero even when the tape is open.
			block_size    = 0;
			errcode       = NdmpCons.NDMP_NO_ERR;
		}

		// Values the tape does not report are sent as 0.
		int soft_errno			= 0;
		int total_space_lo		= 0;
		int total_space_hi		= 0;
		int space_remain_lo		= 0;
		int space_remain_hi		= 0;
		int partition			= 0;

		// The mask always marks total space, space remaining, soft errors and partition as
		// invalid, because none of them is measured.
		int invalid = 0x0;

		invalid |= NdmpCons.NDMP_TAPE_STATE_TOTAL_SPACE_INVALID;
		invalid |= NdmpCons.NDMP_TAPE_STATE_SPACE_REMAIN_INVALID;
		invalid |= NdmpCons.NDMP_TAPE_STATE_SOFT_ERRORS_INVALID;
		invalid |= NdmpCons.NDMP_TAPE_STATE_PARTITION_INVALID;

		synchronized (output) {
			output.markStartRec();
			writeHeader();
			
			// Field order is fixed by the wire layout. Version 3 and later send invalid, errcode,
			// flags, fileno, soft_errno, block_size, blockno, four space words and partition.
			// Version 2 drops the first and last of these. Version 1 inserts recordNum and
			// recordSize after fileno.
			if (version >= 3)
				output.putLong(invalid);
			
			output.putLong(errcode);
			output.putLong(flags);
			output.putLong(fileno);
			
			if (version == 1) {
				output.putLong(recordNum);
				output.putLong(recordSize);
			}
			
			output.putLong(soft_errno);
			output.putLong(block_size);
			output.putLong(blockno);
			// Each space value goes out as its high word followed by its low word.
			output.putLong(total_space_hi);
			output.putLong(total_space_lo);
			output.putLong(space_remain_hi);
			output.putLong(space_remain_lo);
			
			if (version >= 3)
				output.putLong(partition);
			
			output.markEndRec();
		}
	}

	protected void writeLog (NdmpDebug ndmpDebug) {
		ndmpDebug.println(30,
			"Error code: "+NdmpCons.ErrStrings[errcode]);
	}
}
