package netapp.daemons.ndmpd;

/** This class handles replying to messages which it is given. It has methods
 * to read a message from a stream, creating an object of the correct concrete
 * subclass of NdmpdMessage based on the method number in the header of the
 * input stream. The methods create the correct response for a valid message
 * or indicate with a message that the message is invalid. The methods each only
 * create an object.
 */
class NdmpdReplyHandlerV3 extends NdmpdReplyHandlerV2 {
    
    /**
     * Only factories are overridden. Data get state is the V2 variant, inherited unchanged.
     */
    public NdmpdReplyHandlerV3(NdmpdInput input, NdmpdOutput output, Ndmpd session, int sessionid) {
        super(input, output, session, sessionid);
        
        // Assigned after super, so replies from this handler are stamped 3.
        version = 3;
    }
    
    protected NdmpdMessage newNMConfigGetHostInfoReply(int sequence) {
        return new NdmpdMessageConfigGetHostInfoV3Reply(
        	sequence, input, output);
    }
    
    /**
     * Butype attributes are refused from V3 on; butype info below is served instead.
     */
    protected NdmpdMessage newNMConfigGetButypeAttrReply(int sequence) {
        return new NdmpdMessageInvalidHeaderMessageReply(sequence,
        	NdmpCons.NDMP_CONFIG_GET_BUTYPE_ATTR, output);
    }
    
    protected NdmpdMessage newNMConfigGetButypeInfoReply(int sequence) {
        return new NdmpdMessageConfigGetButypeInfoReply(
        	sequence, input, output);
    }
    
    /**
     * Filesystem, tape, SCSI and server info are served only from V3 on.
     */
    protected NdmpdMessage newNMConfigGetFsInfoReply(int sequence) {
        return new NdmpdMessageConfigGetFsInfoReply(sequence, input, output);
    }
    
    protected NdmpdMessage newNMConfigGetTapeInfoReply(int sequence) {
        return new NdmpdMessageConfigGetTapeInfoReply(
        	sequence, input, output);
    }
    
    protected NdmpdMessage newNMConfigGetScsiInfoReply(int sequence) {
        return new NdmpdMessageConfigGetScsiInfoReply(
        	sequence, input, output);
    }
    
    protected NdmpdMessage newNMConfigGetServerInfoReply(int sequence) {
        return new NdmpdMessageConfigGetServerInfoReply(
        	sequence, input, output);
    }
    
    protected NdmpdMessage newNMDataStartBackupReply(int sequence) {
        return new NdmpdMessageDataStartBackupV3Reply(
        	sequence, ndmpdData, ndmpdMover, input, output);
    }
    
    protected NdmpdMessage newNMDataStartRecoverReply(int sequence) {
        return new NdmpdMessageDataStartRecoverV3Reply(
        	sequence, ndmpdData, ndmpdMover, input, output);
    }
    
    /**
     * These three repeat the inherited reply: both reserved methods and data continue stay
     * refused.
     */
    protected NdmpdMessage newNMDataResvd1Reply(int sequence) {
        return new NdmpdMessageInvalidHeaderMessageReply(
        	sequence, NdmpCons.NDMP_DATA_RESVD1, output);
    }

    protected NdmpdMessage newNMDataResvd2Reply(int sequence) {
        return new NdmpdMessageInvalidHeaderMessageReply(
        	sequence, NdmpCons.NDMP_DATA_RESVD2, output);
    }
    
    protected NdmpdMessage newNMDataContinueReply(int sequence) {
        return new NdmpdMessageInvalidHeaderMessageReply(
        	sequence, NdmpCons.NDMP_DATA_CONTINUE, output);
    }
    
    /**
     * Data listen and data connect are first served in V3.
     */
    protected NdmpdMessage newNMDataListenReply(int sequence) {
        return new NdmpdMessageDataListenReply(
        	sequence, ndmpdData, input, output);
    }
    
    protected NdmpdMessage newNMDataConnectReply(int sequence) {
        return new NdmpdMessageDataConnectReply(
        	sequence, ndmpdData, ndmpdMover, input, output);
    }
    
    /**
     * Mover connect is first served in V3 and is given the data and mover state.
     */
    protected NdmpdMessage newNMMoverConnectReply(int sequence) {
        return new NdmpdMessageMoverConnectReply(
                sequence, ndmpdData, ndmpdMover, input, output);
    }
}
