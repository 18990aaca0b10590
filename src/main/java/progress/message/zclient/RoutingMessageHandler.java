package progress.message.zclient;

import java.io.UTFDataFormatException;

import progress.message.client.EGeneralException;
import progress.message.util.ArrayUtil;
import progress.message.util.StringUtil;

/**
 * A special message handler to receive all messages on a connection, including ones
 * that are directed to specific destinations by address (rather than by
 * subject).
 */
class RoutingMessageHandler extends MessageHandler implements IMessageHandler
{
  ReplyMessageHandler replyHandler;

  RoutingMessageHandler() throws EGeneralException
  {
    this( false );
  }

  /**
   * Marked guaranteed so that HandlerEntry.deliver does not skip guaranteed successor messages for
   * this handler.
   */
  RoutingMessageHandler( boolean client ) throws EGeneralException
  {
    super( null, false, client );
    replaceHandler( this );

    setGuaranteed( true );
    filterInternal( false );
    replyHandler = new ReplyMessageHandler();
  }

  /**
   * We should never be able to really call deliver on this handler, as
   * we never want to deliver things like this!
   */
  boolean canDeliver()
  {
    return false;
  }

  /**
   * The RoutingMessageHandler is always considered valid, since it is
   * going to process all messages, regardless of their subjects.
   */
  boolean hasValidSubject(Envelope envelope)
  {
    return true;
  }

  /**
   * Routes the message by the destination ID read from its directed
   * address.
   *
   * When the address can't be read, just return -- we can't really do
   * anything else with the message at this point.
   */
  public void handleMessage(Session session, Envelope envelope)
  {
    byte[] addr;
    // only object and byte address formats are handled
    switch( envelope.getDestAddrFmt() )
    {
      // Format 1 carries the address as a UTF string, which is turned into a match vector and then
      // bytes. Format 3 is already bytes.
      case 1 :
        try
        {
          String destAddr = StringUtil.UTFToString( envelope.getDestAddr(), 0 );
          addr = ArrayUtil.IntToByte( SubjectUtil.computeMatchVector( destAddr ) );
        }
        catch ( UTFDataFormatException udfe )
        {
          if ( SessionConfig.DEBUG )
            udfe.printStackTrace();
          return;
        }
        break;
      case 3 :
        addr = envelope.getDestAddr();
        break;
      default:
        return;
    }

    // The destination ID is the big-endian int at bytes 10–13, the slot AddrHelper fills with
    // brokerId. An address shorter than 14 bytes is dropped.
    int rd;
    int destMID;
    try
    {
      rd = 10;          // read the destination ID beginning at byte 10
      destMID     =   addr[rd++] & 0xFF;
      destMID    = (destMID<< 8) | (addr[rd++] & 0xFF);
      destMID    = (destMID<< 8) | (addr[rd++] & 0xFF);
      destMID    = (destMID<< 8) | (addr[rd++] & 0xFF);
    }
    catch ( IndexOutOfBoundsException ae )
    {
      if ( SessionConfig.DEBUG )
        ae.printStackTrace();
      return;
    }

    // Any other destination ID is ignored.
    switch ( destMID )
    {
      case -1836570336:
        replyHandler.handleMessage(session, envelope);
        break;
      case -434361444:
        // If the session, connection or cache is missing, the message is dropped.
        if ( session == null )
          break;
        Connection conn = session.getConnection();
        if ( conn == null )
          break;
        ClientQopCache qc = conn.getQopCache();
        if ( qc == null )
          break;
        qc.handleMessage(session, envelope);
        break;
      case -54234532:
        try
        {
          // ls counts the subject codes in the full address. suff gets a fresh 2-byte count plus
          // the codes after the 30-byte directed address. For a 38-byte address, sl is 10, 8 bytes
          // are copied and sufflen is 2.
          int ls = SubjectUtil.convertVarFmtToMatchVector(envelope.getDestAddr(), 0).length;
          int totalAddrLen = 28; // fixed size of the directed addr
          int sl = addr.length - totalAddrLen;
          byte[] suff = new byte[sl];
          System.arraycopy(addr, totalAddrLen + 2, suff, 2, sl - 2);
          int sufflen = (sl - 2) >>> 2;
          suff[0] = (byte)( sufflen >>> 8 );
          suff[1] = (byte)sufflen;
          String subject = envelope.getMessage().getSubject();
          int idx = -1;
          int pos = 0;
          // After the loop, pos is the start of level ls - sufflen. For example, ls 5 and sufflen
          // 2 turn "a.b.c.d.e" into "d.e". If the subject has fewer levels, its last level is
          // kept.
          for ( int i = 0; i <= ls - sufflen; i++ )
          {
            pos = idx + 1;
            idx = subject.indexOf('.', pos);
            if ( idx == -1 )
            {
              idx = subject.length();
              break;
            }
          }
          String re = subject.substring(pos, subject.length());
          envelope.getMessage().setSubject(re);
          // The message is redispatched with the shortened subject and the suffix address in
          // format 3.
          session.getConnection().getDispatcher().redispatch( envelope, suff, 3 );
        }
        catch ( IndexOutOfBoundsException ae )
        {
          if ( SessionConfig.DEBUG )
            ae.printStackTrace();
        }
        break;
    }
  }
}
