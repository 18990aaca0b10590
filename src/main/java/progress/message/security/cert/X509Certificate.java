package progress.message.security.cert;

import java.io.File;
import java.math.BigInteger;
import java.text.MessageFormat;
import java.util.Date;

import progress.message.net.ESocketConfigException;
import progress.message.net.ssl.ProgressSslSocketFactory;

/**
 * This abstract class provides 	Certificate's most frequently used attributes
 */
public abstract class X509Certificate {

  /**
   * Loads the Certificate from specified file. The format of the file depends on concrete Security Implementation.
   * @exception ESocketConfigException thrown on failure to retrieve a Certificate
   */
  public static final X509Certificate loadCertificate(File file) throws ESocketConfigException {
    // Delegates to whichever SSL implementation the socket factory currently returns, so the file
    // format and the concrete subclass depend on that setting.
    return ProgressSslSocketFactory.getSSLImpl().loadCertificate(file);
  }

  /**
   * Loads the Certificate from specified file. The format of the file depends on concrete Security Implementation.
   * @exception ESocketConfigException thrown on failure to retrieve a Certificate
   */
  public static final X509Certificate loadCertificate(String filename) throws ESocketConfigException {
    // Same delegation as the File overload, taking a path string instead.
    return ProgressSslSocketFactory.getSSLImpl().loadCertificate(filename);
  }

  /**
   * This method as well as other get... methods in this class should be implemented in child classes, one method per call.
   * @exception ECertificateException exception thrown in the current implementation of the method.
   */
  public String getSubjectDN()  throws ECertificateException{
    // Every accessor in this base class throws until a subclass overrides it; the method name is
    // put into the {0} slot of the STR143 message, so each call reports which method is missing.
    throw new ECertificateException(MessageFormat.format(prAccessor.getString(prAccessor.getString("STR143")),new Object[]{ "getSubjectDN" }));
  }

  /**
   * This method as well as other get... methods in this class should be implemented in child classes, one method per call.
   * @exception ECertificateException exception thrown in the current implementation of the method.
   */
  public String getIssuerDN()  throws ECertificateException{
    // Throws in this base class; getIssuerName depends on a subclass overriding this.
    throw new ECertificateException(MessageFormat.format(prAccessor.getString(prAccessor.getString("STR143")),new Object[]{ "getIssuerDN" }));
  }

  /**
   * Parses the subject Distinguished Name into an X500Name.
   * @exception ECertificateException thrown on failure to retrieve or parse the subject Distinguished Name
   */
  public X500Name getSubjectName()  throws ECertificateException{
    // Depends on getSubjectDN being overridden; the parsing rules of X500Name apply, so
    // unrecognised keys in the subject are lost.
    return new X500Name(getSubjectDN());
  }

  /**
   * Parses the issuer Distinguished Name into an X500Name.
   * @exception ECertificateException thrown on failure to retrieve or parse the issuer Distinguished Name
   */
  public X500Name getIssuerName()  throws ECertificateException{
    // Depends on getIssuerDN being overridden; parse failures surface as ECertificateException
    // from X500Name.
    return new X500Name(getIssuerDN());
  }

  /**
   * This method as well as other get... methods in this class should be implemented in child classes, one method per call.
   * @exception ECertificateException exception thrown in the current implementation of the method.
   */
  public int getVersion() throws ECertificateException{
    // Throws in this base class until a subclass overrides it.
    throw new ECertificateException(MessageFormat.format(prAccessor.getString(prAccessor.getString("STR143")),new Object[]{ "getVersion" }));
  }

  /**
   * This method as well as other get... methods in this class should be implemented in child classes, one method per call.
   * @exception ECertificateException exception thrown in the current implementation of the method.
   */
  public BigInteger getSerialNumber() throws ECertificateException{
    // Throws in this base class until a subclass overrides it.
    throw new ECertificateException(MessageFormat.format(prAccessor.getString(prAccessor.getString("STR143")),new Object[]{ "getSerialNumber" }));
  }

  /**
   * This method as well as other get... methods in this class should be implemented in child classes, one method per call.
   * @exception ECertificateException exception thrown in the current implementation of the method.
   */
  public String getIssuerCommonName() throws ECertificateException{
    throw new ECertificateException(MessageFormat.format(prAccessor.getString(prAccessor.getString("STR143")),new Object[]{ "getIssuerCommonName" }));
  }

  /**
   * This method as well as other get... methods in this class should be implemented in child classes, one method per call.
   * @exception ECertificateException exception thrown in the current implementation of the method.
   */
  public String getSubjectCommonName() throws ECertificateException{
    throw new ECertificateException(MessageFormat.format(prAccessor.getString(prAccessor.getString("STR143")),new Object[]{ "getSubjectCommonName" }));
  }

  /**
   * This method as well as other get... methods in this class should be implemented in child classes, one method per call.
   * @exception ECertificateException exception thrown in the current implementation of the method.
   */
  public Date getNotBefore() throws ECertificateException{
    // Throws in this base class until a subclass overrides it.
    throw new ECertificateException(MessageFormat.format(prAccessor.getString(prAccessor.getString("STR143")),new Object[]{ "getNotBefore" }));
  }

  /**
   * This method as well as other get... methods in this class should be implemented in child classes, one method per call.
   * @exception ECertificateException exception thrown in the current implementation of the method.
   */
  public Date getNotAfter() throws ECertificateException{
    throw new ECertificateException(MessageFormat.format(prAccessor.getString(prAccessor.getString("STR143")),new Object[]{ "getNotAfter" }));
  }

  /**
   * This method as well as other get... methods in this class should be implemented in child classes, one method per call.
   * @exception ECertificateException exception thrown in the current implementation of the method.
   */
  public byte[] getTBSCertificate() throws ECertificateException{
    throw new ECertificateException(MessageFormat.format(prAccessor.getString(prAccessor.getString("STR143")),new Object[]{ "getTBSCertificate" }));
  }

  /**
   * This method as well as other get... methods in this class should be implemented in child classes, one method per call.
   * @exception ECertificateException exception thrown in the current implementation of the method.
   */
  public byte[] getSignature() throws ECertificateException{
    throw new ECertificateException(MessageFormat.format(prAccessor.getString(prAccessor.getString("STR143")),new Object[]{ "getSignature" }));
  }

  /**
   * This method as well as other get... methods in this class should be implemented in child classes, one method per call.
   * @exception ECertificateException exception thrown in the current implementation of the method.
   */
  public String getSigAlgName() throws ECertificateException{
    throw new ECertificateException(MessageFormat.format(prAccessor.getString(prAccessor.getString("STR143")),new Object[]{ "getSigAlgName" }));
  }

  /**
   * This method as well as other get... methods in this class should be implemented in child classes, one method per call.
   * @exception ECertificateException exception thrown in the current implementation of the method.
   */
  public String getSigAlgOID() throws ECertificateException{
    throw new ECertificateException(MessageFormat.format(prAccessor.getString(prAccessor.getString("STR143")),new Object[]{ "getSigAlgOID" }));
  }

  /**
   * This method as well as other get... methods in this class should be implemented in child classes, one method per call.
   * @exception ECertificateException exception thrown in the current implementation of the method.
   */
  public boolean[] getIssuerUniqueID() throws ECertificateException{
    throw new ECertificateException(MessageFormat.format(prAccessor.getString(prAccessor.getString("STR143")),new Object[]{ "getIssuerUniqueID" }));
  }

  /**
   * This method as well as other get... methods in this class should be implemented in child classes, one method per call.
   * @exception ECertificateException exception thrown in the current implementation of the method.
   */
  public boolean[] getSubjectUniqueID() throws ECertificateException{
    throw new ECertificateException(MessageFormat.format(prAccessor.getString(prAccessor.getString("STR143")),new Object[]{ "getSubjectUniqueID" }));
  }

  /**
   * This method as well as other get... methods in this class should be implemented in child classes, one method per call.
   * @exception ECertificateException exception thrown in the current implementation of the method.
   */
  public boolean[] getKeyUsage() throws ECertificateException{
    throw new ECertificateException(MessageFormat.format(prAccessor.getString(prAccessor.getString("STR143")),new Object[]{ "getKeyUsage" }));
  }

  /**
   * This method as well as other get... methods in this class should be implemented in child classes, one method per call.
   * @exception ECertificateException exception thrown in the current implementation of the method.
   */
  public int getBasicConstraints() throws ECertificateException{
    throw new ECertificateException(MessageFormat.format(prAccessor.getString(prAccessor.getString("STR143")),new Object[]{ "getBasicConstraints" }));
  }

  /**
   * This method as well as other checks... methods in this class should be implemented in child classes, one method per call.
   * @exception ECertificateException exception thrown in the current implementation of the method.
   */
  public boolean checkValidity() throws ECertificateException{
    // Throws in this base class rather than returning false, so a caller cannot read an exception
    // here as an invalid certificate.
    throw new ECertificateException(MessageFormat.format(prAccessor.getString(prAccessor.getString("STR143")),new Object[]{ "checkValidity" }));
  }


}
