package progress.message.zclient;

import progress.message.msg.IMgram;

public class PayloadWrapper
{
  public Object  m_payload=null;   // Envelope, IMgram or other payload object
  public boolean m_isNackable;
  public int     m_priority;
  public long    m_trackingNum;         // sequence for pending queue (endpoint specific)
  public int     m_length;
  public long    m_expTm;
  public String  m_dest;
  public boolean m_asyncDelivery;
  public boolean m_isQueueMessage;
  public boolean m_isDiscardable;
  public boolean m_isPersistent;

  /**
   * Constructor encapsulates a message payload. It possibly also has some
   * parent-wide default attributes which may be overridden by those read from
   * the individual payload.
   * 
   * @param payload
   *            the payload: <br>
   *            1) IMgram <br>
   *            2) progress.message.zclient.Envelope <br>
   *            3) other payload object
   * @param priority
   *            the message's priority if payload does not provide the info
   * @param trackingNum
   *            messages tracking num if payload does not provide the info
   * @param expDate
   *            expiration date if payload does not provide the info
   * @param dest
   *            the message's destination if payload does not provide the info
   *            (subject if IMgram, msg.getMessage().getSubject() if Envelope)
   * @param isAsyncDelivery
   *            true if the message should go directly to the server, bypassing
   *            the pending queue
   * 
   */
  public PayloadWrapper(Object payload, int priority, long trackingNum,
      long expDate, String dest, boolean isAsyncDelivery, String sessionId)
  {
    m_payload = payload;
    String subject = null;

    Label l =  null;
    if ( payload instanceof IMgram) {
      IMgram  im = (IMgram) payload;
      m_isPersistent = im.isJMSPersistent();
      // IMgram types 11 and 12 are queue messages, and type 2 is nackable but not a queue message.
      // Only these types take the subject as destination.
      if ((im.getType() == 12) || (im.getType() == 11)) {
        // queue message
        m_isNackable = true;
        m_isQueueMessage = true;
        subject = im.getSubject();
      }
      else if (im.getType() == 2){
        m_isNackable = true;
        m_isQueueMessage = false;
        subject = im.getSubject();
      }
      else {
        m_isQueueMessage = false;
      }

      // Discardable or non-guaranteed messages are never nackable, whatever the type.
      if (im.isDiscardable() || (im.isGuarenteed() == false))
        m_isNackable = false;

      m_priority = im.getPriority();
      m_isDiscardable = im.isDiscardable();

      if (subject == null) {
        m_dest = dest;
      }
      else {
        String sbRouting = null;

        SidebandData sideband = im.getSidebandData();
        if (sideband != null) {
          sbRouting = sideband.getRouting();
        }

        // with a Sideband routing the destination is prefixed
        // with the routing (empty routing gives "::subject")
        if ((sbRouting != null) && (im.getType() != 2)) {
          // A sideband routing prefixes the destination, except for type 2. For example, routing
          // "r1" and subject "s" give "r1::s", while an empty routing gives "::s".
          if ( sbRouting.equals("") )
            m_dest = "::" + subject;
          else
            m_dest = sbRouting + "::" + subject;
        }
        else
          m_dest = subject;
      }

      // A guaranteed mgram's own tracking number overrides the passed one. The same applies to TTE
      // over expDate.
      if (im.isGuarenteed() == true)
        m_trackingNum = im.getGuarenteedTrackingNum();
      else
        m_trackingNum = trackingNum;

      if (im.isTTE() == true)
          m_expTm = im.getTTE();
      else
          m_expTm = expDate;

      m_asyncDelivery = isAsyncDelivery;
      m_length = im.memoryLength();
    }    // im is IMgram

    else if (payload instanceof Envelope) {
        Envelope env   =   (Envelope)payload;
        l =   env.getLabel();
      Message m   =   env.getMessage();
      IMgram  im = env.getMgram();
      m_isPersistent = im.isJMSPersistent();

      // Only guaranteed, non-discardable envelopes are nackable.
      if ((im.isDiscardable() == false) && (im.isGuarenteed() == true))
        m_isNackable = true;
      else
        m_isNackable = false;

      if (env.isQueueMessage() == true){
        m_isQueueMessage = true;
      }
      else {
        m_isQueueMessage = false;
      }


      // use the Priority label value, as any Priority mutators have done
      // so from a local Label object
      if (l != null)
        m_priority = l.getPriority();
      else
        m_priority = priority;

      if (m != null) {
        subject = m.getSubject();
        if (subject == null) {
          m_dest = dest;
        }
        else {
          // a queue message with a routing gets a destination
          // prefixed with the routing (empty routing gives "::subject")
          String sbRouting = env.getRouting();
          // Routing is applied only to queue messages.
          if ((sbRouting != null) && env.isQueueMessage()){
            if ( sbRouting.equals("") )
              m_dest = "::" + subject;
            else
              m_dest = sbRouting + "::" + subject;
          }
          else
            m_dest = subject;
        }    // subject is not null
      }    // m is not null
      else
       m_dest = dest;

      m_length = env.length();
      m_trackingNum = env.getGuarTracking();

      // A label's expiration is used when present; otherwise expDate applies, as OutQueue treats
      // a null expiration as no expiry.
      if (l != null && l.getExpiration() != null)
          m_expTm = l.getExpiration().getTime();
        else
          m_expTm = expDate;

      m_asyncDelivery = isAsyncDelivery;
      m_isDiscardable = env.isDiscardable();
    }
    else {
      m_isNackable   =   false;
      m_isQueueMessage = false;
      m_isDiscardable = false;
      m_isPersistent = false;
      m_priority     =   priority;
      m_dest         =   dest;
        // Generic payloads have length 0, so they do not count against the limiters.
        m_length   =   0;
      m_trackingNum  =   trackingNum;
      m_expTm        =   expDate;
      m_asyncDelivery =  isAsyncDelivery;
    }

  }

  /**
   * @returns the payload
   */
  public Object getPayload() {
    return m_payload;
  }

  /**
   * @returns the priority
   */
  public int getPriority() {
    return m_priority;
  }

  /**
   * @ returns the tracking number
   */
  public long getTrackingNum() {
    return m_trackingNum;
  }

  /**
   * @return true if the enveloped message is a queue message
   */
  public boolean isQueueMessage() {
    return m_isQueueMessage;
  }

  /**
   * @return true if the enveloped message is discardable
   */
  public boolean isDiscardable() {
    return m_isDiscardable;
  }

  /**
   * @return true if the enveloped message is persistent
   */
  public boolean isPersistent() {
    return m_isPersistent;
  }

  /** 
   * @return true if the enveloped message is nackable
   */
  public boolean isNackable() {
    return m_isNackable;
  }

  /** 
   * @return the message expiration time
   */
  public long getExpirationTime() {
    return m_expTm;
  }

  /**  
   * @return the message destination
   */
  public String getDestination() {
    return m_dest;
  }

  /**
   * @return the total length of this (enveloped) message
   */
  public int getLength() {
    return m_length;
  }

  /**  
   * @return true if this message can be sent to the server 
   * without having to enqueue in a pending list.
   */
  public boolean isAsyncDelivery() {
    return (m_asyncDelivery);
  }

}
