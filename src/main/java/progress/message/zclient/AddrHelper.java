package progress.message.zclient;

import progress.message.util.ArrayUtil;

/**
 * convenience class to create and fill the 30 byte address when directing
 * a message to the broker.
 */
class AddrHelper
{
  static int systemSubjectCode = 0;
  static int usersSubjectCode  = 0;
  static int brokerSubjectCode = 0;
  static byte[] addrBuffer = null;
  static String emptySubject = "";
  static int emptySubjectCode =
    SubjectUtil.computeSCode( emptySubject, 0, emptySubject.length() );

  public static String BROKER_UID = "Broker";

  /**
   * The buffer is 30 bytes: a 2-byte count of 7 at offset 0, then seven 4-byte subject codes at 2,
   * 6, 10, 14, 18, 22 and 26. When a buffer is passed in, bytes 0–9 and 26–29 are kept as they are
   * and only 10–25 are rewritten.
   */
  public static byte[] directedAddr(long cliId, int brokerId, byte[] addrBuffer)
  {
    systemSubjectCode = SubjectUtil.computeSCode("$ISYS", 0, "$ISYS".length());
    usersSubjectCode  = SubjectUtil.computeSCode("USERS", 0, "USERS".length());
    brokerSubjectCode = SubjectUtil.computeSCode(BROKER_UID, 0, BROKER_UID.length());
		
    // there are 30 bytes for a directed address.
    if (addrBuffer == null)
    {
      addrBuffer = new byte[30];

      // first two bytes hold the number of subject codes that follow
      ArrayUtil.writeShort(addrBuffer, 0, (short)7);
      // first subject is System (i.e. local), $ISYS.
      ArrayUtil.writeInt(addrBuffer, 2, systemSubjectCode);
      // second subject is USERS
      ArrayUtil.writeInt(addrBuffer, 6, usersSubjectCode);
      // last subject is Broker
      ArrayUtil.writeInt(addrBuffer, 26, brokerSubjectCode);
    }

    // The uid is the low 32 bits and the appid the high 32 bits. For example, 0x0000000500000009
    // gives uid 9 and appid 5.
    int uid   = clientIdToUid(cliId);
    int appid = clientIdToAppid(cliId);
     
    ArrayUtil.writeInt(addrBuffer, 10, brokerId);
    ArrayUtil.writeInt(addrBuffer, 14, uid);
    ArrayUtil.writeInt(addrBuffer, 18, appid);
    ArrayUtil.writeInt(addrBuffer, 22, emptySubjectCode);	
    return addrBuffer;
  }


  public static int clientIdToUid(long clientId)
  {
    int uid = (int)clientId;
    return uid;
  }

  public static int clientIdToAppid(long clientId)
  {
    int appid = (int)(clientId >>> 32);
    return appid;
  }
}
