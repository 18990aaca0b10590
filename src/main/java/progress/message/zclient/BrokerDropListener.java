/*
 * Passes a broker "connection dropped" system message to the delegate listener of the given
 * DelegatingConnection, as a disconnect of the delegate connection with reason "connection
 * dropped" and code -5; any other subject is ignored.
 */
package progress.message.zclient;

class BrokerDropListener implements IMessageHandler
{
  private final DelegatingConnection connection;
  
  /**
   * Creates a new instance.
   */
  BrokerDropListener( DelegatingConnection connection )
  {
    this.connection = connection;
  }
  

  /**
   * Handles messages disconnecting the client.
   */
  public void handleMessage( Session session, Envelope message )
  {
    final String subject = message.getMessage().getSubject();

    // When no delegate listener is set, the message is dropped without effect.
    if ( subject.equals( "$SYS.client.brokerConnectionDropped" ) 
        && DelegatingConnection.getDelegateListener( connection ) != null )
    {
      DelegatingConnection.getDelegateListener( connection ).disconnected( DelegatingConnection.getDelegateConnection( this.connection ), 
          "connection dropped", -5);
    }
  }
}
