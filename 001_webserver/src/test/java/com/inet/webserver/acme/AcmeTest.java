/*
 * Runs the ACME client and the certificate renewal job against local pebble and
 * pebble-challtestsrv processes that are started once for the whole class. startPebble builds a
 * PKCS12 trust store from a generated certificate and makes the JVM use it through the
 * javax.net.ssl system properties. It points the acmeServer property at pebble's directory, writes
 * pebble's JSON config and waits until pebble accepts connections. The tests configure the
 * listener on plainPort, the same port pebble validates on, and stopPebble destroys both processes
 * after all tests.
 */
package com.inet.webserver.acme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.TaskPlanner;
import com.inet.webserver.PluginTestBase;

import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs against Debian's pebble, an ACME test server, with pebble-challtestsrv as its DNS (every name is 127.0.0.1).
 * Pebble checks the HTTP-01 challenges on the web server's plain port.
 */
public class AcmeTest extends PluginTestBase
{
    private static int plainPort;

    /**
     * Both processes are kept so that stopPebble can destroy them.
     */
    private static Process dns;

    private static Process pebble;

    @BeforeAll
    static void startPebble( @TempDir Path dir ) throws Exception
    {
        plainPort = freePort();
        int acmePort = freePort();
        int dnsPort = freePort();
        // pem[0] is the certificate and pem[1] its private key, matching the certificate and
        // privateKey entries in pebble's config.
        Path[] pem = certificate( dir );
        KeyStore trust = KeyStore.getInstance( "PKCS12" );
        // A KeyStore must be loaded before use; load with null creates an empty one, and without
        // it setCertificateEntry throws KeyStoreException.
        trust.load( null, null );
        try( InputStream in = Files.newInputStream( pem[0] ) )
        {
            trust.setCertificateEntry( "pebble", CertificateFactory.getInstance( "X.509" ).generateCertificate( in ) );
        }
        Path trustStore = dir.resolve( "trust.p12" );
        try( var out = Files.newOutputStream( trustStore ) )
        {
            trust.store( out, "changeit".toCharArray() );
        }
        // The JDK reads these properties when it first builds its default SSL context, so they are
        // set before any HTTPS call.
        System.setProperty( "javax.net.ssl.trustStore", trustStore.toString() );
        System.setProperty( "javax.net.ssl.trustStorePassword", "changeit" );
        // The tests create AcmeClient without a URL and reach pebble through this property.
        System.setProperty( "acmeServer", "https://localhost:" + acmePort + "/dir" );

        Path config = dir.resolve( "pebble.json" );
        // The management and TLS ports get fresh free ports that nothing else uses; httpPort is
        // where pebble checks the HTTP-01 answers.
        Files.writeString( config, "{\"pebble\": {\"listenAddress\": \"127.0.0.1:" + acmePort + "\", \"managementListenAddress\": \"127.0.0.1:" + freePort()
                        + "\", \"certificate\": \"" + pem[0] + "\", \"privateKey\": \"" + pem[1] + "\", \"httpPort\": " + plainPort + ", \"tlsPort\": "
                        + freePort() + "}}" );
        // Empty addresses leave challtestsrv's challenge servers and IPv6 answers off, so it
        // serves only DNS and management.
        dns = new ProcessBuilder( "pebble-challtestsrv", "-defaultIPv6", "", "-http01", "", "-https01", "", "-tlsalpn01", "", "-management",
                                  "127.0.0.1:" + freePort(), "-dns01", "127.0.0.1:" + dnsPort ).redirectOutput( dir.resolve( "dns.log" ).toFile() ).start();
        ProcessBuilder builder = new ProcessBuilder( "pebble", "-config", config.toString(), "-dnsserver", "127.0.0.1:" + dnsPort );
        // NOSLEEP skips pebble's random wait before validating, and NONCEREJECT 0 makes it reject
        // no valid nonce, keeping the tests fast and deterministic.
        builder.environment().put( "PEBBLE_VA_NOSLEEP", "1" );
        builder.environment().put( "PEBBLE_WFE_NONCEREJECT", "0" );
        pebble = builder.redirectErrorStream( true ).redirectOutput( dir.resolve( "pebble.log" ).toFile() ).start();
        // Polls every 100 ms: failures at i = 0 to 100 sleep, about 10 seconds in all, and the
        // failure at i = 101 is rethrown.
        for( int i = 0;; i++ )
        {
            try( Socket socket = new Socket( "localhost", acmePort ) )
            {
                break;
            }
            catch( java.io.IOException e )
            {
                if( i > 100 )
                {
                    throw e;
                }
                Thread.sleep( 100 );
            }
        }
    }

    @AfterAll
    static void stopPebble()
    {
        pebble.destroy();
        dns.destroy();
    }

    @Test
    void termsOfService()
    {
        AcmeClient client = new AcmeClient();
        // Pebble's terms of service are a data: URL; the value is shown if the assertion fails.
        assertTrue( client.getTermsOfService().startsWith( "data:text/plain" ), client.getTermsOfService() );
        assertTrue( client.isAvailable() );
    }

    @Test
    void firstCertificateThenRenewal() throws Exception
    {
        configure( "listener.connectionType", "plain_and_secure", "listener.port", String.valueOf( plainPort ), "listener.ssl.certificateSource",
                   "letsencrypt", "listener.ssl.acmeDomains", "one.test two.test" );
        start();
        new AcmeClient().obtainCertificate( new String[] { "one.test", "two.test" }, true );
        Path certificates = folder.resolve( "data" ).resolve( "acme_certificates" );
        for( String file : new String[] { "user.key", "domain.key", "domain.crt" } )
        {
            assertTrue( Files.isRegularFile( certificates.resolve( file ) ), file );
        }
        // Challenge answers are removed from the shared map once the certificate is issued.
        assertTrue( AcmeServlet.CHALLENGE_RESPONSES.isEmpty() );

        // the letsencrypt source serves domain.crt from the next start on
        plugins.get( 0 ).reset();
        plugins.get( 0 ).restart();
        // The secure port is derived from the plain one by keeping its thousands and adding 443,
        // e.g. 51234 / 1000 * 1000 + 443 = 51443.
        String sslUrl = "https://localhost:" + ( plainPort / 1000 * 1000 + 443 ) + "/";
        X509Certificate served = (X509Certificate)https( sslUrl ).getServerCertificates()[0];
        try( InputStream in = Files.newInputStream( certificates.resolve( "domain.crt" ) ) )
        {
            // Certificate equality compares the encoded forms, so the served certificate must be
            // exactly the issued file.
            assertEquals( CertificateFactory.getInstance( "X.509" ).generateCertificate( in ), served );
        }

        TaskPlanner.run( "job.acme" );
        // The job is followed by no restart, so the running server already serves the renewed
        // certificate, with a new serial number.
        assertNotEquals( served.getSerialNumber(), ((X509Certificate)https( sslUrl ).getServerCertificates()[0]).getSerialNumber() );

        // leading and repeated white space in the domain list
        configure( "listener.ssl.certificateSource", "letsencrypt", "listener.ssl.acmeDomains", " one.test  two.test" );
        // No assertion follows; the test fails if the job throws on this domain list.
        TaskPlanner.run( "job.acme" );
    }

    @Test
    void renewalNeedsLetsEncrypt() throws Exception
    {
        configure( "listener.port", String.valueOf( plainPort ) );
        start();
        // With no letsencrypt source configured, the job refuses to run.
        TaskExecutionException ex = assertThrows( TaskExecutionException.class, () -> TaskPlanner.run( "job.acme" ) );
        assertTrue( ex.getMessage().contains( "does not come from Let's Encrypt" ), ex.getMessage() );
    }
}
