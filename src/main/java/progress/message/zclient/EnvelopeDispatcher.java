package progress.message.zclient;

import java.io.UTFDataFormatException;
import java.util.Vector;

import progress.message.util.DebugState;
import progress.message.util.StringUtil;

/**
 * Routes messages to their respective handlers when they are received on
 * the connection, or when they are dispatched locally.
 * <p>
 * The destination address of each envelope is used to search the subject
 * space for the handlers whose expressions match it.
 */
final class EnvelopeDispatcher extends DebugObject
	implements IQuencher {

   /**
    * Computed once. The format-3 path compares it with the first match-vector code to recognise
    * system subjects, as the other formats do with startsWith.
    */
   private static int systemSubjectCode 
     = SubjectUtil.computeSCode("$ISYS", 0, "$ISYS".length());
   
	private SubjectSpace subjectSpace;
	private MessageHandler defaultMsgHandler;
	private Connection connection;
	private ResultCollector results;
	private int dispatchSeq;
	private progress.message.zclient.PrioQueueLimiter limiter;
	
	
	/**
	 * Basic constructor for Z-Client MessageDispatcher.
	 */
	public EnvelopeDispatcher(Connection conn, SubjectSpace messageSpace) {
		super(DebugState.GLOBAL_DEBUG_ON ? "MessageSorter" : null);
		
		subjectSpace         = messageSpace;
		defaultMsgHandler    = null;
		connection           = conn;		
		results              = new ResultCollector();		
		dispatchSeq          = 0;
		
		// The dispatcher is its own quencher, so limiter decisions come back through
		// setMinEnqueuePriority and setReceiveLimit.
		limiter = new progress.message.zclient.PrioQueueLimiter(
				1000000,
				5000,
				100000,
				this );
	}

   /**
    * Sets the MessageHandler used when no known listeners are registered.
    *
    * @param defaultMessagehandler the MessageHandler to which all unknown
    *                              messages are dispatched.
    */
   public void defaultHandler(MessageHandler defaultMessagehandler)
   {      
      defaultMsgHandler = defaultMessagehandler;
   }



   /**
    * Dispatches a remote envelope by searching a subject space structure
    * to find the set of subjects that satisfy the criteria, and then routes
    * the messages to the respective handlers.
    *
    * @exception InterruptedException Limiter thread was interrupted
    */
   public synchronized void dispatchRemoteEnv(Envelope envelope) 
         throws InterruptedException
   {      
      if (debugOn) {
         try {
            if (envelope.isReply())
               debug("got reply message " +
                 envelope.getReplyTracking() );
            else  {
               IMessage mailMsg = envelope.getMessage();
               debug("got message to "+mailMsg.getSubject());
            }
         }
         catch (ENoTrackingNum eunev) {
            debug("got invalid reply message");
         }
      }

      // Set up a callback to get messages quenched.  This is not done
      // for local dispatches.
      envelope.setAckSink(this);

      // Each remote envelope is charged to the limiter by length at its priority. adjustPending
      // later subtracts that amount.
      limiter.add(
          envelope.length(),
          envelope.getLabel().getPriority());
		
      routeEnvelope(envelope, true );
   }
   
   
   /**
    * Local dispatch sets no ack sink, never charges the limiter and never records guaranteed
    * receipt.
    */
   public synchronized void dispatchLocalEnv(Envelope envelope) {
      
      routeEnvelope(envelope, false );
   }
   
   /**
    * Dispatches a copy of the envelope to the given destination address.
    */
   public synchronized void redispatch(Envelope envelope, byte[] routingData,
         int oft) {
      // Clone the envelope so the original is left unchanged.

      Envelope clone = (Envelope) envelope.clone();

      // The copy was never charged to the limiter, so it carries no ack sink.
      clone.setDestAddr(routingData, oft);
      clone.clearAckSink();
      
      routeEnvelope(clone, false);
	}

	/**
	 * Route an envelope to all its receiving MessageHandlers.
	 */
	private void routeEnvelope(Envelope envelope, boolean isRemoteEnv ) {
		// Each routing gets a new sequence number, which handlers receive with the envelope. This
		// method and the shared results collector are only used under this object's lock.
		dispatchSeq += 1;
		boolean sysSubProcessed = false;
		IMessage mailMsg = envelope.getMessage();
		
		// Search the subject space for those whose expressions match this destination address.
		switch (envelope.getDestAddrFmt())
		{
		case 0:
			{
				String subjName = mailMsg.getSubject();
				subjectSpace.get(subjName, results, false );				
				// Format 0 routes on the message's own subject. m_subject_ok is left untouched
				// here and in formats 1 and 3 when security is off.
				sysSubProcessed = subjName.startsWith("$ISYS");
			}
			break;
			
		case 1:
			try {
				String subjName = StringUtil.UTFToString( envelope.getDestAddr(), 0 );
				subjectSpace.get( subjName, results, false );				
				sysSubProcessed = subjName.startsWith("$ISYS");
            // With security on, m_subject_ok records whether the destination agrees with the
            // subject. A reply must carry no subject.
            if (connection.getSecurityContext().isSecurityEnabled()) {
               
               if (envelope.isReply()) {
                  // a reply must not carry a subject
                  envelope.m_subject_ok = (mailMsg.getSubject() == null);
               }
               else {               
                  // the destination must equal the subject
                  envelope.m_subject_ok = (subjName.equals(mailMsg.getSubject()));
               }
            }
			} catch (UTFDataFormatException utf8ex) {
                        System.out.println(prAccessor.getString("STR063"));
				// Reset the count so results left from the previous search are not delivered. The
				// envelope falls through to the default handler.
				results.results.m_count = 0;
            envelope.m_subject_ok = !connection.getSecurityContext().isSecurityEnabled();
			}
			break;
			
		case 2:
         // Format 2 and unknown formats search nothing and go to the default handler.
         envelope.m_subject_ok = !connection.getSecurityContext().isSecurityEnabled();
			results.results.m_count = 0;
			break;
			
		case 3:
			if( debugOn )
				debug("got message to "+SubjectUtil.crackDestAddr(envelope.getDestAddr(),0) );
         
         int[] v = SubjectUtil.convertVarFmtToMatchVector(envelope.getDestAddr(), 0);
         if (connection.getSecurityContext().isSecurityEnabled()) {
            if (envelope.isReply()) {   
               // a reply must not carry a subject
               envelope.m_subject_ok = (mailMsg.getSubject() == null);
            }
            else {
               envelope.m_subject_ok = 
                  SubjectUtil.Equal(v, SubjectUtil.computeMatchVector(mailMsg.getSubject()));
            }
         }
		   subjectSpace.getVar( v, envelope.getMessage().getSubject(), results, false );
         // A system subject is recognised by its first level code.
         sysSubProcessed = (v[0] == systemSubjectCode);        
			break;
			
		default:
		
			results.results.m_count = 0;
         envelope.m_subject_ok = !connection.getSecurityContext().isSecurityEnabled();
		}

		
		// Once search is complete we can handle the message.
		
		// if no results were found, deliver the message to the default handler.
		
		if( results.results.m_count > 0 ) {
			int count = 0; // number of handlers seen.
			
			// record receipt of guaranteed remote messages, except
			// system messages.
			
			if( results.results.m_count > 0 && envelope.isGuaranteedMessage() 
					&& !sysSubProcessed 
					&& isRemoteEnv
				) {
				if (envelope.isQueueMessage()) {
					connection.getConnectionInfo().rcvdGuarQMsg(
						envelope.getMgram().getGuarenteedTrackingNum(),
						null );
				} else if (envelope.getMgram().isJMSPersistent()) {
                    connection.getConnectionInfo().rcvdGuarMsg(
                        envelope.getMgram().getGuarenteedTrackingNum(),
                        null );
                }
			}
						  
			for (int i = 0; i < results.results.m_count; i += 1) {
				Vector handlers = (Vector) results.results.m_data[i];

				for (int j = 0; j < handlers.size(); j += 1) {
				
					HandlerEntry entry = (HandlerEntry)handlers.elementAt(j);					
					MessageHandler msgHandler	= entry.getHandler();
					
					if( debugOn )
						debug("delivering to "+msgHandler );
				
			      // don't count system messages when sending to
					// filtering handlers.
					if( !sysSubProcessed || !msgHandler.getFilterStatus() ) {
						++count;
						entry.deliverIfChanged( envelope, dispatchSeq );
					}
				}
			}
			if( count == 0 ) {
				// no handler took the message, so try the default handler.
				
				if( !sysSubProcessed || !defaultMsgHandler.getFilterStatus() ) {
					if( debugOn )
						debug("delivering to default handler" );
					defaultMsgHandler.dispatchToEntry( envelope, dispatchSeq );
					
				}				
			}
		}
		else {
			// no matching handlers found
			if( !sysSubProcessed || !defaultMsgHandler.getFilterStatus() ) {
				if( debugOn )
					debug("delivering to default handler" );
				defaultMsgHandler.dispatchToEntry( envelope, dispatchSeq );			
			}		
		}		
		// Called on every path once delivery is done.
		envelope.signalNoMoreHandlers();
	}
	
	/**
	 * Passes the receive limit on to the connection.
    * @param limit		max byte count
	 */
	void setReceiveLimit( long limit ) {
		connection.setReceiveLimit(limit);
	}
	
	/**
	 * Acknowledges a guaranteed message once its handlers are done with it.
	 */
	void sendAck(long guar) {
		connection.sendAck(guar, false, 0);
	}

	/**
	 * Removes the given amount from the limiter at the given priority.
	 */	
	synchronized void adjustPending( int change, int priority ) {
		// A positive change reduces the pending total for that priority.
		limiter.add(-change, priority );
	}
	
	/**
	 * Passes the minimum enqueue priority on to the connection.
	 *
	 * @param level the minimum priority to continue
	 */
	public void setMinEnqueuePriority(int level) {
		
		connection.setMinEnqueuePriority(level);
	}
}
