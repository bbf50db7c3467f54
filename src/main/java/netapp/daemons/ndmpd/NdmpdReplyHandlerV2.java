package netapp.daemons.ndmpd;

/** This class handles replying to messages which it is given. It has methods
 * to read a message from a stream, creating an object of the correct concrete
 * subclass of NdmpdMessage based on the method number in the header of the
 * input stream. The methods create the correct response for a valid message
 * or indicate with a message that the message is invalid. The methods each only
 * create an object.
 */
class NdmpdReplyHandlerV2 extends NdmpdReplyHandlerV1 {
    
    /**
     * Only factories are overridden. The dispatch in the final readMessage is unchanged, so this
     * class changes what each listed method yields, never which methods are listed.
     */
    public NdmpdReplyHandlerV2(NdmpdInput input, NdmpdOutput output,
	    Ndmpd ndmpd, int sessionid) {
        super(input, output, ndmpd, sessionid);
        
        // Assigned after super, so replies are stamped 2. V3 assigns again after this.
        version = 2;
    }
    
    /**
     * Connection type and auth type attributes are served from V2 on.
     */
    protected NdmpdMessage newNMConfigGetConnectionTypeReply(int sequence) {
        return new NdmpdMessageConfigGetConnectionTypeReply(
        	sequence, input, output);
    }
    
    protected NdmpdMessage newNMConfigGetAuthTypeAttrReply(int sequence) {
        return new NdmpdMessageConfigGetAuthTypeAttrReply(
                sequence, ndmpdData, input, output);
    }
    
    /**
     * Refused from V2 on. Record size goes through the mover call at the end of this class, which
     * is also given the tape state.
     */
    protected NdmpdMessage newNMTapeSetRecordSizeReply(int sequence) {
        return new NdmpdMessageInvalidHeaderMessageReply(
        	sequence, NdmpCons.NDMP_TAPE_SET_RECORD_SIZE, output);
    }
    
    protected NdmpdMessage newNMDataGetStateReply(int sequence) {
        return new NdmpdMessageDataGetStateV2Reply(
        	sequence, ndmpdData, ndmpdMover, input, output);
    }
    
    protected NdmpdMessage newNMDataStartBackupReply(int sequence) {
        return new NdmpdMessageDataStartBackupV2Reply(
        	sequence, ndmpdData, ndmpdMover, input, output);
    }
    
    protected NdmpdMessage newNMDataStartRecoverReply(int sequence) {
        return new NdmpdMessageDataStartRecoverV2Reply(
        	sequence, ndmpdData, ndmpdMover, input, output);
    }
    
    /**
     * Data continue is refused from V2 on.
     */
    protected NdmpdMessage newNMDataContinueReply(int sequence) {
        return new NdmpdMessageInvalidHeaderMessageReply(
        	sequence, NdmpCons.NDMP_DATA_CONTINUE, output);
    }
    
    protected NdmpdMessage newNMConnectServerAuthReply(int sequence) {
        return new NdmpdMessageConnectServerAuthReply(sequence, input, output);
    }
    
    /**
     * Mover get state is given the data, mover and tape state. Mover connect stays refused until
     * V3.
     */
    protected NdmpdMessage newNMMoverGetStateReply(int sequence) {
        return new NdmpdMessageMoverGetStateReply(
        	sequence, ndmpdData, ndmpdMover, ndmpdTape, input, output);
    }
    
    protected NdmpdMessage newNMMoverListenReply(int sequence) {
        return new NdmpdMessageMoverListenReply(
        	sequence, ndmpdData, ndmpdMover, input, output);
    }
    
    protected NdmpdMessage newNMMoverContinueReply(int sequence) {
        return new NdmpdMessageMoverContinueReply(
        	sequence, ndmpdMover, input, output);
    }
    
    protected NdmpdMessage newNMMoverAbortReply(int sequence) {
        return new NdmpdMessageMoverAbortReply(
        	sequence, ndmpdMover, input, output);
    }
    
    protected NdmpdMessage newNMMoverStopReply(int sequence) {
        return new NdmpdMessageMoverStopReply(
        	sequence, session, ndmpdMover, input, output);
    }
    
    protected NdmpdMessage newNMMoverSetWindowReply(int sequence) {
        return new NdmpdMessageMoverSetWindowReply(
        	sequence, ndmpdMover, input, output);
    }
    
    protected NdmpdMessage newNMMoverReadReply(int sequence) {
        return new NdmpdMessageMoverReadReply(
        	sequence, ndmpdMover, input, output);
    }
    
    protected NdmpdMessage newNMMoverCloseReply(int sequence) {
        return new NdmpdMessageMoverCloseReply(
        	sequence, ndmpdMover, input, output);
    }

    protected NdmpdMessage newNMMoverSetRecordSizeReply(int sequence) {
        return new NdmpdMessageMoverSetRecordSizeReply(
        	sequence, ndmpdMover, ndmpdTape, input, output);
    }
}
