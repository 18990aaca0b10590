package progress.message.zclient;

import progress.message.client.EGeneralException;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.EInterrupted;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ETimeout;
import progress.message.msg.IMgram;

/**
 * A ResponseWaiter is a job that waits for the response to a request
 * sent over a connection.  The requester joins until an envelope or a
 * reply mgram is set, or until the status reports an error.
 */
class ResponseWaiter extends Job 
{
   private Envelope envelope;
   private IMgram reply;
   private IMgram request;
   private IJobResolver resolver;

   ResponseWaiter() {
      this(null, null);
   }

   /**
    * Creates a pending waiter for the given request and resolver.
    */
   ResponseWaiter(IMgram request, IJobResolver resolver) 
   {
      this.resolver = resolver;
      this.request  = request;      
      // 1 marks the request pending. setEnvelope and setReply change it to 0 (done), and any other
      // value is an error code.
      status = 1; // pending
   }

         

   /**
    * Tell the resolver to resolve this request, if there is one.
    */
   public void resolve()
   {
      // With no resolver (as from the no-arg constructor) this only logs.
      if (resolver != null){
         resolver.resolveJob(this);
         if (debugOn) 
            debug("Resolving Request: "+this);
      }
      else {
         if (debugOn) 
            debug("Not resolving Request: "+this);
      }
   }
      
   /**
    * Returns the pending request.
    */
   IMgram getRequest() {
      return request;
   }

   /**
    * Returns the Envelope that was passed into us, when we got the response.
    * Note: This value is undefined until after the receive is joined.
    */
   Envelope getEnvelope() {
      return envelope;
   }

   /**
    * Returns the reply mgram for the request.
    */
   IMgram getReply() {
      return reply;
   }

   /**
    * Sets the reply Envelope, marks the request done and notifies
    * the waiting requester.
    */
   synchronized void setEnvelope(Envelope envelope) 
   {
      // Status is set before notifyAll while holding the lock, so a woken joiner always sees 0.
      status = 0;    
      this.envelope = envelope;
      notifyAll();
   }

   /**
    * Sets the reply mgram, marks the request done and notifies
    * the waiting requester.
    */
   synchronized void setReply(IMgram reply) 
   {
      status = 0;    
      this.reply = reply;
      notifyAll();
   }


   /**
    * Wait for the reply for the pending request.
    */
   public synchronized void join() throws 
      EInterrupted, ENetworkFailure, ESecurityPolicyViolation, EGeneralException 
   {
      // After waking, 0 returns normally and -5, -3 and -17 map to specific exceptions. Any other
      // value, including a still-pending 1, becomes an ENetworkFailure carrying the code.
      super.join();
	
      switch (status) {
         case 0:
            return;

         case -5:
            throw new ENotConnected();

         case -3:
            throw new EIntegrityCompromised();
                        
         case -17:
            throw new EConnectionClosing();

         default:
            throw new ENetworkFailure(155,
                  SessionConfig.UNKNOWN_REQ_CODE+": "+status);
      }
   }

   /**
    * Wait for the response to the pending request, with a timeout
    * in seconds.
    */
   public void join(int seconds) throws
      EInterrupted, ETimeout, ENetworkFailure, ESecurityPolicyViolation, EGeneralException {
      // The product is computed in int, so seconds must stay at or below 2147483 or it wraps
      // before widening to long.
      joinMillis(seconds * 1000);
   }

   /**
    * Join with timeout.
    */
   synchronized void joinMillis(long millis) throws
      EInterrupted, ETimeout, ENetworkFailure, ESecurityPolicyViolation, EGeneralException
   {    
      super.joinMillis(millis);
	
      switch (status) {
         case 0:
            return;

         case -5:
            throw new ENotConnected();

         case -3:
            throw new EIntegrityCompromised();
                        
         case -17:
            throw new EConnectionClosing();

         default:
            throw new ENetworkFailure(155,
               SessionConfig.UNKNOWN_REQ_CODE+": "+status);
      }
   }


   /**
    * Job life-cycle operations have no effect on a waiter; it is only joined.
    */
   public void suspend() {}
   public void start() {}
   public void cancel() {}

   /**
    * Return a String describing this request and its basic state.
    *
    * @return desired text
    */
   public String toString() 
   {
      StringBuffer str = new StringBuffer(40);

      str
         .append("Request -- status: ")
         .append(status);
      return str.toString();
   }



}
