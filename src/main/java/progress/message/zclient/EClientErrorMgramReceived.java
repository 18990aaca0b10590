/*
 * A checked exception that carries the error mgram received by the client, which getMgram returns.
 */
package progress.message.zclient;

import progress.message.msg.IMgram;

public class EClientErrorMgramReceived extends Exception
{
  private IMgram mgram;

  public EClientErrorMgramReceived(IMgram mgram)
  {
    this.mgram = mgram;
  }

  public IMgram getMgram()
  {
    return mgram;
  }
}
