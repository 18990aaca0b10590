/*
 * Tracks one solicit publish or solicit subscription for the API user as a Job that holds its
 * connection, solicit envelope and message handler. Once setTracking assigns the tracking number,
 * that number also serves as the solicitation id, and cancel uses it to remove the job from the
 * connection. Envelopes passed to deliver go to the handler's default dispatch, and resolve hands
 * the job to an optional resolver.
 */
package progress.message.zclient;

import progress.message.client.EGeneralException;
import progress.message.client.ENotImplemented;
import progress.message.client.EParameterIsNull;
import progress.message.client.EUnusableConnection;

/**
  A Solicitation is what the API User uses to cancel or 
 * otherwise manage a solicit publish or solicit subscription.
*
*  @see Connection
 */

public
class   Solicitation extends Job 
{
  private      IJobResolver       jobResolver = null;
  private      Connection          connection;
  private      Envelope            envelope;
  private      MessageHandler      messageHandler;
  private      String              solicitId;
  private      int                 tracking;

  Solicitation( Connection        connection    // the connection which initiated solicitation
               ,Envelope          envelope      // the solicit envelope
               ,MessageHandler    messageHandler
               )
  {
    // Passes a null resolver, so calling resolve on such a solicitation only logs.
    this(connection, envelope, messageHandler, null);
  }

  Solicitation( Connection        connection    // the connection which initiated solicitation
               ,Envelope          envelope      // the solicit envelope
               ,MessageHandler    messageHandler
               ,IJobResolver jobResolver
               )
  { 
    debugName(  "Solicitation");
    this.jobResolver = jobResolver;

    this.connection         =  connection  ;
    this.envelope           =  envelope    ;
    this.messageHandler     =  messageHandler  ;
    // A new solicitation starts with status 1; cancel sets it to 0.
    status                  =  1 ;
  }

  
 public void resolve()
    {
  if (this.jobResolver != null)
  {
    this.jobResolver.resolveJob(this);
    if (debugOn) debug("Resolving Solicitation: "+this);  
  }
  else
  {
    if (debugOn) debug("Not resolving Solicitation: "+this);  
  }
  
    }
  

    public String toString(){
        return envelope + " -- Status " + status ;
    }

  public
  void  start( )
  {
   throw new ENotImplemented ("Solicitation.start()") ;
  }

  public
  void  suspend()
  {
   throw new ENotImplemented ("Solicitation.stop()") ;
  }

  public 
  synchronized void  cancel () 
  {
    // The mask turns the signed tracking int into its unsigned value as a long before passing it
    // to removeJob, so -1 becomes 4294967295.
    connection.removeJob(tracking & 0xFFFFFFFFl);
    setStatus(0);
  } // cancel()



  public
  void  assignMessageHandler  (  MessageHandler      messageHandler
                               )
   throws EParameterIsNull
         ,EUnusableConnection
         ,EGeneralException
  {
    // The handler is registered with the connection first; if that throws, the field keeps the
    // previous handler.
    this.connection.addMessageHandler (messageHandler);
    this.messageHandler = messageHandler;
  }

  public
  String getSolicitId ()
  {
    return solicitId;
  } // getSolicitId ()

  void  deliver(Envelope envelope)
  {
    messageHandler.dispatchDefault(envelope);
  }

  void setTracking (int tracking)
  {
    this.tracking   = tracking;
    // The id is the signed decimal form, so tracking -1 gives "-1" even though cancel uses the
    // unsigned value.
    this.solicitId  = Integer.toString(tracking);
  }

  public int getTracking ()
  {
    return tracking;
  }
} // class Solicitation
