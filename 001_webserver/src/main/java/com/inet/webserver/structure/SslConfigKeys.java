package com.inet.webserver.structure;

import com.inet.config.ConfigKey;

/**
 * The configuration keys of the SSL certificate.
 */
public class SslConfigKeys
{
    /** Where the certificate comes from: "fix" for the configured files, "letsencrypt" for the ACME client. */
    public static final ConfigKey CERTIFICATE_SOURCE = new ConfigKey( "listener.ssl.certificateSource", "fix" );

    /** The whitespace-separated domains of the Let's Encrypt certificate. */
    public static final ConfigKey ACME_DOMAINS = new ConfigKey( "listener.ssl.acmeDomains", "" );
}
