package progress.message.zclient;

import progress.message.msg.IMgram;

class ConnectionReplyJob extends ResponseWaiter
{
  private final Connection connection;

  /**
   * Constructor.
   *
   * @param  connection the connection that sends the request.
   * @param  mgram the request message.
   * @param  beneficiary the job resolver.
   */
  ConnectionReplyJob( Connection connection, IMgram mgram,
      IJobResolver beneficiary )
  {
    super( mgram, beneficiary );
    this.connection = connection;
  }

  /**
   * The reply's boolean at offset 0 signals success, and the connection is registered only then. A
   * failed read or register is swallowed. super.setEnvelope always runs, so the waiter always gets
   * the reply.
   */
  synchronized void setEnvelope( Envelope envelope )
  {
    try
    {
      final boolean success = envelope.getMessage().readBooleanAt( 0 );

      if ( success == true )
      {
        // Registers the connection.
        //
        this.connection.getConnectionRegistry().register
        (
          this.connection,
          Connection.registrationIdOf( this.connection )
        );
      }
    }
    catch ( Exception exception )
    {
      // Failures here are ignored.
    }

    super.setEnvelope(envelope);
  }
}
