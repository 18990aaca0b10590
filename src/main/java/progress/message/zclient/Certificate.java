package progress.message.zclient;

import progress.message.security.cert.X509Certificate;

/**
 * The certificate the broker presented on a secure connection.
 */
public class Certificate
{
    private X509Certificate certificate;

    /**
     * The certificate is held as given and returned as is. Null is not rejected.
     */
    public Certificate(X509Certificate certificate)
    {
        this.certificate = certificate;
    }

    public X509Certificate getX509Certificate()
    {
        return certificate;
    }
}
