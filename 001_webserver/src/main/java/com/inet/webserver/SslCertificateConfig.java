package com.inet.webserver;

import java.net.URL;

/**
 * A PEM certificate with its PEM private key.
 */
public class SslCertificateConfig
{
    private final URL certificate;

    private final URL privateKey;

    /**
     * @param certificate the URL of the certificate
     * @param privateKey the URL of the private key
     */
    public SslCertificateConfig( URL certificate, URL privateKey )
    {
        this.certificate = certificate;
        this.privateKey = privateKey;
    }

    /**
     * @return the URL of the certificate
     */
    public URL getCertificate()
    {
        return certificate;
    }

    /**
     * @return the URL of the private key
     */
    public URL getPrivateKey()
    {
        return privateKey;
    }
}
