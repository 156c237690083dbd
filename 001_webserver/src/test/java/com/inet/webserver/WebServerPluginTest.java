/*
 * Drives the web server plugin through start, configuration, restart and reset, and checks it over
 * real HTTP connections on local ports. Each test takes a port from freePort and starts the plugin
 * with start properties or configured listener keys. It then checks the UrlString start property,
 * HTTP status codes and the webconfig.properties found in the data folder. AcmeServlet's static
 * CHALLENGE_RESPONSES map is shared between the test and the running server, so a token put there
 * is served at once.
 */
package com.inet.webserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.webserver.acme.AcmeServlet;

import java.io.IOError;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;

public class WebServerPluginTest extends PluginTestBase
{
    @Test
    void startPortServesAndWritesWebConfig() throws Exception
    {
        int port = freePort();
        Properties properties = start( "serverPort", String.valueOf( port ) );
        // With only serverPort given, the URL names localhost as its host.
        assertEquals( "http://localhost:" + port, properties.getProperty( "UrlString" ) );
        // trim drops any trailing line break from the root page's text.
        assertEquals( "Server is running", get( "http://localhost:" + port + "/" ).trim() );
        Properties webConfig = webConfig();
        assertEquals( "http", webConfig.getProperty( "protocol" ) );
        assertEquals( "localhost", webConfig.getProperty( "host" ) );
        assertEquals( String.valueOf( port ), webConfig.getProperty( "port" ) );
        // A UUID in text form is 32 hex digits plus 4 hyphens, giving 36 characters.
        assertEquals( 36, webConfig.getProperty( "uuid" ).length() );
    }

    @Test
    void configuredPortAndBindAddresses() throws Exception
    {
        int port = freePort();
        // The bind address list mixes comma and semicolon separators; the loop below shows that
        // both split it, giving three addresses.
        configure( "listener.connectionType", "plain", "listener.port", String.valueOf( port ), "listener.bindAddress", "127.0.0.1,127.0.0.2;127.0.0.3" );
        // serverPort 0 is passed, yet the configured listener.port is the one used, as the next
        // assertion shows.
        Properties properties = start( "serverPort", "0" );
        // The first configured bind address becomes the host of the URL.
        assertEquals( "http://127.0.0.1:" + port, properties.getProperty( "UrlString" ) );
        for( String host : new String[] { "127.0.0.1", "127.0.0.2", "127.0.0.3" } )
        {
            assertEquals( 200, status( "http://" + host + ':' + port + "/" ) );
        }
    }

    @Test
    void invalidPortFallsBackToDefaultAndAutodetects() throws Exception
    {
        // 70000 is above 65535, the highest TCP port, so it is invalid and the default port 9000
        // is expected instead.
        configure( "listener.port", "70000" );
        // Holding 9000 open forces autodetection to move on to a higher port.
        try( ServerSocket busy = new ServerSocket( 9000 ) )
        {
            int port = new URL( start().getProperty( "UrlString" ) ).getPort();
            assertTrue( port > 9000, "port " + port );
            assertEquals( 200, status( "http://localhost:" + port + "/" ) );
        }
    }

    @Test
    void duplicateConnectorIsRefusedUnlessItAutodetects() throws Exception
    {
        ListenerSettings settings = new ListenerSettings();
        settings.addPlainConnector( 8123, "127.0.0.1" );
        settings.addPlainConnector( 8123, "127.0.0.2" );
        // The same port may be used on another address, but the same port and address again is
        // refused; the refused call adds nothing, so the count below is 3.
        assertThrows( IOException.class, () -> settings.addPlainConnector( 8123, "127.0.0.1" ) );
        settings.addPlainConnector( 8123, true, "127.0.0.1" );
        assertEquals( 3, settings.getConnectors().size() );
    }

    @Test
    void busyPortIsAutodetectedOrFails() throws Exception
    {
        int port = freePort();
        try( ServerSocket busy = new ServerSocket( port ) )
        {
            // Without autodetectPort a busy port stops the start with an IOError, which is an
            // Error rather than an exception.
            assertThrows( IOError.class, () -> start( "serverPort", String.valueOf( port ) ) );
            String url = start( "serverPort", String.valueOf( port ), "autodetectPort", "true" ).getProperty( "UrlString" );
            assertNotEquals( port, new URL( url ).getPort() );
            assertEquals( 200, status( url + "/" ) );
        }
    }

    @Test
    void challengeResponses() throws Exception
    {
        int port = freePort();
        start( "serverPort", String.valueOf( port ) );
        // Filling the static map is enough for the servlet to answer the token; a token that is
        // not in the map gives 404.
        AcmeServlet.CHALLENGE_RESPONSES.put( "token1", "answer1".getBytes() );
        assertEquals( "answer1", get( "http://localhost:" + port + "/.well-known/acme-challenge/token1" ) );
        assertEquals( 404, status( "http://localhost:" + port + "/.well-known/acme-challenge/other" ) );
    }

    @Test
    void resetAndRestart() throws Exception
    {
        int port = freePort();
        String url = "http://localhost:" + port + "/";
        start( "serverPort", String.valueOf( port ) );
        String uuid = webConfig().getProperty( "uuid" );
        // A plain restart keeps the same uuid in webconfig.properties.
        plugins.get( 0 ).restart();
        assertEquals( uuid, webConfig().getProperty( "uuid" ) );

        // After reset nothing listens on the port, and the restart that follows writes a new uuid.
        plugins.get( 0 ).reset();
        assertThrows( ConnectException.class, () -> status( url ) );
        plugins.get( 0 ).restart();
        assertEquals( 200, status( url ) );
        assertNotEquals( uuid, webConfig().getProperty( "uuid" ) );
    }

    /**
     * Reads data/webconfig.properties afresh on each call, so values from before and after a
     * restart can be compared.
     */
    private Properties webConfig() throws IOException
    {
        Properties properties = new Properties();
        try( var reader = Files.newBufferedReader( folder.resolve( "data" ).resolve( "webconfig.properties" ) ) )
        {
            properties.load( reader );
        }
        return properties;
    }
}
