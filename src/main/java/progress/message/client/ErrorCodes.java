package progress.message.client;

/**
 * This class defines the supported error codes broken up into their
 * respective components.
 */
public final class ErrorCodes
{
    /**
     * Local condition caused by detecting an incorrect argument in an 
     * API call. This error has no side-effects.
     */
    public final static int ERROR_ID_EUsage = 99;

    /**
     * Local condition caused by an attempt to do an operation not
     * supported by the broker version the client is connected to. This error
     * has no side-effects.
     */
    public final static int ERROR_ID_EBrokerVersionMismatch = 101;

    /**
     * Network condition encountered when trying to connect to the
     * broker without SSL. The broker version does not support this
     * connection method.
     */
    public final static int ERROR_ID_EBrokerVersionMismatchNoSSL = 101;

    /**
     * Network condition encountered when attempting to resolve the
     * IP address of the broker. No connection will be made.
     */
    public final static int ERROR_ID_EUnknownBrokerHost = 103;

    /**
     * Network condition encountered when attempting to create a socket
     * for communicating with the broker.
     */
    public final static int ERROR_ID_ENetworkFailure = 104;

    /**
     * Local condition encountered when an API call is made in a Connection
     * state where it cannot succeed. This error has no side-effects.
     */
    public final static int ERROR_ID_ENotConnected = 106;

    /**
     * This implementation does not support this functionality
     */
    public final static int ERROR_ID_ENotImplemented = 107;

    /**
     * Local condition encountered when the user has not set a message
     * handler. This error has no side-effects.
     */
    public final static int ERROR_ID_EDefaultHandlerNotSet = 108;

    /**
     * Local condition caused by an invalid credential being passed to a
     * Manager. This error has no side-effects.
     */
    public final static int ERROR_ID_EInvalidApplicationId = 109;

    /**
     * Local condition encountered when an API call to connect is issued
     * from a Connection already in use. This error has no side-effects.
     */
    public final static int ERROR_ID_EAlreadyConnected = 110;

    /**
     * Local condition encountered when the network buffer associated
     * with the connection to the broker cannot accept any more messages.
     */
    public final static int ERROR_ID_EMessageNotSent = 111;

    /**
     * Server condition encountered when attempting to provide contents
     * of a null subscription envelope to a client. No data will be provided.
     */
    public final static int ERROR_ID_EEmptyEnvelope = 116;

    /**
     * Local condition encountered when attempting to respond to a request
     * in which the correlation ID is not set, or when and asynchronously received
     * reply envelope doesn't have a correlation id. This condition has no
     * side-effect.
     */
    public final static int ERROR_ID_EEnvelopeIsNotRequest = 117;

    /**
     * Local condition encountered when attempting to publish an envelope
     * that has not specified a subject with setSubject(String).
     * This condition has no side-effect. 
     */
    public final static int ERROR_ID_ESubjectNotSet = 118;

    /**
     * Local condition encountered when a parameter point to null
     * where it was expected to point to a object instance.This condition
     * has no side-effect. 
     */
    public final static int ERROR_ID_EParameterIsNull = 119;

    /**
     * Local condition encountered when a transaction was prepared
     * out of sequence with the transaction flow.
     */
    public final static int ERROR_ID_ETransactionAlreadyPrepared = 120;

    /**
     * Condition encountered when a connection attempt fails.
     */
    public final static int ERROR_ID_EConnectFailure = 121;

    /**
     * Local condition encountered when a channel transaction cannot 
     * be completed.
     */
    public final static int ERROR_ID_EChannelTransactionFailure = 122;

    /**
     * Network condition encountered when an attempt to write to or 
     * receive from the network has failed.
     */
    public final static int ERROR_ID_EUnknownTransaction = 123;
    /**
     * Shares the value 123 with ERROR_ID_EUnknownTransaction, so a code of 123 cannot tell the two
     * apart, and both cannot be case labels in one switch. Apart from this pair and the two names
     * set to 101, no value in this class is assigned twice, so a new code needs an unused value.
     */
    public final static int ERROR_ID_ENetworkFailure_123 = 123;

    /**
     * Local condition caused by attempting to create a connection with 
     * an id that is currently in use. This error has no side-effects.
     */
    public final static int ERROR_ID_EUserAlreadyConnected = 129;

    /**
     * Local condition encountered when an API call to send a transaction 
     * control message was issued from a client not currently in a 
     * local transaction context. This error has no side-effects.
     */
    public final static int ERROR_ID_ENotInTransaction = 130;

    /**
     * Local condition encountered when an API call to send an unallowed
     * transaction command was issued while the connection is in a
     * transaction context. This error has no side-effects.
     */
    public final static int ERROR_ID_EAlreadyInTransaction = 132;

    /**
     * Local condition caused by an invalid selector expression passed
     * to a Subscriber. This error has no side-effects.
     */
    public final static int ERROR_ID_EInvalidSelectorException = 133;

    /**
     * Local condition caused by an invalid subject expression passed
     * to a Subscriber.  This error has no side-effects.
     */
    public final static int ERROR_ID_EInvalidSubjectSyntax = 134;

    /**
     * Condition encountered when the broker rolls back a transaction.
     */
    public final static int ERROR_ID_ETransactionRollbackByBroker = 135;

    /**
     * The following error codes correspond to Store Module exceptions.
     */

    /**
     * Message store error. A corrupted log event record was
     * encountered while reading the log.
     */
    public final static int ERROR_ID_ECorruptLogEvent = 139;

    /**
     * Message store error. A log event is out of sequence in
     * the log data structures.
     */
    public final static int ERROR_ID_ELogOutOfSequence = 140;


    /**
     * Message store error. A protected block was reached.
     */
    public final static int ERROR_ID_EProtectedBlockReached = 141;

    /**
     * Message store error. A log event has an unknown type.
     */
    public final static int ERROR_ID_EUnknownLogEventType = 142;


    /**
     * Message store error. A log event has a length
     * which is greater than the alloted length.
     */
    public final static int ERROR_ID_ELogEventTooLong = 143;

    /**
     * Message store error. An invalid log event record was found
     * while reading the log.
     */
    public final static int ERROR_ID_EInvalidLogEvent = 144;

    /**
     * Message store error. A log event record
     * has an invalid tracking number.
     */
    public final static int ERROR_ID_ETrackingNumNotFound = 145;


    /** 
     * Startup has to be aborted.
     */
    public final static int ERROR_ID_EStartupFailure = 146;

    /** 
    *   A user is trying to create an object with a duplicate key.
    */
    public final static int ERROR_ID_EDuplicateKey = 148;

    /** An unrecoverable error was encountered while establishing a
        database connection. */
    public final static int ERROR_ID_EUnusableConnection = 149;

    /* Current connection limit has been exceeded */
    public final static int ERROR_ID_EConnectionLimitExceeded = 150;

    /**
     * Network failure.
     */
    public final static int ERROR_ID_ENetworkFailure_154 = 154;

    /**
     * Local condition encountered when a client is attempting to connect
     * and its client address is on the invalid client address list.
     */
    public final static int ERROR_ID_EInvalidClientAddress = 155;

    /**
     * Local condition encountered when an administrative client is
     * attempting to connect and its client address is not on
     * the valid admin address list.
     */
    public final static int ERROR_ID_EInvalidAdminAddress = 156;

    /**
     * Local condition encountered when a client connects
     * and its client address is not on the client address list.
     */
    public final static int ERROR_ID_EClientNotRegistered = 157;

    /**
     * Local condition encountered when a new client is attempting to connect
     * to the broker and the number of unique IP addresses allowed to
     * connect has been exceeded.
     */
    public final static int ERROR_ID_EIPAddressLimitExceeded = 158;


    /**
     * Local condition caused by the offset and length arguments of a SubscriptionEnvelope
     * being outside of the message body
     */
    public final static int ERROR_ID_EInvalidBufferOffset = 159; 

    /**
     * Local condition encountered when a message was corrupted en route or
     * in a message store file.
     */
    public final static int ERROR_ID_EChecksumError = 160;

    /** There is an invalid Realm Implementation. */
    public final static int ERROR_ID_EInvalidRealmImpl = 161; 

    /** 
     * No subscriber was found for a request.
     */
    public final static int ERROR_ID_ENoSubscribersFound = 162; 

    /**  
     * A virtual clock value is older than expected.
     */ 
    public final static int ERROR_ID_EOldVirtualClockException = 163; 

    /** 
     * The operation was cancelled.
     */ 
    public final static int ERROR_ID_EOperationCancelled = 164; 

    /**<br>Problems with an archive.  The archive may be corrupt or incomplete.</br>*/ 
    public final static int ERROR_ID_EArchiveException = 165; 

    /**
     * Network failure.
     */
    public final static int ERROR_ID_ENetworkFailure_166 = 166;

    /**
     * Local condition encountered when a timeout occurs.
     */
    public final static int ERROR_ID_ETimeout = 167;

    /**
     * Transaction failure.
     */
    public final static int ERROR_ID_ETransactionFailure_168 = 168;

    /**
     * Transaction failure.
     */
    public final static int ERROR_ID_ETransactionFailure_169 = 169;

    /**
     * EInvalidUserId is raised when the user id is malformed.
     */
    public final static int ERROR_ID_EInvalidUserId = 170;

    /**
     * Network failure.
     */
    public final static int ERROR_ID_ENetworkFailure_176 = 176;

    /**
     * Network failure.
     */
    public final static int ERROR_ID_ENetworkFailure_177 = 177;

    /**
     * Server condition encountered when a client is redirected
     * to another broker. 
     */
    public final static int ERROR_ID_EBrokerRedirected = 181;

    /**
     * Server condition encountered when a client is
     * redirected to another broker on failover.
     */
    public final static int ERROR_ID_EBrokerFailoverRedirected = 182;

    /**
     * Broker error received when a transactional message fails 
     * as a result of one or more underlying failures.
     */
    public final static int ERROR_ID_EBrokerTxnFailure = 194;
    
    /**
     * ETxnCommitPublishFailed is raised when 
     * a commit fails to publish a transaction message.
     */
    public final static int ERROR_ID_ETxnCommitPublishFailed = 195;

    /**
     * ETxnSequenceError is raised when a out of sequence transaction 
     * command is encountered in a channel transaction.
     */
    public final static int ERROR_ID_ETxnSequenceError = 196;
    
    
    /**
     * ETxnNotFound is raised when a transaction is not found.
     */
    public final static int ERROR_ID_ETxnNotFound = 197;

    /**
     * ETxnAccessViolation is raised when a message doesn't belong
     * to the transaction of the session.
     */
    public final static int ERROR_ID_ETxnAccessViolation = 198;

    /**
     * ETxnAborted is raised when a transaction has been aborted.
     */
    public final static int ERROR_ID_ETxnAborted = 199;

    /**
     * This error is thrown when we try to preform some action on a closing connection. 
     */
    public final static int ERROR_ID_EConnectionClosing = 200;
      
    /**
     * Transaction failure.
     */
    public final static int ERROR_ID_ETransactionFailure = 201;

    
    /** EInvalidTTLException is raised when an invalid time-to-live is given.
     */
    public final static int ERROR_ID_EInvalidTTLException  = 221; 

    /**  This error should be received if an application tries to connect to
     *   a router and it fails to authenticate.
     */
    public final static int ERROR_ID_ERouterAuthenticationFailure = 301;

    /** AlreadyConnecting is thrown when a user tries to connect while
        a connection attempt is already in progress. */
    public final static int ERROR_ID_EAlreadyConnecting  = 302;

    /**
     * EFlowControlException is raised when a message fails
     * due to flow control.
     */
    public final static int ERROR_ID_EFlowControlException	= 311;

    /**
     * EXA Errors
     */
    public final static int ERROR_ID_EXAThereIsNoXidException	= 800;
    /**
     * Continues the 800 range introduced by the comment above ERROR_ID_EXAThereIsNoXidException,
     * so the three codes run from 800 to 802.
     */
    public final static int ERROR_ID_EXADuplicateXidException	= 801;
    public final static int ERROR_ID_EXAInvalidOperationException   = 802;

    /**
     * Invalid port.
     */
    public final static int ERROR_ID_EInvalidPort = 963;

    /**
     * The operation was interrupted.
     */
    public final static int ERROR_ID_EInterrupted = 999;

    /**
     * General content error.
     */
    public final static int ERROR_ID_EContentGeneralException		= 1200;

    /**
     * Raised when a message is read or written in a way that does not
     * match its type.
     */
    public final static int ERROR_ID_EMessageTypeMismatch			= 1205;

    /**
     * The evaluation license key has expired.
     */
    public final static int ERROR_ID_EExpiredEvaluationLicenseKey		= 1406;

    /**
     * Log file error.
     */
    public final static int ERROR_ID_ELogFileException			= 1407;


    /**
     * The broker was aborted.
     */
    public final static int ERROR_ID_EBrokerAborted 			= 1408;

    /**
     * Message format error.
     */
    public final static int ERROR_ID_EMessageFormatException            = 2000;

    /**
     * Database error.
     */
    public final static int ERROR_ID_EDatabaseException			= 2002;

    /**
     * These extend the 2000 range. 2001, 2004 and 2005 are not assigned in this class.
     */
    public final static int ERROR_ID_EBrokerNameTooLong                 = 2003;
    public final static int ERROR_ID_EInvalidConfiguration                 = 2006;
    public final static int ERROR_ID_EDatabaseNotExists                 = 2007;


    /**
     * Network failure.
     **/
    public final static int ERROR_ID_ENetworkFailure_2154                 = 2154;


    /**
     * These static final int literals are compile-time constants, so classes that use them get a
     * copy of the value when they are compiled. Changing any value here means recompiling every
     * class that uses it.
     */
    public final static int ERROR_ID_EUnknownPrincipal = 2300;
    
    public final static int ERROR_ID_EInvalidCipherSuiteException =2301;

    /**
     * The numeric suffix repeats the value, as in the suffixed network failure and transaction
     * failure names. Renumbering one of these means renaming it too, so the name and the value
     * stay equal.
     */
    public final static int ERROR_ID_EGeneralException_2500         = 2500;
    public final static int ERROR_ID_EGeneralException_2501         = 2501;
    public final static int ERROR_ID_EGeneralException_2502         = 2502;

    /**
     * 3002 and 3003 are not assigned in this class. The two general codes below also use a suffix
     * that must match their value.
     */
    public final static int ERROR_ID_EBrokerNotInActiveState        = 3000;
    public final static int ERROR_ID_EConnectionNotResumable        = 3001;
    public final static int ERROR_ID_EGeneralException_3004         = 3004;
    public final static int ERROR_ID_EGeneralException_3005         = 3005;

    /**
     * Failures in management interface.
     */

	public final static int ERROR_ID_EDuplicateClusterName 			    = 4000;
	/**
	 * Together with 4000 above, the management interface codes run from 4000 to 4012 and skip
	 * 4004. ERROR_ID_ESocketConfigException is set apart from them at 4020.
	 */
	public final static int ERROR_ID_ENoSuchCluster			    = 4001;
	public final static int ERROR_ID_EAlreadyInCluster			= 4002;
	public final static int ERROR_ID_ECycleFormed			    = 4003;
	public final static int ERROR_ID_EDuplicateBrokerName		    = 4005;
	public final static int ERROR_ID_EClusterNotEmpty		    = 4006;
	public final static int ERROR_ID_EBrokerNotIsolated		    = 4007;
	public final static int ERROR_ID_EUnknownCluster			= 4008;
	public final static int ERROR_ID_EUnknownBroker 			= 4009;
	public final static int ERROR_ID_EInterbrokerDisabled		    = 4010;
	public final static int ERROR_ID_ENoSuchBroker                      = 4011;
	public final static int ERROR_ID_EBrokerIsRunning                   = 4012;
       
       /*
         * Socket configuration error.
         */
        public final static int ERROR_ID_ESocketConfigException				    = 4020;
}
