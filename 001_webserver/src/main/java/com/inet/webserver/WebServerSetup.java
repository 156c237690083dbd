package com.inet.webserver;

import java.io.IOException;

/**
 * Changes the setup of the running web server.
 */
public class WebServerSetup
{
    private static WebServer server;

    static void setServer( WebServer running )
    {
        server = running;
    }

    /**
     * Installs the certificate and key in the SSL connectors of the running web server.
     *
     * @param config the certificate and key
     * @throws IOException if they could not be loaded
     */
    public static void setConfig( SslCertificateConfig config ) throws IOException
    {
        if( server != null )
        {
            server.setSslCertificate( config );
        }
    }
}
