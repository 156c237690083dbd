/*
 * Tests the SSL listeners started from the configuration, each with a self-signed certificate made
 * for the test. The cases are plain and secure listeners together, a busy SSL port that is
 * replaced by a higher free one, and a missing key that leaves the start without a URL.
 */
package com.inet.webserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;

import org.junit.jupiter.api.Test;

public class SslTest extends PluginTestBase
{
    @Test
    void plainAndSecureServeTheConfiguredCertificate() throws Exception
    {
        Path[] pem = certificate( folder );
        int port = freePort();
        int sslPort = freePort();
        configure( "listener.connectionType", "plain_and_secure", "listener.port", String.valueOf( port ), "listener.sslPort", String.valueOf( sslPort ),
                   "listener.sslCertificate", pem[0].toString(), "listener.sslPrivateKey", pem[1].toString() );
        start();
        assertEquals( 200, status( "http://localhost:" + port + "/" ) );
        HttpsURLConnection connection = https( "https://localhost:" + sslPort + "/" );
        assertEquals( 200, connection.getResponseCode() );
        try( InputStream in = Files.newInputStream( pem[0] ) )
        {
            // The first certificate the server presents must equal the configured PEM file, which
            // shows that the key store was built from it.
            assertEquals( CertificateFactory.getInstance( "X.509" ).generateCertificate( in ), connection.getServerCertificates()[0] );
        }
    }

    @Test
    void busyDefaultSslPortIsAutodetected() throws Exception
    {
        Path[] pem = certificate( folder );
        // This gives a port ending in 080 between 20080 and 59080. For example, freePort 12345
        // gives 12345 % 40 = 25 and so port 45080; the test then treats port - 80 + 443, here
        // 45443, as the SSL port to block.
        int port = 20000 + ( freePort() % 40 ) * 1000 + 80;
        configure( "listener.connectionType", "secure", "listener.port", String.valueOf( port ), "listener.sslCertificate", pem[0].toString(),
                   "listener.sslPrivateKey", pem[1].toString() );
        // Holding this socket keeps that SSL port busy, so the start must pick a higher port.
        try( ServerSocket busy = new ServerSocket( port - 80 + 443 ) )
        {
            String url = start().getProperty( "UrlString" );
            assertTrue( url.startsWith( "https://localhost:" ), url );
            assertTrue( new URL( url ).getPort() > port - 80 + 443, url );
            assertEquals( 200, https( url + "/" ).getResponseCode() );
            // In secure mode no plain listener is opened on the HTTP port, so the connection is
            // refused.
            assertThrows( ConnectException.class, () -> status( "http://localhost:" + port + "/" ) );
        }
    }

    @Test
    void missingKeyLeavesNoSslConnector() throws Exception
    {
        Path[] pem = certificate( folder );
        configure( "listener.connectionType", "secure", "listener.sslCertificate", pem[0].toString(), "listener.sslPrivateKey", "missing.pem" );
        // The key file cannot be read, so no SSL connector comes up, and the start reports an
        // empty UrlString instead of throwing.
        assertEquals( "", start().getProperty( "UrlString" ) );
    }
}
