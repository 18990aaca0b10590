/*
 * Publishes messages to topics on behalf of a topic session. The constructor caches the broker ID
 * and prefix from the connection and registers the publisher with its session; close marks it
 * closed and unregisters it. Every publish and send overload ends in internalPublish. That method
 * checks the destination, makes a copy of the message, stamps destination, ID, mode, priority and
 * expiration on the copy, and chooses synchronous or asynchronous publishing. It then writes the
 * stamped headers back onto the caller's message. A publisher bound to a topic refuses calls that
 * name a topic, and an unbound publisher needs a topic on every call.
 */
package progress.message.jimpl;

import java.io.IOException;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.client.EParameterIsNull;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ESubjectNotSet;
import progress.message.client.ETransactionFailure;
import progress.message.client.prAccessor;
import progress.message.jclient.DeliveryMode;
import progress.message.jclient.MultipartMessage;
import progress.message.util.jclient.MessageUtil;
import progress.message.zclient.EFlowControlException;

public class TopicPublisher extends MessageProducer implements javax.jms.TopicPublisher {
  
  /**
   * A null topic marks an unbound publisher, whose every publish must name its topic.
   */
  javax.jms.Topic topic;
  /**
   * Cached together with brokerName so that each message ID can be built without querying the
   * connection on every publish.
   */
  private long brokerId;
  private String brokerName;

  public TopicPublisher(TopicSession a_session, javax.jms.Topic a_topic) throws JMSException {
    super(a_session);

    topic = a_topic;

    // cache these from the connection
    brokerId = a_session.connection.getBrokerID();
    brokerName = a_session.connection.getIdPrefix();
    
    a_session.addPublisher(this);
  }

  public javax.jms.Topic getTopic() throws JMSException {
    if (isProducerClosed() || session.isClosing()) {
      throw session.getClosedException();
    }
    
    return topic;
  }

  public void publish(javax.jms.Message a_message) throws JMSException {
    if (topic == null) {
      throw new InvalidDestinationException(prAccessor.getString("TOP_PUB_UNIDENT_TOPIC"));
    }

    // Uses the producer's default deliveryMode, priority and timeToLive.
    internalPublish(topic, a_message, deliveryMode, priority, timeToLive);
  }

  public void publish(javax.jms.Message a_message, int a_deliveryMode, int a_priority, long a_timeToLive)
      throws JMSException {

    if (topic == null) {
      throw new InvalidDestinationException(prAccessor.getString("TOP_PUB_UNIDENT_TOPIC"));
    }

    // DISCARDABLE is refused inside a transacted session. The same check appears in the
    // explicit-topic overload and in setDeliveryMode.
    if (a_deliveryMode == DeliveryMode.DISCARDABLE && session.getTransactedFlag()) {
      throw new javax.jms.IllegalStateException(prAccessor.getString("DISCARDABLE_INVALID"));
    }

    internalPublish(topic, a_message, a_deliveryMode, a_priority, a_timeToLive);
  }

  public void publish(javax.jms.Topic a_topic, javax.jms.Message a_message) throws JMSException {
    // Allowed only for a publisher created without a topic; a bound publisher throws even if it is
    // passed its own topic.
    if (topic != null) {
      throw new InvalidDestinationException(prAccessor.getString("TOP_PUB_ALREADY_SET"));
    }

    internalPublish(a_topic, a_message, deliveryMode, priority, timeToLive);
  }

  public void publish(javax.jms.Topic a_topic, javax.jms.Message a_message,
                      int a_deliveryMode, int a_priority, long a_timeToLive)
      throws JMSException {
    if (topic != null) {
      throw new InvalidDestinationException(prAccessor.getString("TOP_PUB_ALREADY_SET"));
    }

    if (a_deliveryMode == DeliveryMode.DISCARDABLE && session.getTransactedFlag()) {
      throw new javax.jms.IllegalStateException(prAccessor.getString("DISCARDABLE_INVALID"));
    }

    internalPublish(a_topic, a_message, a_deliveryMode, a_priority, a_timeToLive);
  }

  public void close() throws JMSException {
    // Only marks the producer closed and unregisters it; after this, getTopic and internalPublish
    // throw the session's closed exception.
    closed = true;
    
    ((TopicSession) session).removePublisher(this);
  }

  public Destination getDestination() throws JMSException {
    return getTopic();
  }

  public void send(javax.jms.Message a_message) throws JMSException {
    publish(a_message);
  }

  public void send(javax.jms.Message a_message, int a_deliveryMode, int a_priority, long a_timeToLive)
      throws JMSException {
    publish(a_message, a_deliveryMode, a_priority, a_timeToLive);
  }

  public void send(Destination a_destination, javax.jms.Message a_message) throws JMSException {
    // A destination that is not a Topic fails the cast with ClassCastException.
    publish((javax.jms.Topic) a_destination, a_message);
  }

  public void send(Destination a_destination, javax.jms.Message a_message,
                   int a_deliveryMode, int a_priority, long a_timeToLive)
      throws JMSException {
    publish((javax.jms.Topic) a_destination, a_message, a_deliveryMode, a_priority, a_timeToLive);
  }

  /** set the default delivery mode for this producer **/
  public void setDeliveryMode(int a_deliveryMode) throws JMSException {
    if (a_deliveryMode == DeliveryMode.DISCARDABLE && session.getTransactedFlag()) {
      throw new javax.jms.IllegalStateException(prAccessor.getString("DISCARDABLE_INVALID"));
    }

    super.setDeliveryMode(a_deliveryMode);
  }

  /**
   * Internal
   */
  public void internalPublish(javax.jms.Topic a_topic,
                              javax.jms.Message a_message,
                              int a_deliveryMode,
                              int a_priority,
                              long a_timeToLive) throws JMSException {
    // The checks run in this order: closed producer or closing session, null topic, a group marker
    // at the start of the name, a deleted temporary topic, a channel on the message, and finally
    // wildcard characters.
    if (isProducerClosed() || session.isClosing()) {
      throw session.getClosedException();
    }

    if (a_topic == null) {
      throw new InvalidDestinationException(prAccessor.getString("TOP_PUB_UNIDENT_TOPIC"));
    }

    if (DestinationNames.hasSubjectGroupMarkerAt(a_topic.getTopicName(), 0)) {
      throw new InvalidDestinationException(prAccessor.getString("TOP_PUB_INVALID_GROUP_PREFIX"));
    }

    // test if temporary, also see if has been delete //
    if (a_topic instanceof TemporaryTopic) {
      if (((TemporaryTopic) a_topic).isDeleted()) {
        throw new InvalidDestinationException(prAccessor.getString("TOP_PUB_DELETED_TEMPORARY_TOPIC"));
      }
    }

    // Publish a copy of the message: a clone for our own Message type,
    // otherwise a converted copy of the foreign message.
    Message messageToPublish;
    // The caller's object is not sent. A native message is cloned with protectedClone, and a
    // foreign message is converted by MessageUtil for this session.
    if (a_message instanceof Message) {
      Message originalMesssage = (Message) a_message;

      // if message has channel set
      if (originalMesssage.hasChannel()) {
        throw new javax.jms.IllegalStateException(prAccessor.getString("CHANNEL_PUSUB_UNSUPPORTED"));
      }

      messageToPublish = (Message) originalMesssage.protectedClone();
    } else {
      messageToPublish = MessageUtil.copyMessage(a_message, session);
    }

    String topicName = (a_topic == null) ? null : a_topic.getTopicName();
    // Names containing "*" or "#" are rejected; for example, "prices.*" raises
    // InvalidDestinationException. This check runs after the copy has been made.
    if (topicName != null && (topicName.indexOf("*") != -1 || topicName.indexOf("#") != -1)) {
      throw new InvalidDestinationException(prAccessor.getString("TOP_PUB_INVALID_CHARS"));
    }

    boolean sync = false;

    try {

      Destination jmsReplyTo;
      try {
        // The reply-to is resolved before the destination is set, and adjustJMSReplyTo then
        // receives both the topic and that earlier value.
        jmsReplyTo = messageToPublish.resolveReplyTo(true, true);
        messageToPublish.setJMSDestination(a_topic);

        // routed pub/sub messages need broker session version 25 or later //
        if (messageToPublish.envelope.getRouting() != null) {
          if (session.connection.getBrokerSessionVer() >= 25)
            // accepted by newer brokers
            ;
          else
            throw new InvalidDestinationException(prAccessor.getString("REMOTE_PUBSUB_NOT_SUPPORTED"));
        }

        messageToPublish.adjustJMSReplyTo(a_topic, session, jmsReplyTo);

        // clear the message ID and assign a new one
        messageToPublish.setJMSMessageID(null);
        // Builds a new ID from the cached broker ID, the connection's next connection ID and the
        // broker name, so publishing the same message twice gives two IDs.
        messageToPublish.setMessageID(brokerId, session.connection.nextConnectionID(), brokerName);
      }
      catch (EGeneralException e) {
        throw JMSExceptionUtil.createJMSException(e);
      }
      catch (IOException e) {
        throw JMSExceptionUtil.createJMSException(e);
      }

      messageToPublish.setJMSDeliveryMode(a_deliveryMode);

      messageToPublish.setJMSPriority(a_priority);

      if (messageToPublish instanceof MultipartMessage) {
        messageToPublish.setExtendedType("x-sonicmq-multipart");
      } else {
        // Clear any extended type header left on the message.
        messageToPublish.setExtendedType(null);
      }

      messageToPublish.envelope.getMgram().getSidebandData().setGSAPublication(false);

      messageToPublish.marshal();

      // set the ptp bit
      messageToPublish.envelope.ptpToPubsub();

      //set expiration after setting JMSDestination but before sending message

      if (a_timeToLive > 0) {
        // Expiration is an absolute time: a timeToLive of 60000 at time T gives T+60000, while
        // zero or a negative value gives 0.
        messageToPublish.setJMSExpiration(System.currentTimeMillis() + a_timeToLive);
      } else {
        messageToPublish.setJMSExpiration(0L);  // zero indicates that the message does not expire
      }

      // On brokers from version 25, a transacted session always publishes synchronously, whatever
      // the delivery mode.
      if (session.connection.getBrokerSessionVer() >= 25 && session.getTransactedFlag()) {
        sync = true;
      } else if (a_deliveryMode == DeliveryMode.NON_PERSISTENT_ASYNC ||
                 a_deliveryMode == DeliveryMode.DISCARDABLE) {
        // Asynchronous and discardable modes never wait. NON_PERSISTENT waits only when ackEnabled
        // is set, and NON_PERSISTENT_SYNC or any unrecognised mode always waits.
        sync = false;
      } else if (a_deliveryMode == DeliveryMode.NON_PERSISTENT) {
        if (ackEnabled) {
          sync = true;
        } else {
          sync = false;
        }
      } else if (a_deliveryMode == DeliveryMode.PERSISTENT) {
        // PERSISTENT waits unless acks are off and the session is transacted; for example, a
        // transacted session on a broker older than version 25 with acks off publishes
        // asynchronously.
        if (ackEnabled) {
          sync = true;
        } else if (session.getTransactedFlag()) {
          sync = false;
        } else {
          sync = true;
        }
      } else if (a_deliveryMode == DeliveryMode.NON_PERSISTENT_SYNC) {
        sync = true;
      } else {
        sync = true;
      }

      // publish the message
      if (!sync) {
        // The asynchronous path marks the envelope and uses the three-argument publish; the
        // synchronous path clears the mark and uses the one-argument form.
        messageToPublish.envelope.setAsyncDelivery(true);
        session.getCurrentZSession().publish(messageToPublish.envelope, 0, false);
      } else {
        messageToPublish.envelope.setAsyncDelivery(false);
        session.getCurrentZSession().publish(messageToPublish.envelope);
      }

    }
    catch (ESecurityPolicyViolation e) {
      // A security violation becomes a JMSSecurityException, and a missing subject becomes an
      // InvalidDestinationException carrying the original message.
      throw JMSExceptionUtil.createJMSSecurityException(e);
    }
    catch (EParameterIsNull e) {
      throw JMSExceptionUtil.createJMSException(e);
    }
    catch (ESubjectNotSet e) {
      throw new InvalidDestinationException(e.getMessage());
    }
    catch (ETransactionFailure e) {
      throw JMSExceptionUtil.createJMSException(e);
    }
    catch (ENetworkFailure e) {
      throw JMSExceptionUtil.createJMSException(e);
    }
    catch (EFlowControlException e) {
      // Flow-control failures are wrapped with the fixed error code string shown.
      throw JMSExceptionUtil.createJMSException(e.getMessage(),
                                                "-16", e);
    }
    catch (EGeneralException e) {
      JMSException jmse = null;

      // Error IDs 2500 and 2501 each get their own code string; every other ID uses the default
      // conversion.
      switch (e.getErrorId()) {
        case 2500:
          jmse = JMSExceptionUtil.createJMSException(e.getMessage(),
                                                     "-4002", e);
          break;
        case 2501:
          jmse = JMSExceptionUtil.createJMSException(e.getMessage(),
                                                     "-4000", e);
          break;
        default:
          jmse = JMSExceptionUtil.createJMSException(e);
      }

      throw jmse;
    }

    // Now that you sent the message, re-set any values the user had set
    // in the obj that changed, if any (i.e. defaults, jms set values)
    a_message.setJMSDeliveryMode(messageToPublish.getJMSDeliveryMode());
    a_message.setJMSMessageID(messageToPublish.getJMSMessageID());
    a_message.setJMSTimestamp(messageToPublish.getJMSTimestamp());
    a_message.setJMSExpiration(messageToPublish.getJMSExpiration());
    a_message.setJMSPriority(messageToPublish.getJMSPriority());
    // These write-backs run only after publishing returns normally. For an unbound publisher, the
    // caller's message then carries the topic it named.
    a_message.setJMSDestination(messageToPublish.getJMSDestination());
  }
}
