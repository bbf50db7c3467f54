/*
 * Reads one NDMP request from the session input, builds the matching reply object for its method
 * number, lets that object decode its own body, and stamps the protocol version on it. Before
 * authentication only connect-open, client-auth, close and the config queries are dispatched; any
 * other method gets a not-authenticated reply. After authentication, request-type messages go
 * through a much wider switch, while reply-type or unknown message types raise
 * NdmpInternalException. Every factory is protected, so the version subclasses swap individual
 * invalid-header placeholders for real handlers. setNdmpdData must run before the first
 * readMessage, because the authentication check dereferences it.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

import netapp.onc.rpc.XDRRMException;

/** This class handles replying to messages which it is given. It has methods
 * to read a message from a stream, creating an object of the correct concrete
 * subclass of NdmpdMessage based on the method number in the header of the
 * input stream. The methods each only create an object; a method that is not
 * supported in this version yields an invalid header message reply.
 * 
 * Subclasses override the factory methods for the methods that are valid in
 * their version.
 */
class NdmpdReplyHandlerV1 {
    // I/O
    protected NdmpdInput input;
    /**
     * Handed to every reply constructor, including the three error replies, while input goes only
     * to handlers that decode a request body.
     */
    protected NdmpdOutput output;
    /**
     * Passed on only to the connect-open, connect-close and data-stop message constructors in this
     * class.
     */
    protected Ndmpd session;
    
    /**
     * Per-session state objects supplied through the setters after construction; they stay null
     * until set and are shared by every reply this handler creates.
     */
    protected NdmpdData ndmpdData;
    protected NdmpdMover ndmpdMover;
    protected NdmpdTape ndmpdTape;
    protected NdmpdScsi ndmpdScsi;
    
    /**
     * Copied onto every message returned by readMessage; each subclass constructor overwrites it
     * after calling super, so the value used is that of the most derived class.
     */
    protected short version;
    protected int sessionid;
    
    /** Creates a reply handler for protocol version 1.
     * 
     * @param input the input stream
     * @param output the output stream
     */
    protected NdmpdReplyHandlerV1(
	    NdmpdInput input, NdmpdOutput output, Ndmpd session,
	    int sessionid) {
        this.input = input;
        this.output = output;
        this.session = session;
        
        // Set after the stream fields; subclasses assign 2 or 3 only after this constructor has
        // returned.
        version = 1;
        
        this.sessionid = sessionid;
    }
    
    /**
     * Must be called before readMessage, whose first branch reads getAuthenticated from this
     * object; several factories also pass it on.
     */
    protected void setNdmpdData(NdmpdData ndmpdData) {
        this.ndmpdData = ndmpdData;
    }
    
    /**
     * Stored as given and only passed to message constructors; readMessage itself never
     * dereferences it.
     */
    protected void setNdmpdMover(NdmpdMover ndmpdMover) {
        this.ndmpdMover = ndmpdMover;
    }
    
    /**
     * Stored as given; tape, SCSI-open and mover constructors receive it.
     */
    protected void setNdmpdTape(NdmpdTape ndmpdTape) {
        this.ndmpdTape = ndmpdTape;
    }
    
    /**
     * Stored as given; SCSI handlers and the tape-open handler receive it.
     */
    protected void setNdmpdScsi(NdmpdScsi ndmpdScsi) {
        this.ndmpdScsi = ndmpdScsi;
    }
    
    /** Reads a message from the stream. If the version is valid for the call
     * specified in the header, returns a correctly created Message
     * subclass.  If the version is invalid or method number is invalid,
     * returns an NdmpdMessage subclass that was created with information that
     * specifies it as an error message.
     * 
     * @throws IOException on a read error
     * @throws NdmpInternalException on an incorrect message
     * @return an NdmpdMessage representing the next message on the stream
     */
    protected final NdmpdMessage readMessage()
    throws IOException, NdmpInternalException {
        // Used only to decode the header; its sequence and method select and label the real reply
        // object, which is built separately.
        NdmpdMessage message = new NdmpdMessage();
        
        // Runs once per call, before any header bytes are decoded.
        input.resetStream();
        try {
            message.readHeader(input);
        } catch (XDRRMException xe) {
            // A header that fails XDR decoding produces no reply at all, unlike a bad body, which
            // still yields an invalid-body reply further down.
            throw new NdmpInternalException(
                    "Error decoding header -- format incorrect");
        }
        
        // Check that this is a legitimate message for this version.
        NdmpdMessage reply;
        
        // The session's authentication flag picks which switch runs. In this branch the message
        // type is not checked, so only the method number decides the dispatch.
        if (!ndmpdData.getAuthenticated()) {
            switch (message.getMethod()) {
            // Connect-open appears only in this switch; once authenticated, the same method falls
            // to the default case and gets an invalid-header reply.
            case NdmpCons.NDMP_CONNECT_OPEN:
                reply = newNMConnectOpenReply(message.getSequence());
                break;
            case NdmpCons.NDMP_CONNECT_CLIENT_AUTH:
                reply =
            	    newNMConnectClientAuthReply(message.getSequence());
                break;
            case NdmpCons.NDMP_CONNECT_CLOSE:
                reply = newNMConnectCloseReply(message.getSequence());
                break;
            case NdmpCons.NDMP_CONFIG_GET_HOST_INFO:
                reply = newNMConfigGetHostInfoReply(message.getSequence());
                break;
            case NdmpCons.NDMP_CONFIG_GET_SERVER_INFO:
                reply = newNMConfigGetServerInfoReply(message.getSequence());
                break;
            case NdmpCons.NDMP_CONFIG_GET_BUTYPE_ATTR:
                reply = newNMConfigGetButypeAttrReply(message.getSequence());
                break;
            case NdmpCons.NDMP_CONFIG_GET_BUTYPE_INFO:
                reply = newNMConfigGetButypeInfoReply(message.getSequence());
                break;
            // In version 1 this factory and the auth-type-attr one return invalid-header replies,
            // so even before authentication a version 1 session answers these as invalid; version
            // 2 supplies real handlers.
            case NdmpCons.NDMP_CONFIG_GET_CONNECTION_TYPE:
                reply = newNMConfigGetConnectionTypeReply(
                	message.getSequence());
                break;
            case NdmpCons.NDMP_CONFIG_GET_AUTH_TYPE_ATTR:
                reply = newNMConfigGetAuthTypeAttrReply(
                	message.getSequence());
                break;
            // Any other method before authentication, for example NDMP_TAPE_OPEN, yields a
            // not-authenticated reply that carries the request's sequence and method number.
            default:
                reply =
                    newNMNotAuthenticatedMessageReply(
                	    message.getSequence(), message.getMethod());
            }
        } else {
            
            // Check the message type (0 = message, 1 = reply)
            if (message.getMsgtype() == NdmpCons.NDMP_MESSAGE_REQUEST) {
                // Each case passes only the header sequence to a factory; which concrete class
                // results depends on the subclass overriding that factory.
                switch (message.getMethod()) {
                case NdmpCons.NDMP_CONFIG_GET_HOST_INFO:
                    reply = newNMConfigGetHostInfoReply(message.getSequence());
                    break;
                case NdmpCons.NDMP_CONFIG_GET_SERVER_INFO:
                    reply =
                        newNMConfigGetServerInfoReply(message.getSequence());
                    break;
                case NdmpCons.NDMP_CONFIG_GET_BUTYPE_ATTR:
                    reply = newNMConfigGetButypeAttrReply(
                	    message.getSequence());
                    break;
                case NdmpCons.NDMP_CONFIG_GET_BUTYPE_INFO:
                    reply = newNMConfigGetButypeInfoReply(
                            message.getSequence());
                    break;
                // Filesystem, tape and SCSI info queries are dispatched only after authentication;
                // in versions 1 and 2 they still come back as invalid-header replies.
                case NdmpCons.NDMP_CONFIG_GET_FS_INFO:
                    reply = newNMConfigGetFsInfoReply(message.getSequence());
                    break;
                case NdmpCons.NDMP_CONFIG_GET_TAPE_INFO:
                    reply = newNMConfigGetTapeInfoReply(message.getSequence());
                    break;
                case NdmpCons.NDMP_CONFIG_GET_SCSI_INFO:
                    reply = newNMConfigGetScsiInfoReply(message.getSequence());
                    break;
                case NdmpCons.NDMP_CONFIG_GET_CONNECTION_TYPE:
                    reply = newNMConfigGetConnectionTypeReply(
                	    message.getSequence());
                    break;
                case NdmpCons.NDMP_CONFIG_GET_AUTH_TYPE_ATTR:
                    reply = newNMConfigGetAuthTypeAttrReply(
                	    message.getSequence());
                    break;
                case NdmpCons.NDMP_SCSI_OPEN:
                    reply = newNMScsiOpenReply(message.getSequence());
                    break;
                case NdmpCons.NDMP_SCSI_CLOSE:
                    reply = newNMScsiCloseReply(message.getSequence());
                    break;
                case NdmpCons.NDMP_SCSI_GET_STATE:
                    reply = newNMScsiGetStateReply(message.getSequence());
                    break;
                case NdmpCons.NDMP_SCSI_SET_TARGET:
                    reply = newNMScsiSetTargetReply(message.getSequence());
                    break;
                case NdmpCons.NDMP_SCSI_RESET_DEVICE:
                    reply = newNMScsiResetDeviceReply(message.getSequence());
                    break;
                case NdmpCons.NDMP_SCSI_RESET_BUS:
                    reply = newNMScsiResetBusReply(message.getSequence());
                    break;
                case NdmpCons.NDMP_SCSI_EXECUTE_CDB:
                    reply = newNMScsiExecuteCdbReply(message.getSequence());
                    break;
                case NdmpCons.NDMP_TAPE_OPEN:
                    reply = newNMTapeOpenReply(message.getSequence());
                    break;
                case NdmpCons.NDMP_TAPE_CLOSE:
                    reply = newNMTapeCloseReply(message.getSequence());
                    break;
                case NdmpCons.NDMP_TAPE_GET_STATE:
                    reply = newNMTapeGetStateReply(message.getSequence());
                    break;
                case NdmpCons.NDMP_TAPE_MTIO:
                    reply = newNMTapeMtioReply(message.getSequence());
                    break;
                case NdmpCons.NDMP_TAPE_WRITE:
                    reply = newNMTapeWriteReply(message.getSequence());
                    break;
                case NdmpCons.NDMP_TAPE_READ:
                    reply = newNMTapeReadReply(message.getSequence());
                    break;
                case NdmpCons.NDMP_TAPE_SET_RECORD_SIZE:
                    reply = newNMTapeSetRecordSizeReply(message.getSequence());
                    break;
                case NdmpCons.NDMP_TAPE_EXECUTE_CDB:
                    reply = newNMTapeExecuteCdbReply(message.getSequence());
                    break;
                case NdmpCons.NDMP_DATA_GET_STATE:
                    reply = newNMDataGetStateReply(message.getSequence());
                    break;
                case NdmpCons.NDMP_DATA_START_BACKUP:
                    reply = newNMDataStartBackupReply(message.getSequence());
                    break;
                case NdmpCons.NDMP_DATA_START_RECOVER:
                    reply = newNMDataStartRecoverReply(message.getSequence());
                    break;
                case NdmpCons.NDMP_DATA_ABORT:
                    reply = newNMDataAbortReply(message.getSequence());
                    break;
                case NdmpCons.NDMP_DATA_GET_ENV:
                    reply = newNMDataGetEnvReply(message.getSequence());
                    break;
                // Both reserved data methods map to invalid-header replies in every version shown.
                case NdmpCons.NDMP_DATA_RESVD1:
                    reply = newNMDataResvd1Reply(message.getSequence());
                    break;
                case NdmpCons.NDMP_DATA_RESVD2:
                    reply = newNMDataResvd2Reply(message.getSequence());
                    break;
                case NdmpCons.NDMP_DATA_STOP:
                    reply = newNMDataStopReply(message.getSequence());
                    break;
                case NdmpCons.NDMP_DATA_CONTINUE:
                    reply = newNMDataContinueReply(message.getSequence());
                    break;
                case NdmpCons.NDMP_DATA_LISTEN:
                    reply = newNMDataListenReply(message.getSequence());
                    break;
                case NdmpCons.NDMP_DATA_CONNECT:
                    reply = newNMDataConnectReply(message.getSequence());
                    break;
                // Client-auth is dispatched in both branches, whether or not the session is
                // already authenticated.
                case NdmpCons.NDMP_CONNECT_CLIENT_AUTH:
                    reply = newNMConnectClientAuthReply(message.getSequence());
                    break;
                case NdmpCons.NDMP_CONNECT_CLOSE:
                    reply = newNMConnectCloseReply(message.getSequence());
                    break;
                // Server-auth is accepted only after authentication; version 1 answers it as
                // invalid, and version 2 onward builds a real handler.
                case NdmpCons.NDMP_CONNECT_SERVER_AUTH:
                    reply = newNMConnectServerAuthReply(message.getSequence());
                    break;
                case NdmpCons.NDMP_MOVER_GET_STATE:
                    reply = newNMMoverGetStateReply(message.getSequence());
                    break;
                case NdmpCons.NDMP_MOVER_LISTEN:
                    reply = newNMMoverListenReply(message.getSequence());
                    break;
                case NdmpCons.NDMP_MOVER_CONTINUE:
                    reply = newNMMoverContinueReply(message.getSequence());
                    break;
                case NdmpCons.NDMP_MOVER_ABORT:
                    reply = newNMMoverAbortReply(message.getSequence());
                    break;
                case NdmpCons.NDMP_MOVER_STOP:
                    reply = newNMMoverStopReply(message.getSequence());
                    break;
                case NdmpCons.NDMP_MOVER_SET_WINDOW:
                    reply = newNMMoverSetWindowReply(message.getSequence());
                    break;
                case NdmpCons.NDMP_MOVER_READ:
                    reply = newNMMoverReadReply(message.getSequence());
                    break;
                case NdmpCons.NDMP_MOVER_CLOSE:
                    reply = newNMMoverCloseReply(message.getSequence());
                    break;
                case NdmpCons.NDMP_MOVER_SET_RECORD_SIZE:
                    reply = newNMMoverSetRecordSizeReply(message.getSequence());
                    break;
                case NdmpCons.NDMP_MOVER_CONNECT:
                    reply = newNMMoverConnectReply(message.getSequence());
                    break;
                default:
                    // A method number unknown to this switch, as opposed to one known but
                    // unsupported in this version, still gets an invalid-header reply carrying its
                    // own number.
                    reply = newNMInvalidHeaderMessageReply(
                	    message.getSequence(), message.getMethod());
                    break;
                }
            } else if (message.getMsgtype() == NdmpCons.NDMP_MESSAGE_REPLY) {
                // A reply-type message makes this call throw instead of returning a message, so
                // callers must handle NdmpInternalException as well as IOException.
                throw new NdmpInternalException(
                	"Unexpected reply message received");
            } else {
                // Reached for any message type that is neither request nor reply, after
                // authentication only.
                throw new NdmpInternalException("Corrupt message received");
            }
        }
        
        try {
            // Runs for every reply object, including the error replies created by the factories;
            // what each one reads is up to its own class.
            reply.readBody();
        } catch (XDRRMException xe) {
            // The replacement keeps the original sequence, method and XDR exception; readBody is
            // not called on it.
            reply = newNMInvalidBodyMessageReply(
        	    message.getSequence(), message.getMethod(), xe);
        }
        
        // Stamped after the body step so the version also lands on an invalid-body replacement.
        reply.setVersion(version);
        
        return reply;
    }
    
    /** Returns a message that is specific for each call type. The call
     * is dependent on the version.
     * 
     * @return an NdmpdMessage that is a reply to the request in the header
     */
    protected NdmpdMessage newNMNotAuthenticatedMessageReply(
	    int sequence, int method) {
        // Gets only the output stream, not input, as do the other two error replies.
        return new NdmpdMessageNotAuthenticatedMessageReply(sequence,
        	method, output);
    }
    
    /**
     * Shared by the default case and by every factory whose method this version does not support,
     * with that method's constant passed in so the reply names it.
     */
    protected NdmpdMessage newNMInvalidHeaderMessageReply(
	    int sequence, int method) {
        return new NdmpdMessageInvalidHeaderMessageReply(
        	sequence, method, output);
    }
    
    protected NdmpdMessage newNMInvalidBodyMessageReply(
	    int sequence, int method, XDRRMException xe) {
        // Keeps the XDRRMException from the failed body decode so the reply can carry it.
        return new NdmpdMessageInvalidBodyMessageReply(
        	sequence, method, xe, output);
    }
    
    protected NdmpdMessage newNMConfigGetHostInfoReply(int sequence) {
        // Version 1 and 2 host-info handler; version 3 overrides with its own variant.
        return new NdmpdMessageConfigGetHostInfoV1Reply(
        	sequence, input, output);
    }
    
    protected NdmpdMessage newNMConfigGetButypeAttrReply(int sequence) {
        // Real in versions 1 and 2; version 3 overrides it back to an invalid-header reply.
        return new NdmpdMessageConfigGetButypeAttrReply(
        	sequence, ndmpdData, input, output);
    }
    
    protected NdmpdMessage newNMConfigGetConnectionTypeReply(int sequence) {
        // Placeholder in version 1; version 2 overrides it with a real handler that version 3
        // inherits.
        return new NdmpdMessageInvalidHeaderMessageReply(
        	sequence, NdmpCons.NDMP_CONFIG_GET_CONNECTION_TYPE, output);
    }
    
    protected NdmpdMessage newNMConfigGetAuthTypeAttrReply(int sequence) {
        return new NdmpdMessageInvalidHeaderMessageReply(
        	sequence, NdmpCons.NDMP_CONFIG_GET_AUTH_TYPE_ATTR, output);
    }
    
    protected NdmpdMessage newNMConfigGetButypeInfoReply(int sequence) {
        // Invalid in versions 1 and 2; version 3 supplies a real handler.
        return new NdmpdMessageInvalidHeaderMessageReply(
        	sequence, NdmpCons.NDMP_CONFIG_GET_BUTYPE_INFO, output);
    }
    
    protected NdmpdMessage newNMConfigGetFsInfoReply(int sequence) {
        // Filesystem, tape, SCSI and server info all stay invalid until version 3 overrides them.
        return new NdmpdMessageInvalidHeaderMessageReply(
        	sequence, NdmpCons.NDMP_CONFIG_GET_FS_INFO, output);
    }
    
    protected NdmpdMessage newNMConfigGetTapeInfoReply(int sequence) {
        return new NdmpdMessageInvalidHeaderMessageReply(
        	sequence, NdmpCons.NDMP_CONFIG_GET_TAPE_INFO, output);
    }
    
    protected NdmpdMessage newNMConfigGetScsiInfoReply(int sequence) {
        return new NdmpdMessageInvalidHeaderMessageReply(
        	sequence, NdmpCons.NDMP_CONFIG_GET_SCSI_INFO, output);
    }
    
    protected NdmpdMessage newNMConfigGetServerInfoReply(int sequence) {
        return new NdmpdMessageInvalidHeaderMessageReply(
        	sequence, NdmpCons.NDMP_CONFIG_GET_SERVER_INFO, output);
    }
    
    protected NdmpdMessage newNMScsiOpenReply(int sequence) {
        // SCSI open receives the tape state as well as the SCSI state, mirroring tape open, which
        // receives both the other way round.
        return new NdmpdMessageScsiOpenReply(
        	sequence, ndmpdScsi, ndmpdTape, input, output);
    }
    
    protected NdmpdMessage newNMScsiCloseReply(int sequence) {
        return new NdmpdMessageScsiCloseReply(
        	sequence, ndmpdScsi, input, output);
    }
    
    protected NdmpdMessage newNMScsiGetStateReply(int sequence) {
        return new NdmpdMessageScsiGetStateReply(
        	sequence, ndmpdScsi, input, output);
    }
    
    protected NdmpdMessage newNMScsiSetTargetReply(int sequence) {
        return new NdmpdMessageScsiSetTargetReply(
        	sequence, ndmpdScsi, input, output);
    }
    
    protected NdmpdMessage newNMScsiResetDeviceReply(int sequence) {
        return new NdmpdMessageScsiResetDeviceReply(
        	sequence, ndmpdScsi, input, output);
    }
    
    protected NdmpdMessage newNMScsiResetBusReply(int sequence) {
        return new NdmpdMessageScsiResetBusReply(
                sequence, ndmpdScsi, input, output);
    }
    
    protected NdmpdMessage newNMScsiExecuteCdbReply(int sequence) {
        return new NdmpdMessageScsiExecuteCdbReply(
        	sequence, ndmpdScsi, input, output);
    }
    
    protected NdmpdMessage newNMTapeOpenReply(int sequence) {
        return new NdmpdMessageTapeOpenReply(
        	sequence, ndmpdTape, ndmpdScsi, input, output);
    }
    
    protected NdmpdMessage newNMTapeCloseReply(int sequence) {
        // Tape close is the only tape handler also given the data and mover state.
        return new NdmpdMessageTapeCloseReply(
        	sequence, ndmpdData, ndmpdMover, ndmpdTape, input, output);
    }
    
    protected NdmpdMessage newNMTapeGetStateReply(int sequence) {
        return new NdmpdMessageTapeGetStateReply(
        	sequence, ndmpdTape, input, output);
    }
    
    protected NdmpdMessage newNMTapeMtioReply(int sequence) {
        return new NdmpdMessageTapeMtioReply(
        	sequence, ndmpdTape, input, output);
    }
    
    protected NdmpdMessage newNMTapeWriteReply(int sequence) {
        return new NdmpdMessageTapeWriteReply(
        	sequence, ndmpdTape, input, output);
    }
    
    protected NdmpdMessage newNMTapeReadReply(int sequence) {
        return new NdmpdMessageTapeReadReply(
                sequence, ndmpdTape, input, output);
    }
    
    protected NdmpdMessage newNMTapeSetRecordSizeReply(int sequence) {
        // Real only in version 1; version 2 returns an invalid-header reply here, and mover
        // set-record-size, which also receives the tape state, becomes a real handler instead.
        return new NdmpdMessageTapeSetRecordSizeReply(
        	sequence, ndmpdMover, ndmpdTape, input, output);
    }
    
    protected NdmpdMessage newNMTapeExecuteCdbReply(int sequence) {
        return new NdmpdMessageTapeExecuteCdbReply(
                sequence, ndmpdTape, input, output);
    }
    
    protected NdmpdMessage newNMDataGetStateReply(int sequence) {
        // Version 1 variant; version 2 overrides it and version 3 inherits the version 2 class.
        return new NdmpdMessageDataGetStateV1Reply(
        	sequence, ndmpdData, ndmpdMover, input, output);
    }
    
    protected NdmpdMessage newNMDataStartBackupReply(int sequence) {
        // Backup and recover each have separate version 1, 2 and 3 handler classes, all given the
        // data and mover state.
        return new NdmpdMessageDataStartBackupV1Reply(
        	sequence, ndmpdData, ndmpdMover, input, output);
    }
    
    protected NdmpdMessage newNMDataStartRecoverReply(int sequence) {
        return new NdmpdMessageDataStartRecoverV1Reply(
        	sequence, ndmpdData, ndmpdMover, input, output);
    }
    
    protected NdmpdMessage newNMDataAbortReply(int sequence) {
        return new NdmpdMessageDataAbortReply(
        	sequence, ndmpdData, input, output);
    }
    
    protected NdmpdMessage newNMDataGetEnvReply(int sequence) {
        return new NdmpdMessageDataGetEnvReply(
                sequence, ndmpdData, input, output);
    }
    
    protected NdmpdMessage newNMDataResvd1Reply(int sequence) {
        // Reserved method, answered as an invalid header; version 3 repeats the same override.
        return new NdmpdMessageInvalidHeaderMessageReply(
        	sequence, NdmpCons.NDMP_DATA_RESVD1, output);
    }
    
    protected NdmpdMessage newNMDataResvd2Reply(int sequence) {
        return new NdmpdMessageInvalidHeaderMessageReply(
        	sequence, NdmpCons.NDMP_DATA_RESVD2, output);
    }
    
    protected NdmpdMessage newNMDataStopReply(int sequence) {
        // Data stop is the only data handler given the session object.
        return new NdmpdMessageDataStopReply(
        	sequence, session, ndmpdData, input, output);
    }
    
    protected NdmpdMessage newNMDataContinueReply(int sequence) {
        // Real only in version 1, where it receives the mover state rather than the data state;
        // versions 2 and 3 return invalid-header replies.
        return new NdmpdMessageDataContinueReply(
        	sequence, ndmpdMover, input, output);
    }
    
    protected NdmpdMessage newNMDataListenReply(int sequence) {
        // Data listen and data connect are invalid until version 3, which adds real handlers; data
        // connect there also receives the mover state.
        return new NdmpdMessageInvalidHeaderMessageReply(
        	sequence, NdmpCons.NDMP_DATA_LISTEN, output);
    }
    
    protected NdmpdMessage newNMDataConnectReply(int sequence) {
        return new NdmpdMessageInvalidHeaderMessageReply(
        	sequence, NdmpCons.NDMP_DATA_CONNECT, output);
    }
    
    protected NdmpdMessage newNMConnectOpenReply(int sequence) {
        // Receives the session object rather than any of the four state objects.
        return new NdmpdMessageConnectOpenReply(sequence, session, input,
        	output);
    }
    
    protected NdmpdMessage newNMConnectClientAuthReply(int sequence) {
        // Receives ndmpdData, the same object whose getAuthenticated result chooses the dispatch
        // branch in readMessage.
        return new NdmpdMessageConnectClientAuthReply(
        	sequence, ndmpdData, input, output);
    }
    
    protected NdmpdMessage newNMConnectCloseReply(int sequence) {
        return new NdmpdMessageConnectCloseReply(
        	sequence, session, input, output);
    }
    
    protected NdmpdMessage newNMConnectServerAuthReply(int sequence) {
        // Real handler from version 2 onward; it takes no state object.
        return new NdmpdMessageInvalidHeaderMessageReply(
        	sequence, NdmpCons.NDMP_CONNECT_SERVER_AUTH, output);
    }
    
    protected NdmpdMessage newNMMoverGetStateReply(int sequence) {
        // All mover methods are invalid in version 1; version 2 overrides every one except
        // connect, and version 3 adds connect.
        return new NdmpdMessageInvalidHeaderMessageReply(
        	sequence, NdmpCons.NDMP_MOVER_GET_STATE, output);
    }
    
    protected NdmpdMessage newNMMoverListenReply(int sequence) {
        return new NdmpdMessageInvalidHeaderMessageReply(
        	sequence, NdmpCons.NDMP_MOVER_LISTEN, output);
    }
    
    protected NdmpdMessage newNMMoverContinueReply(int sequence) {
        return new NdmpdMessageInvalidHeaderMessageReply(
        	sequence, NdmpCons.NDMP_MOVER_CONTINUE, output);
    }
    
    protected NdmpdMessage newNMMoverAbortReply(int sequence) {
        return new NdmpdMessageInvalidHeaderMessageReply(
        	sequence, NdmpCons.NDMP_MOVER_ABORT, output);
    }
    
    protected NdmpdMessage newNMMoverStopReply(int sequence) {
        return new NdmpdMessageInvalidHeaderMessageReply(
        	sequence, NdmpCons.NDMP_MOVER_STOP, output);
    }
    
    protected NdmpdMessage newNMMoverSetWindowReply(int sequence) {
        return new NdmpdMessageInvalidHeaderMessageReply(
        	sequence, NdmpCons.NDMP_MOVER_SET_WINDOW, output);
    }
    
    protected NdmpdMessage newNMMoverReadReply(int sequence) {
        return new NdmpdMessageInvalidHeaderMessageReply(
        	sequence, NdmpCons.NDMP_MOVER_READ, output);
    }
    
    protected NdmpdMessage newNMMoverCloseReply(int sequence) {
        return new NdmpdMessageInvalidHeaderMessageReply(
        	sequence, NdmpCons.NDMP_MOVER_CLOSE, output);
    }
    
    protected NdmpdMessage newNMMoverSetRecordSizeReply(int sequence) {
        return new NdmpdMessageInvalidHeaderMessageReply(
        	sequence, NdmpCons.NDMP_MOVER_SET_RECORD_SIZE, output);
    }
    
    protected NdmpdMessage newNMMoverConnectReply(int sequence) {
        // Stays invalid through version 2; only version 3 overrides it with a handler given the
        // data and mover state.
        return new NdmpdMessageInvalidHeaderMessageReply(
        	sequence, NdmpCons.NDMP_MOVER_CONNECT, output);
    }
}
