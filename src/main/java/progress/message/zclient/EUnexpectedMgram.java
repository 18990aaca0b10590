/*
 * A checked exception that carries an mgram received when it was not expected, which getMgram
 * returns.
 */
package progress.message.zclient;

import progress.message.msg.IMgram;

public class EUnexpectedMgram extends Exception
{
  private IMgram mgram;

  public EUnexpectedMgram(IMgram mgram)
  {
    this.mgram = mgram;
  }

  public IMgram getMgram()
  {
    return mgram;
  }
}
