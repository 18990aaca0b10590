/*
 * Message subclass that exposes the raw envelope fields: destination and reply addresses with
 * their formats, tracking numbers, reply priority, route limit and the byte body. Each accessor
 * delegates to the envelope or its label, and envelope exceptions are rethrown as JMSException.
 */
package progress.message.jimpl;

import javax.jms.JMSException;

import progress.message.client.EEnvelopeIsNotRequest;
import progress.message.client.EGeneralException;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.ENonrepudiationFailed;
import progress.message.client.EPrivacyCompromised;
import progress.message.zclient.ENoTrackingNum;
import progress.message.zclient.Envelope;
import progress.message.zclient.SubjectUtil;

class NativeMessage extends Message {

  static final int FORMAT_0 = 0;
  static final int FORMAT_1 = 1;
  static final int FORMAT_2 = 2;
  static final int FORMAT_3 = 3;

  /**
   * Both constructors give the message body type 0, one through the superclass and one on the
   * envelope it wraps.
   */
  NativeMessage() {
    super((short) 0);
  }

  NativeMessage(Envelope env) {
    super(env);
    this.envelope.setBodyType((short) 0);
  }

  byte[] getDestAddress() {
    return envelope.getDestAddr();
  }

  int getDestAddressFormat() {
    return envelope.getDestAddrFmt();
  }

  void setDestAddress(byte[] destAddr, int fmt) {
    envelope.setDestAddr(destAddr, fmt);
  }

  long getGuaranteedTracking() {
    return envelope.getGuarTracking();
  }

  /* request/reply */
  boolean isRequest() {
    return envelope.isRequest();
  }

  boolean isReply() {
    return envelope.isReply();
  }

  byte[] getReplyToAddress() {
    return envelope.getReplyToAddr();
  }

  int getReplyToAddressFormat() {
    return envelope.getReplyToAddrFmt();
  }

  /**
   * -1 signals that the envelope has no reply tracking number.
   */
  int getReplyTracking() {
    try {
      return envelope.getReplyTracking();
    } catch (ENoTrackingNum ntn) {
      return -1;
    }
  }

  byte getReplyPriority2() {
    return envelope.getLabel().getReplyPriority();
  }

  void setReplyPriority2(byte x) {
    envelope.getLabel().setReplyPriority(x);
  }

  /**
   * Links this envelope as the reply to the given message's envelope; a not-a-request failure
   * becomes a JMSException.
   */
  void setReply(Message msg) throws JMSException {
    try {
      envelope.setReply(msg.envelope);
    } catch (EEnvelopeIsNotRequest e) {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  int getRouteLimit2() {
    return envelope.getLabel().getRouteLimit();
  }

  void setRouteLimit2(int limit) {
    envelope.getLabel().setRouteLimit(limit);
  }

  /**
   * Privacy, nonrepudiation, integrity and general failures while reading the body are each
   * wrapped as JMSException.
   */
  byte[] getBody2() throws JMSException {
    try {
      return envelope.getMessage().getBody();
    } catch (EPrivacyCompromised epc) {
      throw JMSExceptionUtil.createJMSException(epc);
    } catch (ENonrepudiationFailed enrf) {
      throw JMSExceptionUtil.createJMSException(enrf);
    } catch (EIntegrityCompromised eic) {
      throw JMSExceptionUtil.createJMSException(eic);
    } catch (EGeneralException ge) {
      throw JMSExceptionUtil.createJMSException(ge);
    }
  }

  void setBody2(byte[] bytes) {
    envelope.getMessage().setBody(bytes);
  }

  /**
   * Static helper turning an address and its format into destination text, with no message needed.
   */
  static String toDestinationString(byte[] dest_addr, int dest_addr_fmt) {
    return SubjectUtil.crackDestAddr(dest_addr, dest_addr_fmt);
  }
}
