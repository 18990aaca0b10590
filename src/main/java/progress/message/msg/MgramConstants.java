package progress.message.msg;

public class MgramConstants
{
    /**
     * version of messages supported by the current code
     */
    public static final byte CURR_VERSION = 25;
    /**
     * Oldest message version still accepted alongside CURR_VERSION; with 25 and 24 the supported
     * range is exactly those two versions.
     */
    public static final byte LAST_SUPPORTED_VERSION = 24;
    
    /**
     * Size of buffered ream for outputing messages ~30K
     */
    public static final int OUTPUT_BUFFER_SIZE = 1024 * 30;

    /**
     * Variable field types in MgramData: string, fixed or variable length data
     * AF_NONE = none
     * AF_STRING = UTF String
     * AF_FIXED = Fixed data portion of the payload
     * AF_VAR = variable data portion of the payload
     */
    public static final int AF_NONE   = 0;
    public static final int AF_STRING = 1;
    public static final int AF_FIXED  = 2;
    public static final int AF_VAR    = 3;

    /**
     * EOF marker written at the end of transaction files.
     */
    public static final byte TXN_FILE_EOF_MARKER_TYPE = (byte)-2;

    public static final byte ERROR_TYPE = (byte)-1;
    
    public static final byte PING_TYPE = 0;
    public static final byte CONNECT_TYPE = 1;
    public static final byte NORMAL_TYPE = 2;
    public static final byte ACK_TYPE = 3;
    public static final byte VERSION_TYPE = 4;
    /**
     * Type values are not contiguous: 9, 10 and 15 are unassigned and the queue receiver types
     * jump to 30 and 31, so a new type must be checked against every value here, not just the last
     * one.
     */
    public static final byte IB_CONVERT_TYPE = 5;	        
    public static final byte FLOW_CONTROL_TYPE = 6;
    public static final byte DISCONNECT_TYPE = 7;
    public static final byte TXN_REQUEST_TYPE = 8;
    public static final byte QUEUE_ACKFORWARD_TYPE = 11;
    public static final byte QUEUE_NORMAL_TYPE = 12;
    public static final byte QUEUE_GET_TYPE = 13;
    public static final byte QUEUE_ACK_TYPE = 14;
    public static final byte QUEUE_OPEN_REMOTE_RECEIVER = 30;
    public static final byte QUEUE_CLOSE_REMOTE_RECEIVER = 31;
    public static final byte GR_CONVERT_TYPE = 16;	        
    public static final byte GR_ROUTEINFO_TYPE = 17;	        
    public static final byte BLOCK_TYPE = 18;	        
    public static final byte RESUME_TYPE = 19;	        
    public static final byte NACK_TYPE = 20;
    /**
     * OPERATION_TYPE and STATE_EVENT_TYPE share values 25 and 24 with CURR_VERSION and
     * LAST_SUPPORTED_VERSION, but these name message types, not versions.
     */
    public static final byte FAILOVER_STATUS_NOTIFICATION_TYPE = 21;
    public static final byte FT_CONVERT_TYPE = 22;

    /**
     * Message type for In-doubt-resolution of transactions.
     */
    public static final byte IDR_TYPE = 23;
    
    /**
     * Message type for sending state-event in the message-payload
     */
    public static final byte STATE_EVENT_TYPE = 24;
    
    /**
     * Message type for sending SANYL operations such as pause and resume server/brokers/connectionfactories/destinations
     * endPauseAll, endResumeAll, pauseServerAll and resumeServerAll
      */
     public static final byte OPERATION_TYPE   =       25;
      
    /**
     * Message type for transaction requests with multiple resources
     */
    public static final byte EXTENDED_TXN_REQUEST_TYPE   =       26;
     
    public static final byte USER_PRIORITIES = (byte) 10;
    /**
     * User priorities run 0 to 9; with USER_PRIORITIES at 10 this evaluates to 9.
     */
    public static final byte MAX_USER_PRIORITY = USER_PRIORITIES - 1;
    
    /**
     * System priorities sit above every user priority: HIGH is 10, ACK is 11, and MAX,
     * FLOW_CONTROL and PING all share 12, so flow control and pings are never outranked by user
     * traffic.
     */
    public static final byte MAX_PRIORITY = MAX_USER_PRIORITY + 3;
    public static final byte NORMAL_PRIORITY = 0;
    public static final byte HIGH_PRIORITY = MAX_USER_PRIORITY + 1;
    public static final byte ACK_PRIORITY = MAX_USER_PRIORITY + 2;
    public static final byte FLOW_CONTROL_PRIORITY = MAX_USER_PRIORITY + 3;
    public static final byte PING_PRIORITY = MAX_USER_PRIORITY + 3;

    public final static int RTE_BROKER     = 0;
    public final static int RTE_LOCAL      = 1;
    public final static int RTE_COLLECTIVE = 2;
    /**
     * Equals 7, the bits 1, 2 and 4 combined, while RTE_LOCAL is 1 and RTE_COLLECTIVE is 2.
     */
    public final static int RTE_GLOBAL     = 1 + 2 + 4;
    
    /** Mask bit for Load Balancing **/
    public static final short LOAD_BALANCING_MASK = 1;
    
    /** Mask bit for Fault Tolerant MgramConverter **/
    public static final short FAULT_TOLERANCE_MASK = 2;
    
    /** Mask bit for Resume Connection **/
    public static final short RESUME_CONNECTION_MASK = 4;
  
    // Constants for passing in the Hashtable set on an mgram.
    public static String SECURE_INPUT_STREAM   = "SecureInputStream";
    /**
     * These keys and the mask bytes below are public static but not final, so any code can
     * reassign them at runtime.
     */
    public static String SECURE_OUTPUT_STREAM  = "SecureOutputStream";
    public static String TTE_TTL_CONVERT       = "TteTtlConvert";
    public static String CLIENT_SECURITY_CONTEXT = "ClientSecurityContext";
    public static String MESSAGE_PROTECTION    = "MessageProtection";
    public static String MGRAM_STATUS_LISTENER = "MgramStatusListener";
    public static String CAN_BE_ENCRYPTED = "CanBeEncrypted";
    public static String IGNORE_SECURITY = "IgnoreSecurity";
    
    // Dest type mask values
    public static final int TYPE_PTP = 0;
    public static final int TYPE_PUBSUB = 1;
    
    // In Doubt Resolution Request types
    public static final byte IDR_REQ = 1;
    public static final byte IDR_RSP = 2;
    public static final byte IDR_ACK = 3;
    /**
     * Upper bound on acks and destination-not-responding entries carried in a single message.
     */
    public static final int MAX_ACKS_AND_DNRS_PER_MSG = 2000;
    
    // Common
    public static byte MASK_CATEGORY  = 0x01;

    // Category
    public static byte MASK_PTP_VAL   = 0x01;
    /**
     * The category bit (0x01) set means point-to-point and clear means pub/sub; the list-type bit
     * (0x02) set means DNR and clear means unconfirmed guaranteed acks. The two bits are
     * independent and can be OR-ed together, e.g. 0x03 is a PTP DNR list.
     */
    public static byte MASK_PUBSUB_VAL = 0x00;

    // List type 
    public static byte MASK_LIST_TYPE  = 0x02;

    // List type (category of acks)
    // Unconfirmed guaranteed acks
    public static byte MASK_UGA_VAL  = 0x00;
    // Destination not responding
    public static byte MASK_DNR_VAL  = 0x02;
    
}
