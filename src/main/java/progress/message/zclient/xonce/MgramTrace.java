/*
 * Formats mgram and connection metadata into one colon-delimited diagnostic line and prints it to
 * standard output. Type codes and names come from two parallel arrays that a static block turns
 * into lookup maps at class load. diagnose picks type-specific details for each code, then
 * collects the socket id, application-user pair and subject through helpers that each handle a
 * Connection, an AgentConnection, or neither. MgramFilter uses typeToString, getSubject and
 * getApplicationId from here to evaluate its rules, so changes to these strings change which
 * filters match.
 */
package progress.message.zclient.xonce;

import java.io.IOException;
import java.util.Hashtable;

import progress.message.broker.AgentConnection;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.IClientContext;
import progress.message.msg.IErrorHandle;
import progress.message.msg.IFlowControlHandle;
import progress.message.msg.IMgram;
import progress.message.util.ArrayUtil;
import progress.message.zclient.BaseConnection;
import progress.message.zclient.Connection;

/**
 * Provides static methods used to obtain
 * diagnostic information about the mgram and connection
 * metadata that is formatted for output in diagnostic naming.<br>
 * <p>
 * Formatted mgram output is colon-delimited and looks like:
 * <pre>
 * caller:
 * socketid:
 * appname-username:
 * type[=typespecificinfo]:
 * guartrackingnum:
 * successor_state:
 * reply/request tracking:
 * :
 * subject
 * </pre>
 */
public class MgramTrace 
{


    /**
     * Type codes, in the order of the type names
     */
    private static byte[] typeCodes = {
        -2, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 11, 12, 13, 14, 16, 17, 18, 19, 20, 21, 23, 25
    };

    private static final int defaultMode = 1;

    /**
     * connect mgram subtypes
     */
    private static String[] connectSubtypeNames = {
        "ZERO",
        "CLIENT_HELLO_SUBTYPE",
        "BROKER_HELLO_SUBTYPE",
        "CLIENT_ID_SUBTYPE",
        "CHALLENGE_1_SUBTYPE",
        "CHALLENGE_2_SUBTYPE",
        "RESPONSE_SUBTYPE",
        "SUCCESS_SUBTYPE",
        "SEC_DISABLED_SUBTYPE",
        "BROKER_REDIRECTED_SUBTYPE"
    };

    /**
     * type names
     */
    private static String[] typeNames = {
        "TXN_FILE_EOF_MARKER",
        "ERROR",
        "PING",
        "CONNECT",
        "NORMAL",
        "ACK",
        "VERSION",
        "IB_CONVERT",
        "FLOW_CONTROL",
        "DISCONNECT",
        "TXN_REQUEST",
        "QUEUE_ACKFORWARD",
        "QUEUE_NORMAL",
        "QUEUE_GET",
        "QUEUE_ACK",
        "GR_CONVERT",
        "GR_ROUTEINFO",
        "BLOCK",
        "RESUME",
        "NACK",
        "FAILOVER_STATUS_NOTIFICATION",
        "IDR",
        "OPERATION"
    };

    /**
     * Keyed by type name and by boxed Byte code respectively; both are filled once by the static
     * block below and only read afterwards.
     */
    private static Hashtable stringToTypeMap = new Hashtable();
    private static Hashtable typeToStringMap = new Hashtable();

    static {
        // Pairs entry i of typeCodes with entry i of typeNames, so both arrays must keep the same
        // length and order; for example index 3 pairs code 1 with CONNECT. Adding a type means
        // inserting its code and name at the same position in each array.
        for(int i=0;i<typeCodes.length;i++) {
            Byte key = new Byte(typeCodes[i]);
            typeToStringMap.put(key,typeNames[i]);
            stringToTypeMap.put(typeNames[i],key);
        }
    }

    public static byte stringToType(String printableType)
    {
        Byte val = (Byte) stringToTypeMap.get(printableType);
        // Names not present in the table map to -1.
        if(val == null) return -1;
        return val.byteValue();
    }

    public static String typeToString(byte type)
    {
        String errVal = "???";
        // Looks up by boxed Byte value; a code missing from typeCodes yields null from the
        // Hashtable rather than a name.
        return (String) typeToStringMap.get(new Byte(type));
    }

    /**
     * Print a mgram out using standard colon-delimited
     * zclient format.
     */
    public static void diagnose(String caller,
                                BaseConnection bconn,
                                IMgram msg)
    {

        // The table name is the base of the type field; the switch below appends type-specific
        // details to it.
        String type = MgramTrace.typeToString(msg.getType());
        String guarTrackingNum = "";
        String replyRequestTracking = "";
        String successorState = "";

        // Case labels are the numeric codes from typeCodes, so by the tables 1 is CONNECT, 21
        // FAILOVER_STATUS_NOTIFICATION, 3, 14 and 20 are ACK, QUEUE_ACK and NACK, 8 TXN_REQUEST,
        // -1 ERROR, 6 FLOW_CONTROL, 4 VERSION, 18 and 19 BLOCK and RESUME, 16 GR_CONVERT, 7
        // DISCONNECT, 0 PING, 23 IDR and 25 OPERATION.
        switch(msg.getType()) {
            case 1:
              type += "=" + getConnectSubtype(msg);
              break;
            case 21:
                type += "=" + msg.getFailoverStatusNotificationHandle().summaryString();
                break;
            case 3: 
            case 14:
            case 20:
                // Ack-style mgrams report the ack handle's tracking number and client id; the
                // guaranteed tracking number is added only when the mgram is guaranteed.
                type += "=" + msg.getAckHandle().getTrackingNumber()
                        + ":CLIENTID:" + msg.getAckHandle().getClientID();
                if(msg.isGuarenteed()) 
                    guarTrackingNum = "GUAR=" + msg.getGuarenteedTrackingNum();
                break;
            case 8:
                {
                    // The TXN_REQUEST payload is read as a short at offset 0 (chained only when it
                    // equals 1), an int at offset 2 and an int at offset 6, with pos advanced by 2
                    // and then 4. For example a payload starting with short 1 and ints 5 and 42
                    // gives "TXN_REQUEST=5,chained=true,tid=42".
                    int pos = 0;
                    byte payload[] = msg.getPayload();
                    boolean chained = ArrayUtil.readShort(payload,pos) == 1;
                    pos += 2;
                    int controlledTypeVal = ArrayUtil.readInt(payload,pos);
                    pos += 4;
                    int tid = ArrayUtil.readInt(payload,pos);
                    type += "=" + controlledTypeVal + ",chained=" + chained + ",tid=" + tid;
                }
                // Unlike the ack case, the guaranteed tracking number is added here without
                // checking isGuarenteed().
                guarTrackingNum = "GUAR=" + msg.getGuarenteedTrackingNum();
                replyRequestTracking = describeReplyTracking(msg);
                break;
            case -1:
                IErrorHandle eh = msg.getErrorHandle();
                // ERROR and FLOW_CONTROL details follow a comma instead of '='.
                type += ",errcode=" + eh.getErrCode() + ",errinfo=" + eh.getErrInfo();
                break;
            case 6:
                IFlowControlHandle fc = msg.getFlowControlHandle();
                type += ",minpri=" + fc.getMinPriority();
                break;
            case 4:
                type += "=" + msg.getVersion();
                break;
            case 18:
            case 19:
                replyRequestTracking = describeReplyTracking(msg);
                type += "=" + msg.getQueueFlowControlHandle().getFlowDestination();
                break;
            case 16:
                // GR_CONVERT reports the 8-byte long at the start of the payload as its subtype.
                long cid = ArrayUtil.readLong(msg.getPayload(),0);
                type += ",subtype=" + cid;
                break;
            case 7:
                guarTrackingNum = "GUAR=" + msg.getGuarenteedTrackingNum();
                break;
            case 0:
                // PING returns before anything is printed, so pings never produce a trace line.
                return; // skip
            case 23:
                type += "=" + msg.getIDRHandle().summaryString();
                break;
            case 25:
                try {
                    // Each known operation type appends its label and the first long read from the
                    // payload stream; type 3 also takes the first mgram in the operation's list
                    // and reports that target's tracking number and successor state.
                    switch(msg.getOperationHandle().getOperationType())
                    {
                        case 1:
                            type += "=FIRST_MSG_NOTIFICATION-" + msg.getPayloadDataInputStreamHandle().readLong();
                            break;
                        case 2:
                            type += "=LAST_MSG_NOTIFICATION-" + msg.getPayloadDataInputStreamHandle().readLong();
                            break;
                        case 3:
                            type += "=SINGLE_TARGET_MSG:TARGET=" 
                                    + msg.getPayloadDataInputStreamHandle().readLong();
                            IMgram target = (IMgram) msg.getOperationHandle().getMgramList().getFirst();
                            guarTrackingNum = "GUAR=" + target.getGuarenteedTrackingNum();
                            successorState = "SUCC=" + target.isSuccessor();
                            break;
                        case 15:
                            type += "=CWADS_PING-" + msg.getPayloadDataInputStreamHandle().readLong();
                            break;
                        case 16:
                            type += "=CWADS_PING_REPLY-" + msg.getPayloadDataInputStreamHandle().readLong();
                            break;
                        case 20:
                            type += "=REMOTE_RESTORE_PHASES_DONE-" + msg.getPayloadDataInputStreamHandle().readLong();
                            break;
                        case 17:
                            type += "=CWADS_LIST_XFER_OP-" + msg.getPayloadDataInputStreamHandle().readLong();
                            break;
                        case 18:
                            type += "=CWADS_LIST_XFER_REPLY_OP-" + msg.getPayloadDataInputStreamHandle().readLong();
                            break;
                        case 19:
                            type += "=CWADS_INFO_OP-" + msg.getPayloadDataInputStreamHandle().readLong();
                            break;
                        default:
                            type += "=UNKNOWN OPERATION";
                            break;
                    }
                } catch(IOException ioe) {
                    // The IOException goes to standard error and the switch breaks normally, so
                    // the line is still printed with whatever type text was built.
                    System.err.println("Error Tracing operation mgram!");
                    ioe.printStackTrace();
                }
                break;
            default: 
                // Every other type, such as NORMAL or QUEUE_NORMAL, reports the guaranteed
                // tracking number, successor state and request/reply tracking.
                guarTrackingNum = "GUAR=" + msg.getGuarenteedTrackingNum();
                successorState = "SUCC=" + msg.isSuccessor();
                replyRequestTracking = describeReplyTracking(msg);
                break;
        }

        // These fields are gathered after the switch for every type except PING; the printed line
        // leaves an empty field between the tracking field and the subject.
        String socketId = getSocketId(bconn);
        String appUser = MgramTrace.getApplicationId(bconn,msg) + "-" + MgramTrace.getUserId(bconn,msg);
        String subjectOrErrorInfo = getSubject(msg);


        // caller : socketId : appId-user : type[=typespecific] : guar tracking # : successor status : request/reply tracking : : subject


        System.out.println(caller
                           + ":" +   socketId 
                           + ":" + appUser
                           + ":" + type
                           + ":" + guarTrackingNum
                           + ":" + successorState
                           + ":" + replyRequestTracking
                           + ":" + ":" // extra param
                           + subjectOrErrorInfo
                           );


    }
    

    /**
     * Return the printable subtype of a connect mgram.
     */
    public static String getConnectSubtype(IMgram conn)
    {
        // The subtype is the first payload byte; values outside 0 to 9 are printed as raw numbers,
        // so a byte of 12 yields "12" and -3 yields "-3". Only subtype 1 gets the extended hello
        // options appended.
        byte subtypeVal = conn.getPayload()[0];

        // If the subtype val is something we don't know about,
        // return the subtypeval
        if(subtypeVal < 0 || subtypeVal > (connectSubtypeNames.length - 1))
            return Integer.toString(subtypeVal);
        // otherwise return the specific subtype
        
        if(subtypeVal == 1) return connectSubtypeNames[subtypeVal] + getExtendedHelloOptions(conn);

        return connectSubtypeNames[subtypeVal];
    }

    /**
     * Get the socket id associated with this connection
     */
    public static String getSocketId(BaseConnection bconn)
    {
        // Stays -1 when the connection is neither a Connection nor an AgentConnection.
        long sid = -1;

     
        if(bconn instanceof Connection) {
            Connection conn = (Connection) bconn;
            sid = conn.getSocketId();
        }
        // the cast through Object is needed since AgentConnection is not a BaseConnection type
        if((Object) bconn instanceof AgentConnection) 
            sid = ((AgentConnection) (Object) bconn).getSocketId();
    
        return Long.toString(sid);
    }

    /**
     * For connect mgrams identified as type 'client-hello',
     * the following string is returned: <code>,lb=<false|true>,ft=<false|true>,resume=<false|true></code>.  Note
     * that if the options have not been set up, the call always
     * returns <code>false</code>.
     */
    public static String getExtendedHelloOptions(IMgram connection)
    {
        boolean lb = false;
        boolean ft = false;
        boolean resume = false;
        // Options are read as a short at payload offset 2 only when the payload is longer than 2
        // bytes; bit 1 is lb, bit 2 ft and bit 4 resume, so options 5 gives
        // ",lb=true,ft=false,resume=true".
        if(connection.getPayload().length > 2)
        {

            short options = ArrayUtil.readShort(connection.getPayload(),2);
            lb = (options & 1) > 0;
            ft = (options & 2) > 0;
            resume = (options & 4) > 0;

        }

        return ",lb=" + lb + ",ft=" + ft + ",resume=" + resume;
    }

    public static String getApplicationId(BaseConnection conn,
                                          IMgram msg)
    {
        
        // Returns "???" when the connection is neither type, which is the value MgramFilter then
        // searches for its appid text.
        if(conn instanceof Connection) return ((Connection) conn).getApplicationId();
        if((Object) conn instanceof AgentConnection) return getAgentAppId((AgentConnection) (Object) conn, msg);
        return "???";
    }

    public static String getSubject(IMgram msg)
    {

        String subject = new String("");

        try {
            // CONNECT mgrams (code 1) skip the subject lookup; any throwable or null subject
            // becomes the empty string, so callers always get a non-null result.
            switch(msg.getType()) {
              case 1: break;
              default: subject = msg.getSubject();
            }
            

        } catch(Throwable t) {
            subject = "";
        }
        
        if(subject == null) subject = "";

        return subject;
    }

    /**
     * Get the user id of the client behind the connection
     */
    private static String getUserId(BaseConnection conn, IMgram msg)
    {
        
        // A Connection supplies its uid directly; an AgentConnection resolves the client
        // registered for the message's channel, and gets "UNREGISTERED" when none is registered or
        // the lookup throws.
        if(conn instanceof Connection) {
           return ((Connection) conn).getSecurityContext().getUid();   
        }
        if((Object) conn instanceof AgentConnection) {
            long clientId = ((AgentConnection) (Object) conn).getClientId(msg.getChannel());

            try {
                IClientContext ctx = AgentRegistrar.getAgentRegistrar().getClient(clientId);
                if(ctx == null) return "UNREGISTERED";
                return ctx.getUid();
            } catch(Exception e) {
                return "UNREGISTERED";
            }
        }
           
        return "???";
    }

    private static String getAgentAppId(AgentConnection conn,
                                        IMgram msg)
    {
        /* The message is coming from an agent connection. In this case
            the currently registered client is used, if any. otherwise "UNREGISTERED" is returned. */
        long clientId = ((AgentConnection) conn).getClientId(msg.getChannel());    

        try {
            IClientContext ctx = AgentRegistrar.getAgentRegistrar().getClient(clientId);
            if(ctx == null) return "UNREGISTERED";
            return ctx.getAppid();
        } catch(Exception e) {
            return "UNREGISTERED";
        }


    }

    /**
     * Return a printable request/reply tracking expression based
     * on the input tracking value.
     */
    private static String describeReplyTracking(IMgram msg)
    {
        // isReply is tested before isRequest; when neither holds the result stays empty.
        String prefix = "REQUEST/REPLY=";
        String result = "";
        try {
            if(msg.isReply()) {
                prefix = "REPLY=";
                // Masking with 0xFFFFFFFFL prints the low 32 bits as an unsigned value, so a
                // tracking value of -1 prints as 4294967295.
                result = prefix + (msg.getReplyTracking() & 0xFFFFFFFFL);
            } else if(msg.isRequest()) {
                prefix = "REQUEST=";
                result = prefix + (msg.getReplyToAddressTracking() & 0xFFFFFFFFL);
            }
        } catch(Throwable t) {
            // The prefix reflects the last branch reached before the throwable, so a failure
            // inside the reply branch prints "REPLY=???".
            result = prefix +  "???";
        }
        return result;
    }


}
