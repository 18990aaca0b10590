package progress.message.zclient;

import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.client.EEnvelopeIsNotRequest;
import progress.message.client.EGeneralException;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.EMessageNotSent;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotImplemented;
import progress.message.client.ESecurityGeneralException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;

/**
 * Client-side wrapper pairing an IMessage and optional Label with the IMgram that carries them on
 * the wire. Clones point back to their source through m_parentEnvelope so ack and handler counting
 * happen once, on the root envelope.
 */
public final class Envelope implements Cloneable {

  public Envelope(IMessage msg)
  {
    m_message = msg;
    m_mgram = MgramFactory.getMgramFactory().createMgram(true);
    m_securityAttrib = 0;
  }

  public boolean isAsyncDelivery() {
    return m_mgram.getJMSClientHandle().isJMSAsynchronous();
  }

  public void setAsyncDelivery(boolean b) {
    m_mgram.getJMSClientHandle().setJMSAsynchronous(b);
  }

  /**
   * Only types 11, 12 and 13 are accepted as point-to-point; any other value leaves the mgram type
   * unchanged and returns false.
   */
  public boolean setPtp(byte type) {
    if (type == 12 || type == 13 || type == 11) {
      m_mgram.setType(type);
      return true;
    }
    return false;
  }

  /**
   * Types 11 and 12 count as queue messages and are turned into type 2; type 13 and all other
   * types are left as they are.
   */
  public void ptpToPubsub() {
    if (isQueueMessage()) {
      m_mgram.setType((byte) 2);
    }
  }

  public boolean isQueueMessage() {
    return((m_mgram.getType() == 12) ||
           (m_mgram.getType() == 11));
  }

  public Envelope(IMessage msg, Label label)
  {
    m_message = msg;
    m_label = label;
    m_mgram = MgramFactory.getMgramFactory().createMgram(true);
    m_securityAttrib = 0;
  }

  public Message getMessage() { return (Message)m_message; }
  public boolean isRequest()           { return m_mgram.isRequest(); }
  public long getId() throws EGeneralException, EMessageNotSent { throw new ENotImplemented("getId()"); }

  /**
   * Copies a shared label first, so changes made through the returned Label are not seen by
   * protected clones. A label is created on first use, so this never returns null.
   */
  public Label getLabel() {
    copyLabelIfShared();
    if (m_label == null) {
      m_label = new Label();
      m_labelShared = false;
    }
    return m_label;
  }

  public void setLabel(Label lab) {
    m_labelShared = false;
    m_label = lab;
  }
  public void setMessage(IMessage msg) { m_message = msg; }

  Envelope() {
    m_mgram = MgramFactory.getMgramFactory().createMgram(true);
  }

  // Creates Envelope and Message from Mgram.
  public Envelope(IMgram mgram,
                  boolean securityCheck,
                  Connection conn,
                  IMessageProtection protection) throws UTFDataFormatException,
                                                        ESecurityGeneralException {
    // Decoding an inbound mgram: the mgram must be assigned before getLabel(), and the label is
    // filled from mgram fields. Reply priority is only copied for requests, and expiration only
    // when a TTE is present.
    m_mgram = mgram;
    Label label = getLabel();
    if (securityCheck) {
      // A security check with no connection is a caller error, not a missing-security case.
      if (conn == null)
        throw new EAssertFailure("conn == null");
      // When QOP security is on, an inbound mgram that is not secure is rejected before any
      // message is built.
      if (conn.getSecurityContext().isQopSecurityEnabled()) {
        if (!m_mgram.isSecure())
          throw new EIntegrityCompromised();
      }
    }
    label.setRouteLimit(m_mgram.getRouteLimit());
    label.setPersistent(m_mgram.isJMSPersistent());
    if (m_mgram.isRequest())
      label.setReplyPriority((byte)m_mgram.getReplyPriority());
    if (m_mgram.isTTE())
      label.setExpiration(new Date(m_mgram.getTTE()));
    label.setPriority(m_mgram.getPriority());

    Message msg = new Message();
    if (m_mgram.hasSubject())
      msg.setSubject(m_mgram.getSubject());
    if (m_mgram.hasBody())
      msg.setBody(m_mgram.getRawBody());
    m_message = msg;
  }

  // Sinc mgram, connection and local data to inner mgram
  public void syncAll(Connection conn, IMessageProtection protection) throws IOException {
    // Order matters: envelope data sets the destination address, which syncSecurity then reuses
    // instead of recomputing it, and sync() runs last so it sees every field that was set.
    syncEnvelopeData();
    syncConnection(conn);

    syncSecurity(conn, protection);

    m_mgram.sync();
  }

  // sync the connection
  public void syncConnection(Connection conn) {
    m_mgram.setChannel(conn.getChannel());
  }

  public void syncSecurity(Connection conn, IMessageProtection protection) throws IOException
  {
    ClientSecurityContext scc = conn.getSecurityContext();

    int[] matchVector = null;
    if (!scc.isQopSecurityEnabled()) {
      setNonSecure();
    }
    else {
      m_mgram.setMgramSecure(protection);
      // A reply takes its attributes from the request's reply attributes, copied in setReply(),
      // instead of from the subject-based QOP.
      if (m_mgram.isReply()) {
        m_securityAttrib = SecurityLogic.AttribsFromPrivate((byte) 3, m_replySecurityAttrib);
        m_mgram.setSecurityAttribute(m_securityAttrib);
      }
      else {
        // If the destination address is missing it is computed from the subject in format 3. If it
        // is present, the match vector is decoded from it so the QOP lookup sees the same address.
        if (m_mgram.getDestinationAddress() == null) {
          matchVector = SubjectUtil.computeMatchVector(m_message.getSubject());
          byte[] addr = SubjectUtil.IntToByte(matchVector);
          m_mgram.setDestinationAddress(addr);
          m_mgram.setDestinationAddressFormat(3);
        }
        else {
          matchVector = SubjectUtil.convertVarFmtToMatchVector(m_mgram.getDestinationAddress(), 0);
        }
        boolean perMessageEncryption = false;
        // Missing sideband data or properties, or a non-Boolean value, throws here; the failure is
        // dropped and per-message encryption stays off.
        try {
          SidebandData sData = m_mgram.getSidebandData();
          Hashtable properties = sData.getProperties();
          Boolean pme = (Boolean)properties.get("JMS_SonicMQ_perMessageEncryption");
          if (pme != null) {
            perMessageEncryption = pme.booleanValue();
          }
        }
        catch (Exception mfe) { } // ignore
        if (perMessageEncryption) {
          m_securityAttrib = SecurityLogic.AttribsFromPublic((byte) 1,
                                                             (byte) 2);
        }
        else
          m_securityAttrib = conn.getInternalQop(matchVector, m_message.getSubject());
        m_mgram.setSecurityAttribute(m_securityAttrib);
      }
    }
  }

  public void setNonSecure() throws IOException {
    m_mgram.setMgramNonSecure();
    m_securityAttrib = 0;
  }

  // Syncs mgram with Cliend data stored in this envelope
  // (but not with the data stored in connection, e.g. itm).
  public void syncEnvelopeData() {
    // matchVector is always null at this point, so the inner null check always computes it.
    int[] matchVector = null;

    if ((m_mgram.getDestinationAddress() == null) && (m_message.isSubjectSet())) {
      if (matchVector == null) {
        matchVector = SubjectUtil.computeMatchVector(m_message.getSubject());
      }
      m_mgram.setDestinationAddress(SubjectUtil.IntToByte(matchVector));
      m_mgram.setDestinationAddressFormat(3);
    }

    // With no label or no expiration, any TTE left on the mgram is removed, so a resent envelope
    // does not keep an old expiration.
    boolean setTTE = (m_label != null && m_label.getExpiration() != null);
    if (setTTE) {
      m_mgram.setTTE(m_label.getExpiration().getTime());
    }
    else {
      m_mgram.removeTTE();
    }

    boolean jmsPersistent = (m_label != null && m_label.isPersistent());
    if (jmsPersistent) {
      m_mgram.setJMSPersistent(true);
    }
    else
      m_mgram.setJMSPersistent(false);

    // With no label, the defaults are priority 0 and route limit 7.
    if (m_label == null) {
      m_mgram.setPriority((byte)0);
      m_mgram.setRouteLimit(7);
    }
    else {
      m_mgram.setPriority(m_label.getPriority());
      m_mgram.setRouteLimit(m_label.getRouteLimit());
    }
    // The reply priority is only taken from the label when a label is set.
    if (m_mgram.isRequest() && m_label != null) {
      m_mgram.setReplyPriority(m_label.getReplyPriority());
    }
    String sub = m_message.getSubject();
    m_mgram.setSubject(sub);
    m_mgram.setBody(m_message.getRawBody(), m_message.getRawBodyLength());
  }

  /**
   * Clears the ID and addresses so the mgram can be sent again as a new request/reply. It also
   * drops the parent link, so this envelope tracks its own acks from now on.
   */
  void resetForResend() {
    m_mgram.clearID();
    m_mgram.clearAddresses();  // m_dest = null or m_requestReply = false
    m_mgram.setRequestReplySend();
    m_parentEnvelope = null;
  }

  void setGuaranteedTracking(long id) { m_mgram.setGuarenteed(id); }
  public void setDiscardable(boolean discardable) { m_mgram.setDiscardable(discardable); }
  public boolean isDiscardable() { return m_mgram.isDiscardable(); }
  void setTxnId(int id) { m_mgram.setTxn(id); }
  public void removeTxn() { m_mgram.removeTxn(); }

  public void setRequest(int fmt, byte[] replyTo, String realReplyTo) { m_mgram.setRequest(fmt, replyTo, realReplyTo); }
  public IMgram getMgram() { return m_mgram; }
  public void setReply(Envelope env) throws EEnvelopeIsNotRequest {
    if (!env.isRequest()) throw new EEnvelopeIsNotRequest();
    m_mgram.setReply(env.getMgram());
    // The reply subject is the request's reply-to address, and the reply's priority comes from the
    // request's replyPriority.
    getMessage().setSubject(env.getReplyToAddrString());
    m_replySecurityAttrib = env.m_replySecurityAttrib;

    // Set the priority of the reply message based on the request's
    // replyPriority.
    getLabel().setPriority(env.getLabel().getReplyPriority());
  }

  public int getReplyTracking() throws ENoTrackingNum { return m_mgram.getReplyTracking(); }
  public byte[] getReplyToAddr() { return m_mgram.getReplyToAddress(); }
  public String getReplyToAddrString() { return m_mgram.getReplyToAddressString(); }
  public int getReplyToAddrFmt() { return m_mgram.getReplyToAddressFormat(); }

  public int getDestAddrFmt() { return m_mgram.getDestinationAddressFormat(); }
  public byte[] getDestAddr() { return m_mgram.getDestinationAddress(); }
  public void setDestAddr(byte[] destination, int format) {
    m_mgram.setDestinationAddress(destination);
    m_mgram.setDestinationAddressFormat(format);
  }

  public boolean isReply() { return m_mgram.isReply(); }
  boolean isGuaranteedMessage() { return m_mgram.isGuarenteed(); }
  public boolean isSuccessor() { return m_mgram.isSuccessor(); }
  public long getGuarTracking() { return m_mgram.getGuarenteedTrackingNum(); }
  public void setSuccessor(boolean b) { m_mgram.setSuccessor(b); }
  public void unprotectSuccessor() { m_mgram.unprotectSuccessor(); }

  //-----------------------------------------
  // Acknowledgement support
  //-----------------------------------------

  void setAckSink(EnvelopeDispatcher ed) {
    m_hasAckSink = true;
    m_ackSink = ed;
  }

  // synchronized by this
  synchronized void clearAckSink() {
    m_hasAckSink = false;
    m_parentEnvelope = null;
  }

  public void clearInternalBodyData() {
    // This is needed to prevent a situation where
    // the client may retain a reference to this data
    this.getMgram().setBody(null);
    this.getMessage().setBody(null);
  }

  /**
   * Handler for message has started.
   * Increment the count of asynch message handlers processing the message.
   * @param guarHandler true if this is a guaranteed delivery handler
   */
  // Must be synchronized by this
  synchronized void handlerStarted(boolean guarHandler)
  {
    if (m_parentEnvelope != null) {
      m_parentEnvelope.handlerStarted(guarHandler);
      return;
    }
    if (m_hasAckSink)
    {
      m_handlerCount++;
      if (guarHandler) // only guaranteed delivery handlers keep m_ackSent false
      {
        if (m_mgram.isGuarenteed())
          m_guarHandlerCount++;
      }
    }
  }

  public void handlerDone(boolean guarHandler) {
    handlerDone(guarHandler, false);
  }

  /**
   * Handler for message completed.
   * Mark asynch message handler complete, decrement the count of
   * handlers processing the message,
   * acknowlege guaranteed message and/or free memory storage for message
   * if the condition is satisfied.
   * @param guarHandler true if this is a guaranteed delivery handler
   */
  public void handlerDone(boolean guarHandler,
                          boolean explicitAck)
  {
    // Clones pass the call on to their parent, so the counters live only on the root envelope.
    if (m_parentEnvelope != null) {
      m_parentEnvelope.handlerDone(guarHandler, explicitAck);
      return;
    }
    if (m_hasAckSink)
    {
      boolean sendAck = false;
      boolean freemem = false;
      // The decisions are made under the lock, but sendAck and adjustPending run outside it.
      // canSendAck and canReleaseMemory set their flags while deciding, so each action happens at
      // most once even if threads race.
      synchronized (this)
      {
        if (explicitAck)
          m_explicitAck = true;
        m_handlerCount--;
        // A negative count is only logged, and only inside the broker; processing continues.
        if (m_handlerCount < 0)
          if (SessionConfig.IN_BROKER)
            SessionConfig.logln("Negative Handler Count: len= " + length());
        if (guarHandler) {
          if (m_mgram.isGuarenteed()) {
            m_guarHandlerCount--;
            if (m_guarHandlerCount < 0)
              if (SessionConfig.IN_BROKER)
                SessionConfig.logln("Negative guarHandler Count: len= " + length());
            sendAck = canSendAck();
          }
        }
        freemem = canReleaseMemory();
      }
      if (sendAck) {
        m_ackSink.sendAck(m_mgram.getGuarenteedTrackingNum());
      }
      if (freemem) {
        m_ackSink.adjustPending(length(), getLabel().getPriority());
      }
      if (m_traceEnabled && (sendAck || freemem)) {
        System.out.println("handlerDone " + length() +
                         " m_handlerCount " + m_handlerCount +
                         " sendAck= " + sendAck +
                         " m_guarHandlerCount " + m_guarHandlerCount +
                         " freemem= " + freemem +
                         " m_explicitAck= " + m_explicitAck);
      }
    }
  }

  /**
   * No more message handlers to be called.
   * The message is in the process of being removed from the internal message
   * list. This way we keep track of handler & memory release.
   */
  void signalNoMoreHandlers()
  {
    if (m_parentEnvelope != null) {
      m_parentEnvelope.signalNoMoreHandlers();
      return;
    }
    // Marks that no further handlers will start. Until this is set, neither the ack nor the memory
    // release can happen, even when the counts reach zero.
    if (m_hasAckSink)
    {
      boolean sendAck = false;
      boolean freemem = false;
      synchronized (this)
      {
        m_noMoreHandlers = true;
        sendAck = canSendAck();
        freemem = canReleaseMemory();
      }
      if (sendAck) {
        m_ackSink.sendAck(m_mgram.getGuarenteedTrackingNum());
      }
      if (freemem) {
        m_ackSink.adjustPending(length(), getLabel().getPriority());
      }
      if (m_traceEnabled && (sendAck || freemem)) {
        System.out.println("noMoreHandlers " + length() +
                         " m_handlerCount " + m_handlerCount +
                         " m_guarHandlerCount " + m_guarHandlerCount +
                         " sendAck= " + sendAck +
                         " freemem= " + freemem);
      }
    }
  }

  /**
   * needs connection to acknowledge.
   * The acknowledgement is only sent when the connection passed in
   * uses this envelope's dispatcher.
   */
  void acknowledgeOnConnection(Connection conn, boolean expAck,
        boolean inAckAndForward)
    throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException {
    if (m_parentEnvelope != null) {
      m_parentEnvelope.acknowledgeOnConnection(conn, expAck, inAckAndForward);
      return;
    }
    // The ack only goes out when the connection's dispatcher is this envelope's sink. m_ackSent is
    // set under the lock, so this ack and the automatic one in canSendAck never both fire.
    if (m_hasAckSink && conn.getEnvelopeDispatcher() == m_ackSink) {
      boolean send_ack = false;
      synchronized (this) {
        send_ack = (m_mgram.isGuarenteed() && !m_ackSent);
        if (send_ack)
          m_ackSent = true;
      }
      // In ack-and-forward mode the ack is marked as sent but not sent here.
      if (send_ack && !inAckAndForward) {
        if (expAck)
          conn.sendExplicitAck(m_mgram.getGuarenteedTrackingNum());
        else
          conn.sendAck(m_mgram.getGuarenteedTrackingNum(), false, 0);
      }
    }
  }

  /**
   * Checks if the conditions are met for releasing the storage for message.
   * Return true when both message is not needed any more & ack has been sent.
   * Memory is released only once.
   * Should be called synchronized .
   */
  private boolean canReleaseMemory()
  {
    // Memory is freed once, after every handler is done and no more will start. Unless acked
    // explicitly, a guaranteed message must also be acked first. Has side effects, so call it only
    // when acting on the result.
    boolean freemem = ((m_handlerCount == 0) && m_noMoreHandlers &&
        !m_memoryReleased);
    if (!m_explicitAck)
      freemem &=
        ((!m_mgram.isGuarenteed()) || // not guaranteed and
        (m_ackSent) // guaranteed and acked
        );
    if (freemem)
      m_memoryReleased = true;
    return freemem;
  }

  /**
   * Checks if the conditions are met for acknowledging the guaranteed message.
   * Should be called synchronized .
   */
  private boolean canSendAck()
  {
    // An automatic ack needs a guaranteed message with no guaranteed handlers left, no more
    // handlers to come, no explicit ack and no earlier ack. A true result sets m_ackSent.
    boolean ackit = (!m_explicitAck &&
        m_mgram.isGuarenteed() &&
        (m_guarHandlerCount == 0) &&
        m_noMoreHandlers &&
        !m_ackSent
        );
    if (ackit)
      m_ackSent = true;
    return ackit;
  }

  boolean isAckSent()
  {
    if (m_parentEnvelope != null)
      return m_parentEnvelope.isAckSent();
    return m_ackSent;
  }

  public boolean isUserAcked() {
    if (m_parentEnvelope != null)
      return m_parentEnvelope.isUserAcked();
    return m_userAcked;
  }

  public void setUserAcked() {
    if (m_parentEnvelope != null)
      m_parentEnvelope.setUserAcked();
    else
      m_userAcked = true;
  }

  //-----------------------------------------
  //  Cloneable implementation
  //-----------------------------------------
  // shallow clone with its own mgram copy
  // NOTE: the label is not cloned/protected
  public Object clone()
  {
    Object clone = null;
    try
    {
      // super.clone copies every field, ack state included. Only the mgram is replaced; the
      // message and label stay shared with this envelope.
      clone = (Envelope) super.clone();

      Envelope newEnv = (Envelope) clone;
      newEnv.m_mgram = (IMgram) (newEnv.m_mgram.shallowClone());

      // set the parent envelope to THIS if the parent has not already
      // been set.
      if (newEnv.m_parentEnvelope == null)
        newEnv.m_parentEnvelope = this;
    }
    catch (CloneNotSupportedException cns)
    {
      throw new EAssertFailure(cns.toString(), cns);
    }
    return clone;
  }

  // protected clone: for cloning internal reference only
  // the label is protected
  public Object protectedClone() {
    // Marking the label shared makes this envelope copy it on its next getLabel(). The clone's
    // copy of the flag is also true, so the clone copies too.
    m_labelShared = true;
    Object clone = null;
    try {
      clone = (Envelope) super.clone();
      Envelope newEnv = (Envelope) clone;
      newEnv.m_message = (IMessage) ((Message) m_message).protectedClone();
      // set the parent envelope to THIS if the parent has not already
      // been set.
      if (newEnv.m_parentEnvelope == null)
        newEnv.m_parentEnvelope = this;

      newEnv.m_mgram = (IMgram)m_mgram.protectedClone();
    }
    catch (CloneNotSupportedException cns)
    {
      throw new EAssertFailure(cns.toString(), cns);
    }
    return clone;
  }

  // Copies the label when it is shared with a protected clone, so that
  // label changes are not seen on the other envelopes.
  private void copyLabelIfShared() {
    if (m_labelShared && m_label != null) {
      m_label = (Label)m_label.clone();
      m_labelShared = false;
    }
  }

  public Object deepClone() {
    try
    {
      Object clone = null;

      clone = (Envelope) super.clone();
      Envelope newenv = (Envelope)clone;

      // The message and the label are copied for real, so the clone shares neither with this
      // envelope; the mgram is only shallow-cloned.
      newenv.m_message = (IMessage)((Message)m_message).clone();

      // clone the label, if set. (requires m_label choose
      // lazy initialization of label in getLabel() to be
      // sensitive to the cloned object being non-null)
      if (m_label != null) {
        newenv.m_label = (Label)m_label.clone();
      }

      // set the parent envelope to THIS if the parent has not already
      // been set.
      if (newenv.m_parentEnvelope == null)
        newenv.m_parentEnvelope = this;

      newenv.m_mgram = (IMgram)m_mgram.shallowClone();
      // The clone's label is its own copy, shared with no one, so the clone's flag is cleared.
      newenv.m_labelShared = false;
      return clone;
    }
    catch (CloneNotSupportedException cns)
    {
      throw new EAssertFailure(cns.toString(), cns);
    }
  }

  public String getOriginalMessageID() {
    // the earliest parent envelope always has the earliest message id
    // so trace back thru all parents to the earliest sender to get the id
    // the sender has, which can differ from the id the receivers get
    String id;
    // Follows parents up to the root, whose sideband data holds the sender's ID.
    if (m_parentEnvelope == null) {
      id = getMessageID();
    }
    else {
      id = m_parentEnvelope.getOriginalMessageID();
    }
    return id;
  }

  /**
   * Cached on first call and never recomputed, even if the message or label changes later. The
   * fixed 4 + 1 bytes are added on top of the message and label sizes.
   */
  public int length() {
    if (m_length == -1) {
      m_length = ((m_message==null) ? 0 : m_message.length()) +
                 ((m_label==null) ? 0 : Label.length()) +
                 4 + 1;
    }
    return m_length;
  }

  /**
   * Sideband accessors create sideband data on demand, so they never see null; only the static
   * getMessageID can return null.
   */
  public short getBodyType() {
    m_mgram.createSidebandDataIfNeeded();
    return m_mgram.getSidebandData().getBodyType();
  }

  public void setBodyType(short bodyType) {
    m_mgram.createSidebandDataIfNeeded();
    m_mgram.getSidebandData().setBodyType(bodyType);
  }

  public String getType() {
    m_mgram.createSidebandDataIfNeeded();
    return m_mgram.getSidebandData().getType();
  }

  public void setType(String type) {
    m_mgram.createSidebandDataIfNeeded();
    m_mgram.getSidebandData().setType(type);
  }

  public void setMessageID(long brokerID, long connectionID, String uniqueString) {
    m_mgram.createSidebandDataIfNeeded();
    SidebandData sdata = m_mgram.getSidebandData();
    sdata.setBrokerInfo(brokerID, connectionID, uniqueString);
  }

  public String getMessageID() {
    return getMessageID(m_mgram);
  }

  /** Creates a message ID string of the form
    * &lt;broker ID&gt;:&lt;connection and local ID&gt;:&lt;timestamp&gt;, each in hex
    * Statically accessible by other classes that need the same functionality
    * @return the proper message ID if the <code>SidebandData</code> exists, null otherwise
    */
  public static String getMessageID(IMgram mgram) {
    StringBuffer id = new StringBuffer();
    SidebandData sdata = mgram.getSidebandData();
    if (sdata != null) {
      id.append(Long.toHexString(sdata.getBrokerID()));
      id.append(":");
      id.append(Long.toHexString(sdata.getConnectionAndLocalID()));
      id.append(":");
      // Only the timestamp part is upper-cased; the broker and connection parts stay lower-case
      // hex.
      id.append(Long.toHexString(sdata.getTimestamp()).toUpperCase());
    }
    else {
      return null;
    }
    return id.toString();
  }

  public String getCorrelationID() {
    m_mgram.createSidebandDataIfNeeded();
    return m_mgram.getSidebandData().getCorrelationID();
  }

  public void setCorrelationID(String cid) {
    m_mgram.createSidebandDataIfNeeded();
    SidebandData sdata = m_mgram.getSidebandData();
    sdata.setCorrelationId(cid);
  }

  public String getReplyTo() {
    m_mgram.createSidebandDataIfNeeded();
    return m_mgram.getSidebandData().getReplyTo();
  }

  public void setReplyTo(String replyTo) {
    m_mgram.createSidebandDataIfNeeded();
    m_mgram.getSidebandData().setReplyTo(replyTo);
  }

  public String getRouting() {
    m_mgram.createSidebandDataIfNeeded();
    return m_mgram.getSidebandData().getRouting();
  }

  public Vector getAllRouting() {
    m_mgram.createSidebandDataIfNeeded();
    return m_mgram.getSidebandData().getAllRouting();
  }

  public void setRouting(String routing) {
    m_mgram.createSidebandDataIfNeeded();
    m_mgram.getSidebandData().setRouting(routing);
  }

  public void setReplyToAddrString(String replyTo) {
    m_mgram.createSidebandDataIfNeeded();
    m_mgram.setReplyToString(replyTo);
  }

  public long getTimestamp() {
    m_mgram.createSidebandDataIfNeeded();
    return m_mgram.getSidebandData().getTimestamp();
  }

  public void setTimestamp(long ts) {
    m_mgram.createSidebandDataIfNeeded();
    m_mgram.getSidebandData().setTimestamp(ts);
  }

  public Hashtable getProperties() {
    m_mgram.createSidebandDataIfNeeded();
    return m_mgram.getSidebandData().getProperties();
  }

  public void setProperties(Hashtable properties) {
    m_mgram.createSidebandDataIfNeeded();
    m_mgram.getSidebandData().setProperties(properties);
  }

  public long getBrokerID() {
    m_mgram.createSidebandDataIfNeeded();
    return m_mgram.getSidebandData().getBrokerID();
  }

  public long getConnectionAndLocalID() {
    m_mgram.createSidebandDataIfNeeded();
    return m_mgram.getSidebandData().getConnectionAndLocalID();
  }

  public void setAcknowledgeAndForward() {
    m_ackAndForward = true;
  }
  public boolean forwardAcknowledged() {
    return m_ackAndForward;
  }

  public String getExtendedType() {
    // getProperties creates sideband data if needed, but this relies on it returning a non-null
    // table.
    Hashtable props = getProperties();
    return (String)props.get("JMS_SonicMQ_ExtendedType");
  }

  public void setExtendedType(String extType) {
    Hashtable props = getProperties();
    props.put("JMS_SonicMQ_ExtendedType", extType);
  }

  boolean m_traceEnabled = false;

  public boolean m_subject_ok = true; // Inbound subject OK

  private IMessage m_message; // message body and subject
  private byte m_securityAttrib; // security info for publish
  private byte m_replySecurityAttrib; // security info for reply
  private Label m_label; // label
  private boolean m_hasAckSink; // is connected Envelope dispatcher
  private EnvelopeDispatcher m_ackSink; // envelope dispatcher
  private int m_handlerCount; //  count of consumers handling message
  private int m_guarHandlerCount; // count of guaranteed consumers
    // handling message
  private boolean m_noMoreHandlers; // message removed
  private boolean m_ackSent; // message acked
  private boolean m_memoryReleased; // guar storage freed
  private boolean m_ackAndForward; // ack and forward envelope
  private boolean m_explicitAck; // explicit ack of envelope

  private Envelope m_parentEnvelope; // refering parent envelope

  private IMgram m_mgram = null;

  private static final boolean m_reservedFlag1 = false;
  private static final boolean m_reservedFlag2 = false;
  private static final boolean m_reservedFlag3 = false;
  private static final boolean m_reservedFlag4 = false;
  private boolean m_reservedFlag5 = false;

  private boolean m_labelShared = false; // cache if label is shared for
                                         // each call to getLabel() so client
                                         // can get changes made on successive
                                         // calls of getLabel().

  private boolean m_userAcked = false; // true if user acknowledged message

  private int m_length = -1;
}
