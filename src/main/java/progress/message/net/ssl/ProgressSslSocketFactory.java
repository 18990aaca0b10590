/*
 * Loads X.509 certificate files with the JDK's CertificateFactory and wraps each result in
 * JdkCertificate, so callers see it as the package's own X509Certificate type. One SSLImpl, built
 * when the class is initialised, is handed out by getSSLImpl. The String overload of
 * loadCertificate only builds a File and delegates. Read and parse failures come out as
 * ESocketConfigException, and the stream is closed whenever it was opened.
 */
package progress.message.net.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import progress.message.net.ESocketConfigException;
import progress.message.security.cert.X500Name;
import progress.message.security.cert.X509Certificate;

/**
 * Gives the SSL implementation that reads certificates for
 * {@link X509Certificate#loadCertificate(File)}.
 */
public final class ProgressSslSocketFactory
{
    /**
     * Created once during class initialisation, so every caller of getSSLImpl shares this
     * instance.
     */
    private static final SSLImpl sslImpl = new SSLImpl();

    private ProgressSslSocketFactory()
    {
    }

    public static SSLImpl getSSLImpl()
    {
        return sslImpl;
    }

    /**
     * Reads X.509 certificates (DER or PEM) with the JDK's certificate factory.
     */
    public static final class SSLImpl
    {
        SSLImpl()
        {
        }

        public X509Certificate loadCertificate(File file)
            throws ESocketConfigException
        {
            InputStream in = null;
            try
            {
                in = new FileInputStream(file);
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                // generateCertificate reads a single certificate from the stream, and the cast
                // relies on the X.509 factory producing X.509 certificates.
                return new JdkCertificate((java.security.cert.X509Certificate)factory.generateCertificate(in));
            }
            catch(IOException e)
            {
                // An IOException, such as the FileNotFoundException from a missing file, passes on
                // only its message; unlike a parse failure, the file name is not prefixed.
                throw new ESocketConfigException(e.getMessage());
            }
            catch(CertificateException e)
            {
                throw new ESocketConfigException(file + ": " + e.getMessage());
            }
            finally
            {
                // in stays null when opening the file failed, so there is nothing to close. A
                // failure while closing is dropped so that it cannot replace the certificate or
                // the exception already under way.
                if(in != null)
                    try
                    {
                        in.close();
                    }
                    catch(IOException _ex) { }
            }
        }

        public X509Certificate loadCertificate(String filename)
            throws ESocketConfigException
        {
            return loadCertificate(new File(filename));
        }
    }

    /**
     * A JDK certificate seen through the accessors of X509Certificate that the client reads (the
     * distinguished names and the subject's common name); the others keep the base behaviour.
     */
    static final class JdkCertificate extends X509Certificate
    {
        private final java.security.cert.X509Certificate cert;

        JdkCertificate(java.security.cert.X509Certificate cert)
        {
            this.cert = cert;
        }

        public String getSubjectDN()
        {
            // X500Principal.getName() gives the distinguished name in RFC 2253 form.
            return cert.getSubjectX500Principal().getName();
        }

        public String getIssuerDN()
        {
            return cert.getIssuerX500Principal().getName();
        }

        public String getSubjectCommonName()
        {
            return getSubjectName().getRDN(X500Name.CN);
        }
    }
}
