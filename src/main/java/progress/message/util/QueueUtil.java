/*
 * Builds the subject strings used for queues and queue clients, and holds the shared string, short
 * and int constants for admin operation suffixes, receive modes, queue types, queue property keys
 * and error codes. A queue name is turned into a subject by prefixing QROOT, so the security
 * subject and the match vector are always derived from the same "$Q."-prefixed string. Client
 * subjects are built in two layers, the prefix from destination id and the second argument, then a
 * dotted subject appended.
 */
package progress.message.util;

import progress.message.zclient.SessionConfig;
import progress.message.zclient.SubjectUtil;

public abstract class QueueUtil
{
    public static final String QROOT = "$Q.";
    public static final String SYS_QUEUE_PREFIX =  "SonicMQ.";
    public static final String TEMP_QUEUE_QUALIFIER = "TemporaryQueues";
	/**
	 * Concatenation of constants only, so this is itself a compile-time constant.
	 */
	public static final String TEMP_QUEUE_PREFIX = "$ISYS.USERS." + TEMP_QUEUE_QUALIFIER + ".";
	public static final String  SETQUEUE = ".setQueue";
	public static final String  DELQUEUE = ".delQueue";
	public static final String  GETQUEUES = ".getQueues";
	public static final String  CLEARQUEUE = ".clearQueue";
    public static final String  SETQRETRIEVETHRESHOLD = ".setQueueRetrieveThreshold";
    public static final String  SETQSAVETHRESHOLD = ".setQueueSaveThreshold";
    public static final String  SETMAXQUEUESIZE = ".setMaxQueueSize";
    /**
     * Unlike the other strings this comes from a method call, so it is computed once when
     * QueueUtil is initialized rather than inlined at use sites.
     */
    public static final String PREFIX =  SessionConfig.getAdminPrefix("*","*");
    public static final String OPENRECEIVER = ".openReceiver";
    public static final String CLOSERECEIVER = ".closeReceiver";
    public static final String OPENBROWSER = ".openBrowser";
    public static final String CLOSEBROWSER = ".closeBrowser";
    public static final String OPENSENDER = ".openSender";
    public static final String SETTEMPQUEUE = ".setTempQueue";
    public static final String DELTEMPQUEUE = ".delTempQueue";

    public static final short RECEIVE_TYPE = 1;
    public static final short RCVNOWAIT_TYPE = 2;
    public static final short BROWSE_TYPE = 3;
    
    public static final int SYSTEM_QUEUE_TYPE = 0;
    public static final int ADMIN_CREATED_QUEUE_TYPE = 1;
    public static final int TEMPORARY_QUEUE_TYPE = 2;
    
    public static final String QUEUE_TYPE = "queueType";
    public static final String WRITE_ONLY = "writeOnly";
    public static final String WRITE_EXCLUSIVE = "writeExclusive";
    public static final String READ_ONLY = "readOnly";
    public static final String READ_EXCLUSIVE = "readExclusive";
    public static final String SAVE_THRESHOLD = "saveThreshold";
    public static final String RETRIEVE_THRESHOLD = "retrieveThreshold";
    public static final String MAX_QUEUE_SIZE = "maxQueueSize";
    public static final String GLOBAL_QUEUE = "global";
    public static final String CLUSTERED_QUEUE = "clustered";
    
    public static final int ERRCODE_GENERIC              = 0;
    public static final int ERRCODE_INVALID_SELECTOR     = 1;
    public static final int ERRCODE_UNAUTHORIZED_CLIENT  = 2;
    

    
    /**
     * Returns the match vector of the given queue name.
     */
    public static int[] queueNameToMatchVector(String qn)
    {
        // Uses the same QROOT prefix as queueNameToSecSubject, so "orders" is matched as
        // "$Q.orders".
        return SubjectUtil.computeMatchVector(QROOT + qn);
    }

    /**
     * Returns the security subject of the given queue name.
     */
    public static String queueNameToSecSubject(String qn)
    {
        return QROOT + qn;
    }    
       
    /**
     * Returns the queue client prefix for the given destination id.
     */
    public static String getQueueClientPrefix(String destId, String prnt)
    {
        // For destId "d1" and prnt "p" this gives "$QSYS.client.d1.p"; a null argument becomes the
        // text "null".
        return "$QSYS.client." + destId + "." + prnt;
    }

    /**
     * Returns the queue client subject built on the queue client prefix.
     */
    public static String getQueueClientSubject(String destId, String prnt, String subject)
    {
        // Continuing the example, subject "s" yields "$QSYS.client.d1.p.s".
        return getQueueClientPrefix(destId, prnt) + "." + subject;
    }    
}
