/*
 * Holds the client session's process-wide settings: protocol version numbers, subject and
 * application-id naming formats, buffer and timeout sizes, transaction error codes and localized
 * error strings, plus string helpers that build and take apart those subjects and ids. Most values
 * are static constants. The mutable static fields are filled by the static initializer from system
 * properties when the class loads, and sessionLoadConfig can later reset the port, the debug flags
 * and the wildcard characters. Builder methods such as createDurableAppid and getAdminPrefix
 * produce the formats that the matching getters parse back, so both sides must change together.
 */
package progress.message.zclient;

import java.io.PrintStream;

import progress.message.resources.prMessageFormat;
import progress.message.util.DebugState;

public final class SessionConfig
{
  public static boolean CONFIGURED = false;
  public static boolean DEBUG = false;
  public static boolean FLOW_DEBUG = false;   // Turns on message flow control debugging

  public static String DEBUG_NAME = null;
  public static String DEBUG_CALLBACK = null;

  /**
   * The static initializer reads this while the class initializes to decide whether to parse the
   * debug properties; setting it later does not undo that parsing.
   */
  public static boolean IN_BROKER = false;
  public static boolean BROKER_EXITING = false;

  public static int PORT = 0;

  public static int BUFFER_SIZE = 0;

  public static String PKG = "progress.message.client";

  /**
   * The current protocol version for sessions (this is the one that is used when creating new sessions).
   */
  public static final byte SESSION_VER_OLD_23 = 23;
  /**
   * Matches the last entry of SUPPORTED_CLIENT_SESSION_VERS below.
   */
  public static final byte SESSION_VER        = 25;
  public static final String RELEASE_NAME     = Version.RELEASE_NAME;
  public static final short MAJOR_VERSION     = 5;
  public static final byte MINOR_VERSION      = 0;
  public static final int BUILD_NUMBER        = 800;
   // supported session versions on the client side
  public static final byte[] SUPPORTED_CLIENT_SESSION_VERS = { 22, 23, 24, 25 };

  /**
   * Minimum session versions for individual features: a session at SESSION_VER 25 meets every one
   * of these thresholds, while a version-23 session meets none of them, since the lowest threshold
   * is 24.
   */
  public static final byte EARLIEST_REMOTE_PUBSUB_VERSION = 25;
  public static final byte EARLIEST_WILDCARD_ROUTES_VERSION = 25;
  public static final byte EARLIEST_FT_VERSION_SESSION_VERS = 25;
  public static final byte EARLIEST_CWADS_VERSION_SESSION_VERS = 25;
  public static final byte SELECTOR_AT_BROKER_SESSION_VERS = 24;
  public static final byte EARLIEST_OPEN_QUEUERECEIVER_OPTIMIZATION_VER = 24;

  // release and build numbers.
  public static final String RELEASE = prMessageFormat.format(
                                         prAccessor.getString("STR142"),
                                         new Object[]{Short.toString(MAJOR_VERSION),
                                                      Byte.toString(MINOR_VERSION),
                                                      Integer.toString(BUILD_NUMBER)});

  /**
   * ABS broker database version.
   */
  public static final int ABS_BROKER_DB_VERSION = 500001;


  /**
   * REL broker database version.
   */
  public static final int REL_BROKER_DB_VERSION = 0;



  /**
   * Resolved through prAccessor when the class initializes, like every other localized string
   * here, so the text is fixed for the life of the loaded class.
   */
  public static final String APP_NAME = prAccessor.getString("STR143");
  public static final String COPYRIGHT = prAccessor.getString("STR144");

  public final static String ISYS        = "$ISYS";
  public final static String SYS         = "$SYS";
  public final static String QSYS        = "$QSYS";
  public final static String USERS       = "USERS";
  /**
   * Evaluates to "$ISYS.USERS"; directed subjects and the temporary destination prefixes are built
   * on it.
   */
  public final static String USERS_PREFIX = ISYS + "." + USERS;
  /**
   * Evaluates to "$ISYS.admin"; getUidFromAdminSubject and getAppidFromAdminSubject skip exactly
   * this many characters plus one dot, without checking that the prefix is actually present.
   */
  public final static String ADMIN_PREFIX   = ISYS + ".admin";

  // for JMS
  public  static final String JMS_CONNECTION_APPID_SUFFIX =
    "$CONNECTION$";
  public  static final String JMS_SESSION_APPID_SUFFIX =
    "$SESSION$";
  public  static final String JMS_QUEUE_RECEIVER_APPID_SUFFIX =
    "$QR$";
  public  static final String JMS_QUEUE_BROWSER_APPID_SUFFIX =
    "$QB$";
  public  static final String JMS_DURABLE_APPID_PREFIX =
    "$DURABLE$";
  public  static final String JMS_NONDURABLE_APPID_PREFIX =
    "$NONDURABLE$";
  public  static final String JMS_TEMPORARY_QUEUE_APPID_SUFFIX =
    "TemporaryQueues";
  public  static final String JMS_TEMPORARY_TOPIC_APPID_SUFFIX =
    "TemporaryTopics";
  public  static final String JMS_CONNECTION_CONSUMER_APPID_SUFFIX =
    "$CC$";
  /**
   * Begins with the "$DURABLE$" text, so appids that createDurableAppid builds with it also pass
   * the "$DURABLE$" containment checks in the durable getters.
   */
  public  static final String JMS_DURABLE_CC_APPID_SUFFIX =
    "$DURABLE$$CC$";
  public  static final String JMS_TOPIC_CC_APPID_SUFFIX =
    "$CC$$TS$";
  public  static final String JMS_QUEUE_CC_APPID_SUFFIX =
    "$CC$$QR$";
  /**
   * Evaluates to "$ISYS.USERS.TemporaryQueues"; the full prefix below puts "$Q." in front of it.
   */
  public  static final String JMS_TEMPORARY_QUEUE_PREFIX =
    ISYS + "." + USERS + "." + JMS_TEMPORARY_QUEUE_APPID_SUFFIX;
  public  static final String JMS_TEMPORARY_TOPIC_PREFIX =
    ISYS + "." + USERS + "." + JMS_TEMPORARY_TOPIC_APPID_SUFFIX;
  public  static final String JMS_TEMPORARY_QUEUE_FULL_PREFIX =
    "$Q." + JMS_TEMPORARY_QUEUE_PREFIX;


  public final static String REPLY_OP    = "reply";
  public final static int    REPLY_SCODE = -1836570336;
  public final static String QOPCACHE_OP    = "QopCache";
  public final static int    QOPCACHE_SCODE = -434361444;
  public final static String SWIZZLE_OP    = "Swizzle";
  public final static int    SWIZZLE_SCODE = -54234532;

  public final static String RNI_DLL_FILE     = "ohmsbroker";
  public final static String JNI_DLL_FILE     = "ohbroker";
  public final static String NETWARE_NLM_FILE = "broker";

  public static final String RootSubject      = "$SonicMQ-Root-Subject";


  /**
   * Every log and logln call goes through this method, so changing it redirects all output written
   * by this class.
   */
  public static PrintStream getLog()
  {
    return System.out;
  }

  /**
   * Prints without a newline and then flushes, so partial-line output shows at once instead of
   * waiting in the stream buffer.
   */
  public static void log(String s)
  {
    getLog().print(s);
    getLog().flush();
  }

  public static void logln(String s)
  {
    getLog().println(s);
  }

  /**
   * Packs two 32-bit subject codes into one long: the client id's code is shifted into the high 32
   * bits, and the user id's code is masked to its low 32 bits so a negative value cannot
   * sign-extend over the high half. For example, a client code of 1 and a user code of -1 give
   * 0x00000001FFFFFFFF. Both arguments must be non-null because their lengths are read.
   */
  public final static long stringToClientId(String uid, String cid)
  {
    // client id code in the high word, user id code in the low word
    return ((long) SubjectUtil.computeSCode(cid, 0, cid.length()) << 32)
           | (SubjectUtil.computeSCode(uid, 0, uid.length()) & 0xFFFFFFFFL);
  }

  /**
   * Builds "$ISYS.admin.<app>.<id>"; the two parse helpers below read back the first and the
   * second level after the prefix.
   */
  public final static String getAdminPrefix(String app, String id)
  {
    return SessionConfig.ADMIN_PREFIX + "." + app + "." + id;
  }
  /**
   * Same shape under "$SYS.admin". The parse helpers skip the length of "$ISYS.admin", so they
   * only fit subjects from getAdminPrefix.
   */
  public final static String getUserAdminPrefix(String app, String id)
  {
    return SessionConfig.SYS + ".admin." + app + "." + id;
  }
  /**
   * Returns the level right after "$ISYS.admin.": for "$ISYS.admin.u1.a1.x", i is 12 and the next
   * dot is at 14, giving "u1". A further dot must follow that level; otherwise indexOf returns -1
   * and substring throws StringIndexOutOfBoundsException.
   */
  public final static String getUidFromAdminSubject(String adminSubject)
  {
    int i = ADMIN_PREFIX.length() + 1;
    return adminSubject.substring(i, adminSubject.indexOf(".", i));
  }
  /**
   * Skips the prefix, the first level and both dots, then reads up to the next dot: for
   * "$ISYS.admin.u1.a1.x", i is 11 + 1 + 2 + 1 = 15 and the result is "a1". A dot must also follow
   * this level, so "$ISYS.admin.u1.a1" on its own throws.
   */
  public final static String getAppidFromAdminSubject(String adminSubject)
  {
    int i = ADMIN_PREFIX.length() + 1 + getUidFromAdminSubject(adminSubject).length() + 1;
    return adminSubject.substring(i, adminSubject.indexOf(".", i));
  }

  public final static String getClientPrefix()
  {
    return SessionConfig.SYS + "." + "client" + ".";
  }

  /**
   * A plain prefix test, so any subject starting with "$SYS" counts, including one such as
   * "$SYSTEM.x"; a null subject throws NullPointerException.
   */
  public final static boolean isSystemSubject( String subj )
  {
    if( subj.startsWith(SessionConfig.SYS) ||
        subj.startsWith(SessionConfig.ISYS) ||
        subj.startsWith(SessionConfig.QSYS) )
      return true;
    else
      return false;
  }

  /**
   * Finds the session suffix anywhere in the appid, not only at its end; a null appid throws
   * NullPointerException.
   */
  public static boolean isJMSSession(String appid)
  {
        return appid.indexOf(JMS_SESSION_APPID_SUFFIX)>=0;
  }

  /**
   * Cuts at the last "$SESSION$", so "c1$SESSION$7" yields "c1". A null appid, or one without the
   * suffix, raises IllegalArgumentException instead.
   */
  public static String getConnectIDFromSessionAppID(String appid)
   {
        if ((appid==null)||(appid.indexOf(JMS_SESSION_APPID_SUFFIX)<0))
       throw new IllegalArgumentException(appid+" not a session appid");

    return appid.substring(0,
      appid.lastIndexOf(JMS_SESSION_APPID_SUFFIX));
   }

  /**
   * Returns the text before the last "$NONDURABLE$" marker. If the marker sits at the very start
   * of the appid, the result is an empty string.
   */
  public static String getConnectIDFromSubscriberAppid(String appid)
  {
    if ((appid==null)||(appid.indexOf(JMS_NONDURABLE_APPID_PREFIX)<0))
      throw new IllegalArgumentException(appid+" not a nondurable subscriber appid");
    return appid.substring(0, appid.lastIndexOf(JMS_NONDURABLE_APPID_PREFIX));
  }
  /**
   * Takes everything after the last '$' in the appid: for "$DURABLE$c1$sub", as built by
   * createDurableAppid, the result is "sub".
   */
  public static String getDurableSubNameFromAppid(String appid)
  {
    if ((appid==null)||(appid.indexOf(JMS_DURABLE_APPID_PREFIX)<0))
      throw new IllegalArgumentException(appid+" not a durable subscriber appid");
    return appid.substring(appid.lastIndexOf("$") + 1);
  }
  /**
   * Returns the text between the nine-character "$DURABLE$" prefix and the last '$':
   * "$DURABLE$c1$sub" gives substring(9, 11), which is "c1". A null client id, stored as empty,
   * comes back as an empty string.
   */
  public static String getDurableJMSClientIDFromAppid(String appid)
  {
    if ((appid==null)||(appid.indexOf(JMS_DURABLE_APPID_PREFIX)<0))
      throw new IllegalArgumentException(appid+" not a durable subscriber appid");
    return appid.substring(
      JMS_DURABLE_APPID_PREFIX.length(),
      appid.lastIndexOf("$"));
  }

  /**
   * Produces "<marker><clientID>$<durableSubName>" and uses the connection-consumer marker when
   * connectionConsumer is set. A null clientID is written as empty, so (null, "sub", false) gives
   * "$DURABLE$$sub", while a null durableSubName is appended as the text "null".
   */
  public static String createDurableAppid(
    String clientID,
    String durableSubName,
    boolean connectionConsumer)
  {
    String retval = null;
    if (connectionConsumer)
    {
      retval =
        JMS_DURABLE_CC_APPID_SUFFIX
        + ((clientID==null)?"":clientID)
        + "$"+durableSubName;
    }
    else
    {
      retval =
        JMS_DURABLE_APPID_PREFIX
        + ((clientID==null)?"":clientID)
        + "$"+durableSubName;
    }
    return retval;
  }

  /**
   * Joins seven dot-separated levels, "$ISYS.USERS.<broker>.<uid>.<appid>.<op>.<collective>". This
   * matches DIRECTED_SUBJ_NUM_LEVELS only as long as no argument contains a dot.
   */
  public final static String getDirectedSubject(
    String srcUID, String srcAppID, String op, String collectiveID,
    String broker)
  {
    return SessionConfig.USERS_PREFIX + "." + broker + "." + srcUID +
       "." + srcAppID + "." + op + "." + collectiveID;
  }

  /**
   * Gives the first three levels that getDirectedSubject produces for the same broker, so it
   * prefixes every directed subject built for that broker.
   */
  public final static String getDirectedSubjectPrefix(String broker)
  {
    return SessionConfig.USERS_PREFIX + "." + broker;
  }

  /**
   * Sets the three wildcard characters, which hold the char value zero until this runs because the
   * static initializer never assigns them. It also resets PORT to 2506 and both flags to false.
   */
  public static void sessionLoadConfig()
  {
    defaultDOT = '.';
    defaultSINGLELEVEL = '*';
    defaultMULTILEVEL = '#';
    PORT = 2506;
    DEBUG = false;
    CONFIGURED = false;
  }

  /**
   * Fixed at 56; nothing in this class assigns it after initialization.
   */
  private static int keyBits = 56;
  public static int getKeyBits()
  {
    return keyBits;
  }


  // Diagnostic level property; bits are interpreted as follows:
  // 0x0001 - print socket read/write
  public final static String PROPERTY_DIAGNOSTIC_LEVEL =
   "messaging.diagnosticLevel";
  public final static String DEFAULT_DIAGNOSTIC_LEVEL = "0";
  // Current thread name approach
  public final static String PROPERTY_DEBUG_THREAD_NAME =
    "messaging.debugThreadName";

  /**
   * Set by the static initializer from bit 0x0001 of the diagnostic level.
   */
  public static boolean LOG_CONNECTION_DIAGNOSTICS = false;

  public static final int ERROR_EXIT_CODE = 1;

  public static final int OUTPUT_BUFFER_SIZE = 250000;
  public static final int MIN_BUFFER_SIZE_PER_USER_PRIORITY = 5000;
  public static final int PRIORITY_OUTPUT_BUFFER_SIZE = 50000;
  public static final int INPUT_QUEUE_SIZE = 1000000;
  public static final int PRIORITY_INPUT_QUEUE_SIZE = 100000;
  public static final int IO_BUFFER_SIZE = 10240;
  public static final int IO_SECURITY_BUFFER_SIZE = 51200;

  /**
   * The vertical offset for Message Flow Control between full level and
   * the restart points.
   *
   * E.g., if a flow restart threshold is 10000 and FLOW_CONTROL_RESTART_THRESHOLD
   * has the default value of 1000, flow will resume when the output buffer goes
   * below 9000.
   *
   */
  public static int FLOW_CONTROL_RESTART_THRESHOLD = 1000;
  public static final int MAX_CLIENT_SUBJECT_CACHE = 500;

  public static String SSL_PROVIDER_CLASS =
    "progress.message.net.ssl.jsafe.jsafeSSLImpl";
  public static String KEY_STORE_CLASS =
    "progress.message.net.ssl.jsafe.jsafeKeyStore";

  /**
   * Null until the static initializer assigns the fixed markers.
   */
  public static String REQUEST_TMP_APPID = null;
  public static String TMP_APPID_PREFIX = null;
  public static boolean TCP_NODELAY = true;
  public static int DEFAULT_CHANNEL_TIMEOUT;
  public static int DEFAULT_RETRY_INTERVAL;
  public static int DEFAULT_RETRY_COUNT;
  public static int DEFAULT_WINDOW_SIZE;
  public static int DEFAULT_FRAGMENT_SIZE;

  public final static int    DIRECTED_SUBJ_NUM_LEVELS = 7;
  public final static int    DIRECTED_ADDR_LENGTH = 30;
  public final static int    DIRECTED_SUBJ_UID_LEVEL=3;
  public final static int    DIRECTED_SUBJ_APPID_LEVEL=4;
  public final static int    DIRECTED_SUBJ_COLLECTIVE_LEVEL=5;
  public final static int    DIRECTED_SUBJ_BROKER_LEVEL=6;
  public final static int    DIRECTED_SUBJ_OP_LEVEL=2;

  public static final String CLIENT_LANGUAGE = "us";
  public static final int DISCONNECT_TIMEOUT = 30;
  public static final int HTTP_PING_TIMEOUT = 30;
  public static final int HTTP_REQUEST_SIZE = 4096; // 0x1000 bytes (4K)

  /**
   * Transaction Op Error Codes.
   */
  public static final short TXN_SUCCESS                         = 0;
  public static final short TXN_PARAM_ERR                       = 1;
  public static final short TXN_NOT_FOUND                       = 2;
  public static final short TXN_SEQ_ERR                         = 3;
  public static final short TXN_ABORT                           = 4;
  public static final short TXN_REQDATA_ERR                     = 5;
  public static final short TXN_ACC_VIOL                        = 6;
  public static final short TXN_INDEX_ALREADY_EXISTS            = 7;
  public static final short TXN_DATABASE_EXCEPTION              = 8;
  public static final short TXN_INVALID_DATA                    = 9;
  public static final short TXN_INDICES_NOT_SUPPORTED           = 10;
  public static final short TXN_XA_DUPLICATE_XID                = 11;
  public static final short TXN_XA_NO_XID                       = 12;
  public static final short TXN_INDEX_ACTIVE                    = 13;
  public static final short TXN_INDEX_COMPLETE                  = 14;
  public static final short TXN_RECORD_NOT_FOUND                = 15;

  /**
   * Connect Refused Error Strings
   */
  public static final String CONNECT_UNKNOWN_CODE = prAccessor.getString("STR145");
  public static final String NOT_AVAILABLE   = prAccessor.getString("STR146");
  public static final String ARG_IS_NULL     = prAccessor.getString("STR148");
  public static final String NO_REQUEST      = prAccessor.getString("STR149");
  public static final String PARAM_IS_NULL   = prAccessor.getString("STR150");


  public static final String CANT_CONNECT_UNITOFWORK            = prAccessor.getString("STR151");
  public static final String CANT_DISCONNECT_UNITOFWORK         = prAccessor.getString("STR152");
  public static final String BAD_HOST_FORMAT                    = prAccessor.getString("STR153");
  public static final String CONNECT_MAX_EXCEEDED               = prAccessor.getString("STR154");
  public static final String CONNECT_LOW_LEVEL_ERR              = prAccessor.getString("STR155");
  public static final String CONNECT_DROPPED                    = prAccessor.getString("STR156");
  public static final String CONNECT_REJECTED                   = prAccessor.getString("CONNECT_REJECTED");
  public static final String CONNECT_EXCEPTION                  = prAccessor.getString("STR157");
  public static final String UNKNOWN_CODE                       = prAccessor.getString("STR158");
  public static final String UNKNOWN_REQ_CODE                   = prAccessor.getString("STR159");
  public static final String ERRMSG_TXN_ACC_VIOL                = prAccessor.getString("STR160");
  public static final String ERRMSG_TXN_SEQ_ERR                 = prAccessor.getString("STR161");
  public static final String REQ_TIMEOUT                        = prAccessor.getString("STR162");
  public static final String ADMIN_CLIENT_DEAD                  = prAccessor.getString("STR163");
  public static final String INVALID_BEG_TXN_REPLY              = prAccessor.getString("STR164");
  public static final String SUB_REQ_ERROR                      = prAccessor.getString("STR165");
  public static final String MALFORMED_EXCEPTION                = prAccessor.getString("STR166");
  public static final String IB_CONNECT_REFUSED                 = prAccessor.getString("STR167");

  public static final String MSG_TOO_LARGE                    =  prAccessor.getString("MSG_TOO_LARGE");
  public static final String MSG_BLOCKED_DUE_TO_FLOW_CONTROL  =  prAccessor.getString("QUEUE_DEST_BLOCKED");
  public static final String IP_ADDRESS_MAX_EXCEEDED          =  prAccessor.getString("IPAddressLimitExceeded");

  public static final String ERRMSG_QUEUE_NOT_FOUND             = prAccessor.getString("STR178");

  /**
   * Transaction subjects for monitoring
   */
  public static final String IN_DOUBT_TXN_SUBJ = "$SYS.TRANSACTION.IN-DOUBT";
  public static final String TXN_IDLE_TIMEOUT_SUBJ = "$SYS.TRANSACTION.IDLE_TIMEOUT";
  public static final int IN_DOUBT_TXT_SUBJ_QOP = 0;

  public static char defaultDOT;
   public static char defaultSINGLELEVEL;
   public static char defaultMULTILEVEL;

  /**
   * System property initialization
   */
  static
  {
    // Runs after every field initializer above, so the default passed here is the class name
    // already assigned to KEY_STORE_CLASS.
    KEY_STORE_CLASS = System.getProperty("KEY_STORE_CLASS",
                                         KEY_STORE_CLASS);

    REQUEST_TMP_APPID = "$RQSTTMPAPPID$";
    TMP_APPID_PREFIX = "$TMPAPPID$";

    // Assigned true first so it keeps that value when the property read is denied. Only the text
    // "FALSE", in any letter case, disables it, so "false" turns it off while "no" or "0" leave it
    // on.
    TCP_NODELAY = true;
    try {
      TCP_NODELAY = !System.getProperty("SonicMQ.TCP_NODELAY", "true").equalsIgnoreCase("FALSE");
    } catch( SecurityException se ) {
      logln("SonicMQ.TCP_NODELAY - Invalid property; permission denied");
    }

    // Settings for retry time/count
    DEFAULT_CHANNEL_TIMEOUT = 60000;                                            // 60 secs in millis
    DEFAULT_RETRY_INTERVAL = 10000;                                             // 10 secs in millis
    DEFAULT_RETRY_COUNT = 10;
    DEFAULT_WINDOW_SIZE = 10;                                                   // ACK window size
    DEFAULT_FRAGMENT_SIZE = 1024;                                               // MAX Fragment size

    // Starts at 0, so an unparsable property caught below keeps the default level; for example
    // "abc" logs a warning and leaves dl at 0.
    int dl = 0;
    try {
      dl = Integer.parseInt(System.getProperty(PROPERTY_DIAGNOSTIC_LEVEL,DEFAULT_DIAGNOSTIC_LEVEL));
    } catch (NumberFormatException nfe){
      logln("Invalid diagnostic level; using default");
    } catch( SecurityException se ) {
      // A denied property read also falls back to the default text "0", which parses to 0.
      dl = Integer.parseInt(DEFAULT_DIAGNOSTIC_LEVEL);
    }
    DebugState.setDiagnosticLevel(dl);
    // Only bit 0x0001 is tested here: a level of 3 gives 3 & 1 = 1 and turns connection
    // diagnostics on, while 2 gives 0 and leaves them off.
    LOG_CONNECTION_DIAGNOSTICS = ((dl&1)>0);


    // If reading DEBUG_NAME is denied, control jumps to the catch, so the callback property is
    // never read or parsed either.
    if( !IN_BROKER ) {
      try {
        DEBUG_NAME = System.getProperty("SonicMQ.DEBUG_NAME", null);
        DebugState.parse(DEBUG_NAME);
        DEBUG_CALLBACK = System.getProperty("SonicMQ.DEBUG_CALLBACK", null);
        DebugState.parseCallbacks(DEBUG_CALLBACK);
      } catch( SecurityException se ) {
        logln("Invalid property; permission denied");
      }
    }

    boolean booleanPropertyValue;
    try
    {
      // Boolean.getBoolean is true only when the property exists and equals "true", ignoring case,
      // so any other value or a denied read leaves thread-name debugging off.
      booleanPropertyValue =
        Boolean.getBoolean(PROPERTY_DEBUG_THREAD_NAME);
    }
    catch (SecurityException se)
    {
      booleanPropertyValue = false;
    }
    DebugState.setDebugThreadName(booleanPropertyValue);
  }
}
