package progress.message.msg.v25;

import progress.message.msg.IMgram;
import progress.message.zclient.IStateEvent;

/**
 * Builders that only the broker has. MgramCreator loads an implementation by name and forwards
 * the broker-only build calls to it.
 */
public interface IBrokerMgramCreator
{
  /**
   * MgramCreator forwards its broker-only build calls to these, so their signatures must match its
   * forwarding calls.
   */
  public IMgram buildGRConvertMgram(long distributionIFI, long steeringIFI, int destinationXm, long destinationIFI);

  public IMgram buildDisconnectReply(int channel, boolean enableTimeoutConversion);

  public IMgram buildTxnEOFMarker();

  public IMgram buildResumeMgram(int channel, byte[] data, int logLevel, boolean privateConnections);

  public IMgram buildBlockMgram(int channel, byte[] data, int logLevel, boolean privateConnections);

  public IMgram buildNack(long badStorageId, int badType);

  public IMgram buildRouteRequest(int channel, int desiredPort, long clientID, int desiredChannel, byte[] password);

  public IMgram buildIBConvertMgram(long targetXmStorageId, int xmPort);

  public IMgram buildStateEventMgram(IStateEvent evt, boolean setUnnamedReceiverDurableID);

  /**
   * @return the payload for an mgram type the client does not know, or null
   */
  public Payload getPayloadObject(byte type, Mgram mgram);
}
