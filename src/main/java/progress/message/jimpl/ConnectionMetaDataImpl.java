/*
 * Reports fixed JMS and provider version data for a connection; every getter returns a constant,
 * so these values change only by editing this class.
 */
package progress.message.jimpl;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.ConnectionMetaData;
import javax.jms.JMSException;

class ConnectionMetaDataImpl implements ConnectionMetaData {
  public String getJMSVersion() throws JMSException {
    return "1.0.2";
  }

  public int getJMSMajorVersion() throws JMSException {
    return 1;
  }

  public int getJMSMinorVersion() throws JMSException {
    return 0;
  }

  public String getJMSProviderName() throws JMSException {
    return "SonicMQ";
  }

  public String getProviderVersion() throws JMSException {
    return "5.0.800";
  }

  public int getProviderMajorVersion() throws JMSException {
    return 5;
  }

  public int getProviderMinorVersion() throws JMSException {
    return 0;
  }

  /**
   * Builds a new Vector on each call, so callers get a fresh enumeration of the two group property
   * names.
   */
  public Enumeration getJMSXPropertyNames() throws JMSException {
    Vector propVec = new Vector();
    propVec.addElement("JMSXGroupID");
    propVec.addElement("JMSXGroupSeq");
    return propVec.elements();
  }
}
