package progress.message.jimpl;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.ConnectionConsumer;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

import progress.message.client.prAccessor;
import progress.message.jclient.Channel;
import progress.message.jclient.DeliveryMode;
import progress.message.util.EPropertyCheckFailed;
import progress.message.util.PropertyChecker;
import progress.message.zclient.Envelope;
import progress.message.zclient.SubjectUtil;

/**
 * A Message object is used to send asynchronous messages between two or more 
 * clients.
 *<p>
 * A Message has three parts:
 *
 * <UL>
 * <LI> A Message header.<P>
 *		All messages support the same set of header fields.  Headers
 * 		contain values used by both clients and providers to identify 
 *      and route messages.
 * <LI> A Message properties.<P>
 *		Each message contains a built in facility to support message 
 * 		properties. This facility can be used to extend the message
 * 		header.
 * <LI> A Message body.<P>
 *		Message types differ mainly by the kind of message body that
 * 		they deliver.
 * </UL>
 *
 * <P>All messages support the Message interface which contains methods for 
 * setting/getting message header fields and properties.<P>
 *
 * @see         progress.message.jclient.Session
 * @see		javax.jms.MessageConsumer
 * @see		javax.jms.MessageListener
 */

public class Message implements progress.message.jclient.Message, Cloneable {
  
    /** Turn on debugging. */
    static boolean debug = false; 

    private static final String xMessageFactoryClassName = "progress.message.jimpl.xmessage.XMessageFactory";
  
   // local fields
   private Channel channel = null;
   private javax.jms.Destination replyToDestination = null;
   protected Envelope envelope = null;
   boolean propertyFlag = false;
   boolean propertiesReadOnly = false;
   protected boolean bodyReadOnly = false;
   String messageId = null;
   MessageConsumer consumer = null;
   ConnectionConsumer connectionConsumer = null;
   Session session = null;
   short destinationType = Message.TYPE_UNDEFINED;

    static public final short TYPE_UNDEFINED = 0;
    static public final short TYPE_QUEUE = 1;
    static public final short TYPE_TOPIC = 2;
     
    static public final short NATIVE_MESSAGE_TYPE = 0;
    
    static public final short BASE_MESSAGE_TYPE = 1;

    static public final short BYTES_MESSAGE_TYPE = 2;
    
    static public final short MAP_MESSAGE_TYPE = 3;
    
    static public final short OBJECT_MESSAGE_TYPE = 4;
    
    static public final short STREAM_MESSAGE_TYPE = 5;
    
    static public final short TEXT_MESSAGE_TYPE = 6;
    
    static public final short XML_MESSAGE_TYPE = 7;

    public Message() {
	// Body type 1 is BASE_MESSAGE_TYPE.
	this((short) 1);
    }

    public Message(short bodyType) {
	this.envelope = new Envelope( new progress.message.zclient.Message() );
	envelope.setBodyType(bodyType);
    }

    public Message(Envelope env) {
	this.envelope = env;
    }

    /**
     * Choose the appropriate concrete subclass of Message
     * based on the message body type.
     *
     * @param envelope The envelope
     * @return the Message
     */
    public static Message createMessage(Envelope envelope) throws JMSException {
      
	Message message = null; 
   
	// An unknown body type raises MessageFormatException. For a base type, an empty or null
	// extended type gives a plain Message.
	switch (envelope.getBodyType()) {

	 case Message.NATIVE_MESSAGE_TYPE:
	     message = new NativeMessage(envelope); 
	     break;

	 case Message.BASE_MESSAGE_TYPE:
	     String type = envelope.getExtendedType();
	     if(type==null || type.equals("")){
		 message = new Message(envelope);
	     }else{
		 message = createExtendedMessage(type, envelope);
	     }
	     break;
	 case Message.BYTES_MESSAGE_TYPE:
	     message = new BytesMessage(envelope);
	     break;
	 case Message.MAP_MESSAGE_TYPE:
	     try{
		 message = new MapMessage(envelope);
	     } catch (java.io.IOException exception){
		 throw JMSExceptionUtil.createJMSException(exception);
	     }
	     break;
	 case Message.OBJECT_MESSAGE_TYPE:
	     message = new ObjectMessage(envelope);
	     break;
	 case Message.STREAM_MESSAGE_TYPE:
	     message = new StreamMessage(envelope);
	     break;
	 case Message.TEXT_MESSAGE_TYPE:
	     message = new TextMessage(envelope);
	     break;
	 case Message.XML_MESSAGE_TYPE:
		 // XML bodies are built by the factory that is loaded by reflection, instead of being
		 // created directly here.
		 message = createExtendedMessage("XMLMessageType", envelope);
	     break;
	 default:
	     throw new MessageFormatException(prAccessor.getString("MSG_INVALID_BODY_TYPE"));
	    
	} //switch
	return message;
    } //createMessage()
  
    public Object clone(){
	Message m = null;
	try{
	    m = (Message) super.clone();
	} catch (CloneNotSupportedException x){
	    throw new InternalError(x.getMessage()); //should never occur
	}
	// The envelope is deep-cloned so the copy does not share mutable header or body state. The
	// other fields are shallow copies, so the consumer and session are shared.
	m.envelope = (Envelope) envelope.deepClone();
	return m;
    }

    public Object protectedClone(){
	Message m = null;
	try{
	    m = (Message) super.clone();
	} catch (CloneNotSupportedException x){
	    throw new InternalError(x.getMessage());
	}
	// The protected clone is later finished off by unprotectEnvelope once the message is handed to
	// the user.
	m.envelope = (Envelope) envelope.protectedClone();
	return m;
    }

    // We cloned the message using a protected clone.  Now
    // re-synchronize and unprotect when it is offically handed
    // off to the user.
    void unprotectEnvelope() {
	envelope.unprotectSuccessor();
    }
 
    public boolean equals(Object obj){
	if( obj instanceof Message ){
	    Message m = (Message) obj;
	    try {
		// Two messages are equal when their original message ids are equal. Any exception,
		// including a null id, makes them unequal. hashCode is not overridden here.
		String id1 = envelope.getOriginalMessageID();
		String id2 = m.getEnvelope().getOriginalMessageID();
		if (!id1.equals(id2) ) return false;
		else return true;
	    } catch(Exception x){}
	    return false;
	}
	return false;
    }

    /**
     * Use an accessor method to get the message ID.
     *
     * @see        javax.jms.Message#setJMSMessageID
     */
    public String getJMSMessageID() throws JMSException {
	// The id is built once, by putting "ID:" in front of the envelope id, and then cached. A value
	// given to setJMSMessageID replaces the cached value but does not change the envelope.
	if( messageId == null ){
	    StringBuffer buf = new StringBuffer();
	    messageId = buf.append("ID:").append(envelope.getMessageID()).toString();
	}
	return messageId;
    }

    /**
     * Sets the message ID returned by getJMSMessageID.
     *
     * A message's identity is set by the provider when a message is sent.
     * @see        javax.jms.Message#getJMSMessageID
     */
    public void setJMSMessageID(String s)throws JMSException {
	messageId = s;
    }

    /**
     * Use an accessor method to get the time stamp.
     *
     * @see        javax.jms.Message#setJMSTimestamp
     */
    public long getJMSTimestamp() throws JMSException {
        return envelope.getTimestamp();
    }

    /**
     * Helper method to set the message timestamp.
     *
     * @see        javax.jms.Message#getJMSTimestamp
     */
     public void setJMSTimestamp(long timestamp) throws JMSException {
	 envelope.setTimestamp(timestamp);
     }

    /**
     * Use an accessor method to get the correlation ID as bytes.
     * @see        javax.jms.Message#setJMSCorrelationIDAsBytes
     * @see        javax.jms.Message#getJMSCorrelationID
     */
    public byte[] getJMSCorrelationIDAsBytes()  throws JMSException {
	// The bytes come from the platform's default charset, the same one used to build the String in
	// setJMSCorrelationIDAsBytes.
	return envelope.getCorrelationID().getBytes();

    }

    /**
     * Use an accessor method to set the correlation ID.
     *
     * @see        javax.jms.Message#getJMSCorrelationIDAsBytes
     * @see        javax.jms.Message#getJMSCorrelationID
     */
    public void setJMSCorrelationIDAsBytes( byte[] id ) throws JMSException {
	envelope.setCorrelationID( new String( id ) );
    }

    /**
     * Use an accessor method to set the correlation ID.
     *
     * @see        javax.jms.Message#getJMSCorrelationID
     * @see        javax.jms.Message#setJMSCorrelationIDAsBytes
     * @see        javax.jms.Message#getJMSCorrelationIDAsBytes
     */
    public void setJMSCorrelationID( String correlationID ) throws JMSException {
	envelope.setCorrelationID(correlationID);
    }
  
    /**
     * Use an accessor method to get the correlation ID.
     *
     * @see        javax.jms.Message#setJMSCorrelationID
     */
    public String getJMSCorrelationID() throws JMSException {
	return envelope.getCorrelationID();
    }

    /**
     * Use an accessor method to get the ReplyTo address.
     */
    public Destination getJMSReplyTo() throws JMSException{
        return resolveReplyTo(false, false); // general API
    }


    /**
     * Return a destination based on the reply-to info in the message.
     * <p>In particular, this method adjusts the destination's routing ID.
     * <p>useFirstRoute restores the first routing node dropped on the way;
     * saveToEnvelope writes the adjusted reply-to back into the envelope.
     */
    Destination resolveReplyTo(boolean useFirstRoute,boolean saveToEnvelope)
                                                       throws JMSException {

	// if user has already set a local reference, use it
        if( replyToDestination != null ) {
            // A Destination that the user set locally takes priority over the envelope, and in
            // that case neither flag has any effect.
            return replyToDestination;
        }

	// OK, we're getting here from the receiving end

	String replyTo1 = envelope.getReplyTo() ;  // name on sending rtr
	String replyTo2 = ""; // adjusted to refer to name on this rtr

	// The type is stored in a field, because adjustJMSReplyTo relies on it later.
	destinationType = Message.getDestinationType( replyTo1 );

	// the is no replyto
	if( destinationType == TYPE_UNDEFINED ) 
	    return null;

        // strip the queue prefix ("$Q.")
	if( destinationType == TYPE_QUEUE )
	    replyTo1 = replyTo1.substring( "$Q.".length() );


 	Vector v = envelope.getAllRouting();

	if (debug) 
	    debugLog("getAllRouing returned nodes : "+v);

	replyTo2 = Message.getJMSReplyToInternal(replyTo1, 
						adjustAllRouting(v) );

	if (debug) 
	    debugLog("message.getReplyTo(), replyTo2: "+replyTo2+" replyTo1 = "+replyTo1);

	
	// if requested, restore routing info dropped in route
	// by replacing with the name assigned in that router
	if ( useFirstRoute && v != null && v.size() > 0 ){

	    // also make sure that we update replyTo to make it
	    // consistent with the destination that we return
		    
	    String adjustedRoute = (String) v.firstElement();
		    
	    // The first routing node is put back in front only when the adjusted name has a routing
	    // prefix and does not already start with that node. This stops the same node from being
	    // added twice.
	    if( adjustedRoute.length() > 0 	&&
		DestinationNames.containsRoutingSeparator( replyTo2 )       &&
		!adjustedRoute.equals(replyTo2.substring(0,replyTo2.indexOf("::")) ) ) {
			
		replyTo2 = adjustedRoute + "::" + replyTo2;

		if (debug) 
		    debugLog("message.getReplyTo() internal, replyTo2: "+replyTo2+" replyTo1 = "+replyTo1);

	    }
	}

	
	if ( destinationType == TYPE_QUEUE ) {
	    // The envelope is written only when the name actually changed. The "$Q." marker is added
	    // back here because it was removed earlier.
	    if( saveToEnvelope && !replyTo2.equals(replyTo1)   ) {
		envelope.setReplyTo("$Q."+replyTo2);
		if (debug) 
		    debugLog("message.getReplyTo() save to env, : "+"$Q."+replyTo2);
	    }
	    // The Queue is created from the name without the "$Q." marker.
	    return new Queue( replyTo2, true );
	}
	else {
	    if( saveToEnvelope && !replyTo2.equals(replyTo1)    ) {
		envelope.setReplyTo( replyTo2 );
		if (debug) 
		    debugLog("message.getReplyTo() save to env, : "+replyTo2);
	    }
	    // Topic names are stored with no marker, so the adjusted name is written to the envelope
	    // directly.
	    return new Topic ( replyTo2, true );
	}


    }

    /**
     * If we're getting this message from the expected originator, 
     * adjust routing to start with our current node, instead of
     * from the originating node.
     *
     * @param v       The Vector from Envelope.getAllRouting()
     */
    private Vector adjustAllRouting( Vector v) {

	// The Vector is changed in place by removing nodes from the front. A null Vector or one with a
	// single node is returned as it is.
	if( v == null || v.size() <= 1 ) return v;

	String myRouting = null;

        // If the message has a Session of its own, like that from
        // a ConnectionConsumer, use that one; otherwise use the consumer's
        if (session != null)
                myRouting = session.getJconnection().getRoutingNodeName();
        else if (consumer != null)
                myRouting = consumer.getSessionInternal().getJconnection().getRoutingNodeName();

	// The trimming happens only when the local node is present and is not already first. Every
	// node ahead of it is removed, so the route then begins at this node.
	if( myRouting != null && v.contains(myRouting) && v.indexOf(myRouting) > 0 ) {

	    //trim off all ahead
	    while( !((String)v.firstElement()).equals(myRouting) )
		v.removeElementAt(0);

	}

	if (debug) 
	    debugLog("adjustAllRouing for localRoutingNodeName: "+myRouting+", allRouting : "+v);

	return v;
    }


    /*
     * Determine the message destination type based on the subject
     * @see #TYPE_QUEUE  #TYPE_TOPIC TYPE_UNDEFINED
     */
    public static short getDestinationType(String subject) {
	if( subject == null || subject.length() == 0 ) return Message.TYPE_UNDEFINED;
	if( subject.startsWith("$Q.") ) return Message.TYPE_QUEUE;
	return Message.TYPE_TOPIC;
    }


    /**
     * Given the string form of a destination and a routing vector,
     * return the string form of the corresponding destination
     *
     * @param  replyTo   the string form of the destination, without routing
     * @param  v 	the routing node names
     */
    public static String getJMSReplyToInternal( String replyTo, Vector v ) {


	// if there is nowhere to go, don't change anything
	if( v == null || v.size() < 2 ) return replyTo;

	if (debug) 
	    debugLog("in Message.getJMSReplyToInternal(), getallrouting v = "+v+
		     " replyTo = "+replyTo);

	String lastStop = null;

	if( replyTo.indexOf("::") != -1 ) {
	    lastStop = DestinationNames.extractRoutingName( replyTo );

	    // A reply-to with a multihop prefix is cut down to its first node. For example, a routing
	    // of "X::Y" gives a lastStop of "X".
	    if( lastStop.indexOf( "::" ) != -1 ) {
		// if the direct source of the message did a multihop
		// lastStop is the next to the last node from which the
		// message arrived.

		lastStop = lastStop.substring( 0, lastStop.indexOf("::") );
		if (debug) 
		    debugLog("in Message.getJMSReplyToInternal(), multihop replyto, routing= "+lastStop);
	    } 	
	}

	// If the last routing node is the same node that the reply-to already names, that node is
	// dropped so it does not appear twice in the route. If fewer than two nodes remain, the
	// reply-to is returned unchanged.
	if( lastStop != null && lastStop.equals((String)v.lastElement()) ){
	    // This changes the caller's Vector in place, and that is the same Vector that
	    // resolveReplyTo later reads.
	    v.removeElement(v.lastElement());
	    if (debug) 
		debugLog("in Message.getJMSReplyToInternal(), after remove last allRouting = "+v);
	    if( v.size() < 2 ) return replyTo; // if do not go any further, stop here.
	}
	
	String route = "";
	// The loop starts at index 1, so the first routing node is left out of the prefix. For
	// example, with v = [A, B, C] and replyTo "q", the result is "B::C::q".
	for (int i = 1; i < v.size(); i++){
	    route = route + ((String)v.elementAt(i)) + "::";
	}

	String ret = route + replyTo;
	if (debug) 
	    debugLog("message.getJMSReplyToInternal(), adjust routing to: "+ret);
	return ret;

    }

    /**
     * Use an accessor methods to set the ReplyTo address.
     *
     * @see        javax.jms.Message#getJMSReplyTo
     */
    public void setJMSReplyTo(Destination replyTo) throws JMSException {

	if (replyTo == null) {
	    envelope.setReplyTo(null);
	    replyToDestination = null;
	    return;

        } else if (replyTo instanceof javax.jms.Topic){
            String replyToStr;

            // A generic JMS Topic is passed through the constructor of this Topic only to validate
            // its name; the object that is built is then thrown away.
            if (!(replyTo instanceof progress.message.jclient.Topic)){
                replyToStr = ((javax.jms.Topic)replyTo).getTopicName();
                // b/c it's a generic JMS Topic, this should validate it as a valid name
                Topic dummy = new Topic(replyToStr);
            }
            else{
                replyToStr = ((javax.jms.Topic)replyTo).getTopicName();
            }


            envelope.setReplyTo( replyToStr );
            destinationType = Message.TYPE_TOPIC;

        } else if (replyTo instanceof javax.jms.Queue) {
            String replyToStr;

            if (replyTo instanceof Queue){
                replyToStr = ((Queue)replyTo).getFullName();
            }else{
                // generic JMS Queue
                replyToStr = ((javax.jms.Queue)replyTo).getQueueName();
            }

            // mark it as Queue and save it, the getter will recreate the right object.
            envelope.setReplyTo( "$Q." + replyToStr );
            destinationType = Message.TYPE_QUEUE;

        } else {
            throw new InvalidDestinationException( prAccessor.getString("MSG_UNKNOWN_DEST_TYPE") +
                                                   replyTo.getClass().getName() );
        }

	// The caller's object is kept, so getJMSReplyTo returns this same instance rather than
	// rebuilding it from the envelope.
	replyToDestination = replyTo;

    }

    /**
     * This either rewrites the envelope's reply-to to carry a routing prefix or leaves it
     * untouched. It never changes replyToDestination. It depends on destinationType having been
     * set beforehand by setJMSReplyTo or by resolveReplyTo.
     */
    void adjustJMSReplyTo(Destination consumerDest, Session session, Destination replyTo) throws JMSException {
	// this method either sets the ReplyTo of the envelope to something
	// valid, or leaves it untouched.

	if ( replyTo == null ) 
	    return;

	// don't transform temporaryQueues
	if ( replyTo instanceof TemporaryQueue) 
	    return; 

	String replyToDestName = null;


	// first, handle temporary topic!
	if( replyTo instanceof TemporaryTopic) {
	    Topic tt = (Topic) replyTo;
	    String tempRouting = tt.getRoutingPrefix();
	    // A temporary topic gets a prefix only when it has its own routing prefix. The method
	    // returns here whether or not a prefix was added.
	    if( tempRouting != null ) {
		replyToDestName = tempRouting + "::" + tt.getTopicName();

		envelope.setReplyTo( replyToDestName );
		if (debug) 
		    debugLog("in Message.adjustJMSReplyTo() for tempT, setReplyTo: "+
			     tempRouting + "::" + tt.getTopicName());
	    }
	    return;
	}


	String consumerRouting = DestinationNames.getRoutingName( consumerDest );
	String destRouting = session.getJconnection().getRoutingNodeName();

	// no need to fix routing if the messageConsumer is in the
	// same node
	if( consumerRouting == null || consumerRouting.equals(destRouting) )
	    return;


	if( destinationType == TYPE_QUEUE ) {

	    String replyTo1;
	    
	    javax.jms.Queue tq = (javax.jms.Queue) replyTo;
	    replyTo1 = tq.getQueueName();
	    String t1r = DestinationNames.extractRoutingName( replyTo1 );
	    // A prefix is added only when the name does not already carry a routing part. This avoids
	    // stacking one routing prefix on top of another.
	    if ( t1r == null && destRouting != null) {  
		String tst = destRouting;  
		if( tst != null ) {
		    // we know for sure that we are not replying from a node 
		    // where the destination was read
		    envelope.setReplyTo("$Q."+tst+"::"+replyTo1);
		    if (debug) 
			debugLog("in Message.adjustJMSReplyTo() for Queue, setReplyTo: "+
				 "$Q."+tst+"::"+replyTo1);
		}
	    }
	}
	else if( destinationType == TYPE_TOPIC ) {
	    javax.jms.Topic tt = (javax.jms.Topic) replyTo;
	    String t1r = DestinationNames.extractRoutingName(tt.getTopicName() );
	    if ( t1r == null ) {
		String tst = destRouting;
		if( tst != null ) {
		    // we know for sure that we are not replying from a node 
		    // where the destination was read
		    envelope.setReplyTo(tst+"::"+tt.getTopicName());
		    if (debug) 
			debugLog("in Message.adjustJMSReplyTo() for Topic, setReplyTo: "+
				 tst+"::"+tt.getTopicName());
		}
	    }
	}
    }


    /**
     * Return the destination that is the target of this message.  
     */
    public Destination getJMSDestination() throws JMSException {

	// If there is no subject, it is taken from the destination address. If there is no address
	// either, the result is null.
	String subject = envelope.getMessage().getSubject();
	if (subject == null) {

	    if (envelope.getDestAddr() == null) {
		return null;
	    } else {
		subject = SubjectUtil.crackDestAddr(envelope.getDestAddr(), 0);
	    }
	}
	short dest_type = Message.getDestinationType(subject);
	String routing = envelope.getRouting();

	if( dest_type == TYPE_QUEUE ) {
	    return new Queue( Message.createDestinationString
			      (dest_type,routing,subject), true );
	}
	else {
	    return new Topic( Message.createDestinationString
			      (dest_type,routing,subject), true );
	}
    }

    /**
     * Return a string representation of the provided destination
     */
    public static String createDestinationString( short type, 
								String routing, 
								String subject) {
	// The routing is joined to the name with "::"; a null routing gives a bare name. For example,
	// the routing "R" with the subject "$Q.a" gives "R::a".
	String routingPrefix = ( routing == null ? "" : routing+"::" );

	if( type == TYPE_QUEUE )
	    return routingPrefix+subject.substring( "$Q.".length() );
	else 
	    return routingPrefix+subject;


    }

    /**
     * Set the destination that is the target of this message.  
     */
    public void setJMSDestination(Destination dest) throws JMSException {
	
	String routing = DestinationNames.getRoutingName( dest );
	envelope.setRouting( routing ); 
	try {

	    // Any destination that is not a Topic is stored with the "$Q." marker. A
	    // ClassCastException raised while doing this is reported as the destination not being a
	    // queue.
	    if (dest instanceof javax.jms.Topic)
		envelope.getMessage().setSubject(DestinationNames.getSubjectName(dest));
	    else
		envelope.getMessage().setSubject("$Q." + DestinationNames.getSubjectName(dest));
	}
	catch( ClassCastException cce ) {
	    throw new InvalidDestinationException( prAccessor.getString("MSG_DEST_NOT_Q") );
	}

    }
  
    /**
     * Use an accessor method to get the delivery mode for this message.
     *
     * @see        javax.jms.Message#setJMSDeliveryMode
     */
    public int getJMSDeliveryMode() throws JMSException {
	
        return getJMSDeliveryMode(envelope.getLabel().isPersistent(), 
				  envelope.isDiscardable());
    }
  
    /**
     * Utility method to produce the JMS delivery mode from the envelope
     * settings.
     * @param persistentFlag whether or not the Persistent flag is set 
     * @param discardableFlag whether or not the Discardable flag is set 
     * @return JMS DeliveryMode (PERSISTENT, NON_PERSISTENT or DISCARDABLE)
     * @see        javax.jms.DeliveryMode
     */
    public static int getJMSDeliveryMode( boolean persistentFlag,  
					  boolean discardableFlag )  {
        int deliveryMode;
        // Persistent takes precedence over discardable. If both flags are set, the mode is
        // reported as PERSISTENT.
        if (persistentFlag) {
            deliveryMode = javax.jms.DeliveryMode.PERSISTENT;
        } else if (discardableFlag) {
            deliveryMode = DeliveryMode.DISCARDABLE;
        } else {
            deliveryMode = javax.jms.DeliveryMode.NON_PERSISTENT;
        }
        return deliveryMode;
    }
 
    /**
     * Helper method to set the Envelope's persistent and discardable flags
     *
     * @see        javax.jms.Message#getJMSDeliveryMode
     */
    public void setJMSDeliveryMode(int i) throws JMSException {
        boolean persistentFlag = false;
 
        boolean discardableFlag = false;
 
        // Any value other than PERSISTENT or DISCARDABLE clears both flags, which makes the
        // message read back as NON_PERSISTENT.
        if( i == javax.jms.DeliveryMode.PERSISTENT ) {
            persistentFlag = true;
        }
 
        if( i == DeliveryMode.DISCARDABLE ) {
            discardableFlag = true;
        }
 
        envelope.getLabel().setPersistent(persistentFlag);
        envelope.setDiscardable(discardableFlag);
    }

    /**
     * Get the redelivered indicator.
     *
     * @see        javax.jms.Message#setJMSRedelivered
     */
    public boolean getJMSRedelivered() throws JMSException {
	return envelope.isSuccessor();
    }

    /**
     * Use an accessor method to set the redelivered indicator.
     *
     * @see        javax.jms.Message#getJMSRedelivered
     */
    public void setJMSRedelivered(boolean rd) throws JMSException {
	envelope.setSuccessor(rd);
    }
  
    /**
     * Use an accessor method to get the message type
     * identifier.
     *
     * @see        javax.jms.Message#setJMSType
     */
    public String getJMSType() throws JMSException {
	return envelope.getType();
    }

    /**
     * Use an accessor method to set the message type identifer.
     *
     * @see        javax.jms.Message#getJMSType
     */ 
    public void setJMSType(String s) throws JMSException{
	envelope.setType(s);
    }

    /**
     * Get the message expiration time.
     *
     * @see        javax.jms.Message#getJMSExpiration
     */
    public long getJMSExpiration() throws JMSException {
	Date expiration = envelope.getLabel().getExpiration();
	if( expiration != null ){
	    return expiration.getTime();
	} else {
	    return 0L;
	}
    }

    /**
     * Use an access method to set the message expiration time.
     *
     * @see        javax.jms.Message#getJMSExpiration
     */
    public void setJMSExpiration(long l) throws JMSException {
	Date expiration = null;
	// Values of zero or below clear the expiration, and getJMSExpiration then reads it back as 0.
	if( l > 0 ){
	    expiration = new Date(l);
	}
	envelope.getLabel().setExpiration( expiration );
    }

    /**
     * Get the message priority.
     *
     * @see        javax.jms.Message#setJMSPriority
     */
    public int getJMSPriority() throws JMSException {
	return (int) envelope.getLabel().getPriority();
    }

    /**
     * Use an access method to set the message priority.
     *
     * @see        javax.jms.Message#getJMSPriority
     */
    public void setJMSPriority( int i ) throws JMSException {
	// The priority is kept only in its low byte. For example, 257 is stored as 1, and any
	// out-of-range value wraps rather than being rejected.
	envelope.getLabel().setPriority( (byte)(i & 0xff)); 
    }
  
    /**
     * Clear a message's properties.
     */
    public void clearProperties() throws JMSException {
	// Clearing the properties also makes them writable again.
	propertiesReadOnly = false;
	envelope.getProperties().clear();
    }

    /**
     * Accessor method to check if a property exists. 
     */
    public boolean propertyExists(String name) throws JMSException {
        return envelope.getProperties().containsKey(name);
    }

    /**
     * Retrieves boolean property with property name specified.
     * @exception MessageFormatException If property is not a boolean or 
     * boolean converted type 
     */
    public boolean getBooleanProperty(String name) throws JMSException {
	Object value = envelope.getProperties().get(name);
	try {
	    return PropertyChecker.checkBooleanProperty(value);
	}
	catch (EPropertyCheckFailed x) {
	    throw new MessageFormatException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID"));
	}
    }

    /**
     * Retrieves byte property with name specified.
     * @exception MessageFormatException If property is not a byte or 
     * byte converted type 
     */
    public byte getByteProperty(String name) throws JMSException {
	Object value = envelope.getProperties().get(name);
	try {
	    return PropertyChecker.checkByteProperty(value);
	}
	catch (EPropertyCheckFailed x) {
	    throw new MessageFormatException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID"));
	}
    }

    /**
     * Retrieves short property with name specified.
     * @exception MessageFormatException If property is not a short or 
     * short converted type 
     */
    public short getShortProperty(String name) throws JMSException {
	Object value = envelope.getProperties().get(name);
	try {
	    return PropertyChecker.checkShortProperty(value);
	}
	catch (EPropertyCheckFailed x) {
	    throw new MessageFormatException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID"));
	}
    }

    /**
     * Retrieves int property with name specified.
     * @exception MessageFormatException If property is not a int or 
     * int converted type 
     */
    public int getIntProperty(String name) throws JMSException {
	Object value = envelope.getProperties().get(name);
	try {
	    return PropertyChecker.checkIntProperty(value);
	}
	catch (EPropertyCheckFailed x) {
	    throw new MessageFormatException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID"));
	}
    }

    /**
     * Retrieves long property with name specified.
     * @exception MessageFormatException If property is not a long or 
     * long converted type 
     */
    public long getLongProperty(String name) throws JMSException {
	Object value = envelope.getProperties().get(name);
	try {
	    return PropertyChecker.checkLongProperty(value);
	}
	catch (EPropertyCheckFailed x) {
	    throw new MessageFormatException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID"));
	}
    }

    /**
     * Retrieves float property with name specified.
     * @exception MessageFormatException If property is not a float or 
     * float converted type 
     */
    public float getFloatProperty(String name) throws JMSException {
	Object value = envelope.getProperties().get(name);
	try {
	    return PropertyChecker.checkFloatProperty(value);
	}
	catch (EPropertyCheckFailed x) {
	    throw new MessageFormatException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID"));
	}
    }

    /**
     * Retrieves double property with name specified.
     * @exception MessageFormatException If property is not a double or 
     * double converted type 
     */
    public double getDoubleProperty(String name) throws JMSException {
	Object value = envelope.getProperties().get(name);
	try {
	    return PropertyChecker.checkDoubleProperty(value);
	}
	catch (EPropertyCheckFailed x) {
	    throw new MessageFormatException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID"));
	}
    }

    /**
     * Retrieves String property with name specified.
     * @exception MessageFormatException If property is not a String or Object which
     * can be converted to String
     */ 
    public String getStringProperty( String name ) throws JMSException {
	Object value = envelope.getProperties().get(name);
	try {
	    return PropertyChecker.checkStringProperty(value);
	}
	catch (EPropertyCheckFailed x) {
	    throw new MessageFormatException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID"));
	}
    }

    /**
     * Retrieves Object property with name specified, or null if it
     * does not exist.
     */
    public Object getObjectProperty(String name) throws JMSException {
	return (envelope.getProperties().get(name));
    }

    /** Returns Enumeration of property names
     */
    public Enumeration getPropertyNames() throws JMSException {
	return envelope.getProperties().keys();
    }

    /**
     * Sets boolean property and value specified in the argument.
     * @exception MessageNotWriteableException If the Message is set as Properties read only
     */
    public void setBooleanProperty( String name, boolean value) throws JMSException {
	// These setters check the read-only flag before the name, so writing to a read-only message
	// always fails, even when the name is not allowed.
	if (propertiesReadOnly){
	    throw new MessageNotWriteableException(prAccessor.getString("MSG_PROPS_READ_ONLY"));
	}
	checkPropertyName(name);
	envelope.getProperties().put(name, new Boolean(value));
    }

    /**
     * Sets byte property and value specified in the argument.
     * @exception MessageNotWriteableException If the Message is set as Properties read only
     */
    public void setByteProperty( String name, byte value) throws JMSException {
	if (propertiesReadOnly){
	    throw new MessageNotWriteableException(prAccessor.getString("MSG_PROPS_READ_ONLY"));
	}
 	checkPropertyName(name);
	envelope.getProperties().put(name, new Byte(value));
    }

    /**
     * Sets short property and value specified in the argument.
     * @exception MessageNotWriteableException If the Message is set as Properties read only
     */
    public void setShortProperty( String name, short value) throws JMSException {
	if (propertiesReadOnly){
	    throw new MessageNotWriteableException(prAccessor.getString("MSG_PROPS_READ_ONLY"));
	}
 	checkPropertyName(name);
	envelope.getProperties().put(name, new Short(value));
    }

    /**
     * Sets int property and value specified in the argument.
     * @exception MessageNotWriteableException If the Message is set as Properties read only
     */
    public void setIntProperty( String name, int value) throws JMSException {
	if (propertiesReadOnly){
	    throw new MessageNotWriteableException(prAccessor.getString("MSG_PROPS_READ_ONLY"));
	}
	checkPropertyName(name);
	envelope.getProperties().put(name, new Integer(value));
    }

    /**
     * Sets long property and value specified in the argument.
     * @exception MessageNotWriteableException If the Message is set as Properties read only
     */
    public void setLongProperty( String name, long value) throws JMSException {
	if (propertiesReadOnly){
	    throw new MessageNotWriteableException(prAccessor.getString("MSG_PROPS_READ_ONLY"));
	}
 	checkPropertyName(name);
	envelope.getProperties().put(name, new Long(value));
    }

    /**
     * Sets float property and value specified in the argument.
     * @exception MessageNotWriteableException If the Message is set as Properties read only
     */
    public void setFloatProperty( String name, float value) throws JMSException {
	if (propertiesReadOnly){
	    throw new MessageNotWriteableException(prAccessor.getString("MSG_PROPS_READ_ONLY"));
	}
 	checkPropertyName(name);
	envelope.getProperties().put(name, new Float(value));
    }

    /**
     * Sets double property and value specified in the argument.
     * @exception MessageNotWriteableException If the Message is set as Properties read only
     */
    public void setDoubleProperty( String name, double value) throws JMSException {
	if (propertiesReadOnly){
	    throw new MessageNotWriteableException(prAccessor.getString("MSG_PROPS_READ_ONLY"));
	}
 	checkPropertyName(name);
	envelope.getProperties().put(name, new Double(value));
    }

    /**
     * Sets String property and value specified in the argument.
     * @exception MessageNotWriteableException If the Message is set as Properties read only
     */
    public void setStringProperty( String name, String value) throws JMSException {
	if (propertiesReadOnly){
	    throw new MessageNotWriteableException(prAccessor.getString("MSG_PROPS_READ_ONLY"));
	}
	// A null value removes the property and is never stored. The name is not checked on this path.
	if (value == null){
	    if (envelope.getProperties().get(name) != null){
		envelope.getProperties().remove(name);
	    }
	}else{
	    checkPropertyName(name);
	    envelope.getProperties().put(name, value);
	}
    }

    /**
     * Sets property based on the Object type
     * @exception MessageFormatException If the Object is not a valid type
     * @exception MessageNotWriteableException If the Message is set as Properties read only
     */
    public void setObjectProperty( String name, Object value ) throws JMSException {
	if (propertiesReadOnly){
	    throw new MessageNotWriteableException(prAccessor.getString("MSG_PROPS_READ_ONLY"));
	}

	// Only the boxed primitive types and String are accepted. A null value removes the property,
	// and any other type is rejected.
	if (value instanceof Boolean || 
	    value instanceof Byte ||
	    value instanceof Short ||
	    value instanceof Integer ||
	    value instanceof Long ||
	    value instanceof Float ||
	    value instanceof Double ||
	    value instanceof String){
	    checkPropertyName(name);
	    envelope.getProperties().put(name, value);
	}else if (value == null){
	    if (envelope.getProperties().get(name) != null){
		envelope.getProperties().remove(name);
	    }
	}else{
	    throw new MessageFormatException(prAccessor.getString("MSG_INVALID_OBJ_TYPE"));
	}
    }

    /**
     * Removes property by name
     */
    private void removeProperty(String name){
	if (envelope.getProperties().get(name) != null){
	    envelope.getProperties().remove(name);
	}
    }

    /**
     * This method is not part of the JMS Message interface.
     * It should only be called by a Message object acquired from 
     * a QueueReceiver object.
     */
    public void acknowledgeAndForward(Destination queue)
	throws JMSException{
	// The expiration is passed through as it is, since it is already absolute; it is not treated
	// as a ttl a second time.
	forwardAcknowledged( queue, 
			     getJMSDeliveryMode(),
			     getJMSPriority(),
			     getJMSExpiration() );
    }

    /**
     * This method is not part of the JMS Message interface.
     * It should only be called by a Message object acquired from 
     * a QueueReceiver object.
     */
    public void acknowledgeAndForward( Destination destination,
				       int deliveryMode,
				       int priority,
				       long ttl )
	throws JMSException{

	// A relative time-to-live is turned into an absolute expiration here. For example, a ttl of
	// 5000 at a clock of 1,000,000 gives 1,005,000. A ttl of zero or below means no expiration.
	forwardAcknowledged( destination,
			     deliveryMode,
			     priority,
			     ttl > 0L ?  // toss timeToLive, expiration is the real thing
			     System.currentTimeMillis()+ttl : 0L );
    }

    /**
     * This method is called when MessageConsumer is a QueueReceiver
     * @param destination Queue to forward message on
     * @param deliveryMode Send messages based on this deliveryMode
     * @param priority Send messages based on this priority
     * @param expiration absolute expiration time, 0 for none
     * @exception JMSException unable to send message for any reason.
     */
    private void forwardAcknowledged( Destination destination, 
				      int deliveryMode, 
				      int priority, 
				      long expiration)
	throws JMSException {
	// The checks run in a fixed order, so the first rule that fails decides the exception. The
	// consumer must be a QueueReceiver, must be open, and must use acknowledge mode 1004. The
	// destination must be a non-null Queue, and the message must not already be acknowledged.
	if( (consumer == null) || !(consumer instanceof javax.jms.QueueReceiver) ){
	    throw new javax.jms.IllegalStateException(prAccessor.getString("NON_Q_RECEIVER"));
	} else if( consumer.isClosing() ){
	    throw new javax.jms.IllegalStateException(prAccessor.getString("Q_RECEIVER_CLOSED"));
	} else if( consumer.getSessionInternal().getAcknowledgeMode() != 1004 ){
	    // only the single-message acknowledge mode allows forwarding
	    throw new javax.jms.IllegalStateException(prAccessor.getString("SINGLE_MSG_ACK_ONLY"));
	} else if( destination == null ){
	    throw new javax.jms.InvalidDestinationException(prAccessor.getString("DEST_Q_NULL"));
	} else if( !(destination instanceof javax.jms.Queue) ){
	    throw new javax.jms.InvalidDestinationException(prAccessor.getString("DEST_MUST_BE_Q"));
	} else if( consumer.getSessionInternal().isNotQueued(this) ) {
	    throw new javax.jms.IllegalStateException(prAccessor.getString("MESSAGE_ALREADY_ACKNOWLEDGED"));
	} 

	// mark this as being forwarded
	envelope.setAcknowledgeAndForward();

	// The forward flag is set on the envelope before the acknowledgement. The message is
	// acknowledged before the forwarded copy is sent, so a failure in sendForwarded happens after
	// the acknowledgement has already been made.
	consumer.getSessionInternal().acknowledgeMessage(this);

	QueueSender.sendTrackedMessage( consumer.getSessionInternal(),
				   (javax.jms.Queue) destination,
				   ((QueueReceiver)consumer).getClientId(),
				   envelope.getGuarTracking(),
				   envelope.getLabel().isPersistent(),
				   deliveryMode,
				   priority,
				   expiration
				   );
    }

    /**
     * Acknowledge the current message being processed
     *
     * @exception JMSException problem acknowledging the message, or
     * the session is closing
     */
    public void acknowledge() throws JMSException{
        if( consumer != null  ){
	    if( consumer.getSessionInternal().isClosing() ){
		throw consumer.getSessionInternal().getClosedException();
	    }
	    consumer.getSessionInternal().acknowledgeMessage(this);
	}
    }

    /**
     * Clear out the message body or internal body data. Clearing a 
     * message's body does not clear its header values or property 
     * entries.
     */
    public void clearBody() throws JMSException{
	// A new empty body replaces the old one and the body becomes writable. The headers stay as
	// they are, and only the one property named here is removed.
	bodyReadOnly = false;
	envelope.setMessage( new progress.message.zclient.Message() );
	envelope.getMgram().setBody( null );
	removeProperty("JMS_SonicMQ_CTS_Message");
    }

    /**
     * @see        Channel
     */
    public Channel getChannel() throws JMSException{
        // The channel is built lazily, and only once the message has been acknowledged by the
        // user. The error codes identify which reflection failure happened.
        if( channel == null && hasChannel() ){
          try {
              if( !envelope.isUserAcked() ){
                  throw new javax.jms.IllegalStateException(prAccessor.getString("MESSAGE_UNACKED"));
              }else{
	       ChannelAdmin admin = ChannelAdminLocator.getInstance().newChannelAdmin();
	       admin.initChannelFromMessage(this, ((QueueConnection)getConsumer().connection));
	       channel = admin.getChannel();
              }
	  } catch( java.lang.ClassNotFoundException cnfe ){
	      throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_NOT_FOUND"),"-2000",cnfe);
	  } catch( IllegalAccessException x ) {
	      throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_PERMISSION_DENIED"),"-2003",x);
	  } catch( InstantiationException y ) {
	      throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_LOAD_EXCEPTION"),"-2002",y);
	  }
        }
	return channel;
    }
  
    /**
     * @see        Channel
     */
    public void setChannel(Channel channel) throws JMSException{
        this.channel = channel;
    }
  
    /**
     * @see        Channel
     */
    public void setChannel(progress.message.jclient.Message message)
	throws JMSException {
	progress.message.jimpl.Message k = (progress.message.jimpl.Message)message;

	// Channel information can only be copied from a message that is not active and has the channel
	// property, and only into a message that does not yet have a channel.
	if( k.channel != null ){
	    throw new javax.jms.IllegalStateException(prAccessor.getString("CHANNEL_IS_ACTIVE"));
	}else if (!(k.propertyExists("JMS_SonicMQ_channel"))){
	    throw new javax.jms.IllegalStateException(prAccessor.getString("NO_CHANNEL_INFO"));
	}else if (propertyExists("JMS_SonicMQ_channel")||
		  channel != null) {
	    throw new javax.jms.IllegalStateException(prAccessor.getString("MESSAGE_ALREADY_HAS_CHANNEL"));
	}else{
	    getProperties().put("JMS_SonicMQ_channel", (String)k.getStringProperty("JMS_SonicMQ_channel"));
	}
    }
  
    /**
     * @see        Channel
     */
    public boolean hasChannel() throws JMSException{
        // A message counts as having a channel if it holds either a live Channel or the channel
        // property.
        if( channel == null ){ 
          return propertyExists("JMS_SonicMQ_channel");
        }else{
	  return true;
        }
     }

    /**
     * Internal only method, used to determine if the channel has
     * been used or not
     */
    public boolean hasChannelReference(){
      if( channel == null ){
        return false;
      }else{
        return true;
      }
    }
  
    /**
     * Calls the envelope's clearInternalBodyData() method
     * @see Envelope#clearInternalBodyData
     */
    void clearInternalBodyData() {
        envelope.clearInternalBodyData();
    }

    /**
     * Returns the properties table for this Message.
     * @return the properties table for this Message.
     */
    public Hashtable getProperties() {
	return envelope.getProperties();
    }

    /**
     * Sets properties to readonly, i.e. properties cannot be modified
     */
    public void setPropertiesReadOnly(boolean flag) {
	propertiesReadOnly = flag;
    }

    /**
     * Sets message body to readonly, i.e. no modifications permitted
     */
    public void setBodyReadOnly(boolean flag) {
	bodyReadOnly = flag;
    }

    /**
     * Marshals the data from the message body to the Envelope's internal message.
     * Needs to overridden if a message type needs to marshal data.
     * @see Envelope#setMessage
     */
    public void marshal() throws JMSException{}

    /**
     * Returns Envelope associated with this Message.
     * @return the envelope associated with this Message.
     */
    public Envelope getEnvelope(){
	return envelope;
    }

    /**
     * Sets the messageid in the envelope.
     */
    void setMessageID(long l1,long l2, String connectionID){
	envelope.setMessageID(l1,l2, connectionID);
    }

    /**
     * Set the MessageConsumer that this message is being received on.
     * @param consumer the MessageConsumer that the message is being received on.
     */
    void setConsumer(MessageConsumer consumer){
	this.consumer = consumer;
    }

    /**
     * Returns the MessageConsumer that this message is being received on.
     * @return the MessageConsumer that the message is being received on.
     */
    public MessageConsumer getConsumer(){
	return consumer;
    }

    /**
     * Sets the connection consumer, session and message consumer.
     */
    public void setConnectionConsumer( ConnectionConsumer connectionConsumer,
				       Session session,
				       MessageConsumer msgConsumer
				       ) {
	this.connectionConsumer = connectionConsumer;
	this.session 			= session;
	this.consumer			= msgConsumer;
    }

    /**
     * Returns the ConnectionConsumer used if any.
     */
    public ConnectionConsumer getConnectionConsumer(){
	return connectionConsumer;
    }

    /**
     * Returns the Session used to receive the Message.
     */
    public Session getSession(){
	return session;
    }

    /**
     * Only names starting with "JMSX" are checked; a null name passes, and any other name passes,
     * so the rule applies to the JMSX prefix alone.
     */
    private void checkPropertyName(String name) throws JMSException {

	// a null name is let through here
	if( name == null )
	    return;

	// JMSX properties may only be set by the client if listed as settable
	if( name.startsWith("JMSX") ){
	    if( !isSettableJMSXProperty(name) )
		throw JMSExceptionUtil.createJMSException(prAccessor.getString("MSG_PROPERTY_NOT_CLIENT_SETTABLE"), null);
	}


   }


    /**
     * Check to see if the property name described is a JMSX field which is settable by the user.
     * @return true if the property is one which the user can set, false otherwise
     */
    private boolean isSettableJMSXProperty(String name){
	if (name == null) return false;

	// Of the JMSX names, only the group id and group sequence may be set by the client; the match
	// is exact and case-sensitive.
	return (name.equals("JMSXGroupID")||name.equals("JMSXGroupId")||name.equals("JMSXGroupSeq"));
    }

    public boolean isBodyReadOnly(){
	return bodyReadOnly;
    }


    /**
     * Load up an extended message provider based upon an
     * extended type argument
     *
     * @param extendedType The type of message
     * @param envelope the envelope to create the message from
     * @return the new message implementation
     */
    private static Message createExtendedMessage( String extendedType, Envelope envelope )
	throws JMSException {
	IXMessageFactory xmlMessageProvider = null;
	if( extendedType==null )
	    return null;

	// Only these two extended types are recognised; any other value gives null, which
	// createMessage then returns.
	if( !extendedType.equals("x-sonicmq-multipart") && !extendedType.equals("XMLMessageType") )
	    return null;

	try {

	    // The factory is loaded by name at run time, and any failure to load it is wrapped in a
	    // JMSException.
	    Class messageFactory = Class.forName( xMessageFactoryClassName );
	    xmlMessageProvider = (IXMessageFactory)messageFactory.newInstance();
	}
	catch( Exception ex ) {
	    throw JMSExceptionUtil.createJMSException( prAccessor.getString("LOAD_CLASS_FAILED")+xMessageFactoryClassName,
						       ex );
	}

	if( xmlMessageProvider == null )
	    return null;


	if( extendedType.equals("x-sonicmq-multipart") )
	    return (Message) xmlMessageProvider.createMultipartMessage( envelope );

	// must be an xml type message

	return (Message) xmlMessageProvider.createXMLMessage( envelope );

    }

    public String getExtendedType() throws JMSException {
	return envelope.getExtendedType();
    }
    
    /**
     * For jclient to set the extendedtype value of the envelope.
     */
    public void setExtendedType(String extendedType) throws JMSException {
	// Passing null removes the stored extended-type property, but only when there is one to
	// remove.
	if (extendedType == null){
	    if (envelope.getExtendedType() != null){
		envelope.getProperties().remove("JMS_SonicMQ_ExtendedType");
	    }
	}else{
	    envelope.setExtendedType(extendedType);
	}
    }

    private static void debugLog(String msg) {
        System.out.println(msg);
    }

}


// End of file.
