package progress.message.zclient;

/**
 * Failover state codes shared across the client.
 */
public interface FailoverStatus
{
  // All new status constants must be added to the end of the list
  // and indexed based on their addition

  public static final int UNKNOWN             = 0;
  public static final int STANDALONE          = 1;  // appears to be standalone/simplex
  public static final int PROTECTED           = 2;
  public static final int UNPROTECTED         = 3;
  public static final int WAITING             = 4;
  public static final int SYNC                = 5;
  public static final int STANDBY             = 6;

  /**
   * Codes are used as indexes from 0 to FAILOVER_STATUS_COUNT - 1, so a new code needs the next
   * index and this count raised by one.
   */
  public static final int FAILOVER_STATUS_COUNT = 7; // Must be last!!
}
