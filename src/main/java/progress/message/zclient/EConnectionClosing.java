/*
 * A network-failure exception with fixed code 200, used when the connection is being closed. The
 * default constructor takes its message from a resource string.
 */
package progress.message.zclient;

import progress.message.client.ENetworkFailure;

public class EConnectionClosing extends ENetworkFailure
{
  private static final int ERROR_CODE = 200;
  public EConnectionClosing()
  {
    super(ERROR_CODE, prAccessor.getString("CONN_BEING_CLOSED"));
  }

  private EConnectionClosing(String msg)
  {
    super(ERROR_CODE, msg);
  }
}
