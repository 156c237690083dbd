/*
 * Tests the start in recovery mode and the mDNS publication of servlets. The recovery tests probe
 * a port and expect the recovery start to fail with an Error only while a server on the same data
 * answers there, unless help center mode is set. The mDNS test starts the plugin by hand and
 * browses the network for the service it must publish.
 */
package com.inet.webserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.inet.http.MDNSServletService;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;


import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Set;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.junit.jupiter.api.Test;

public class RecoveryAndMdnsTest extends PluginTestBase
{
    /** Starts in recovery mode, probing the given port; returns the UrlString. */
    private String startRecovery( int probedPort ) throws Exception
    {
        // The recovery configuration names the listener port to probe, while the recovery start
        // itself gets a separate free serverPort.
        configure( "listener.port", String.valueOf( probedPort ) );
        System.setProperty( "recoveryConfiguration", System.getProperty( "configuration" ) );
        System.setProperty( "recoveryMode", "true" );
        return start( "serverPort", String.valueOf( freePort() ) ).getProperty( "UrlString" );
    }

    @Test
    void recoveryAbortsWhileAServerOnTheSameDataRuns() throws Exception
    {
        int port = freePort();
        start( "serverPort", String.valueOf( port ) );
        // The server started above uses the same data folder and answers on the probed port, so
        // the recovery start must abort with this message.
        Error error = assertThrows( Error.class, () -> startRecovery( port ) );
        assertEquals( "Server is running on http://localhost:" + port + ". Please stop the server first before starting the recovery mananger.", error.getMessage() );

        // With help center mode set, the same probe no longer aborts the recovery start.
        System.setProperty( "helpCenterMode", "true" );
        startRecovery( port );
    }

    @Test
    void recoveryStartsWhenNothingOrAnotherServerAnswers() throws Exception
    {
        // The data folder exists but nothing listens on the probed port, which is the first case
        // where recovery must start.
        Files.createDirectories( folder.resolve( "data" ) );
        startRecovery( freePort() );
        // This server answers with a different X-Server-UID, so it counts as a server on other
        // data, and recovery must start in spite of it.
        HttpServer other = HttpServer.create( new InetSocketAddress( freePort() ), 0 );
        other.createContext( "/", exchange -> {
            exchange.getResponseHeaders().add( "X-Server-UID", "another" );
            exchange.sendResponseHeaders( 200, -1 );
            exchange.close();
        } );
        other.start();
        try
        {
            startRecovery( other.getAddress().getPort() );
        }
        finally
        {
            // stop(0) closes the server without waiting for exchanges still in progress.
            other.stop( 0 );
        }
        // Neither recovery start may write webconfig.properties into the data folder.
        assertFalse( Files.exists( folder.resolve( "data" ).resolve( "webconfig.properties" ) ) );
    }

    @Test
    void servicesArePublished() throws Exception
    {
        int port = freePort();
        Properties properties = new Properties();
        properties.setProperty( "serverPort", String.valueOf( port ) );
        // The manager is built directly rather than through Launcher, so the test itself registers
        // the application description and the one mDNS servlet.
        ServerPluginManager manager = new ServerPluginManager( properties, Set.of() );
        manager.register( ApplicationDescription.class, new ApplicationDescription() );
        manager.register( MDNSServletService.class, new MDNSServletService()
        {
            @Override
            public String getMDNSServiceType()
            {
                return "_webtest._tcp.local.";
            }

            @Override
            public String getPathSpec()
            {
                return "/service";
            }
        } );
        WebServerPlugin plugin = new WebServerPlugin();
        plugins.add( plugin );
        plugin.registerExtension( manager );
        plugin.init( manager );

        try( JmDNS browser = JmDNS.create( InetAddress.getLocalHost() ) )
        {
            // This browses for up to six seconds. Exactly one instance must be found, on the
            // server port, with a url property made from the canonical local host name, the port
            // and the path spec.
            ServiceInfo[] found = browser.list( "_webtest._tcp.local.", 6000 );
            assertEquals( 1, found.length );
            assertEquals( port, found[0].getPort() );
            assertEquals( "http://" + InetAddress.getLocalHost().getCanonicalHostName() + ':' + port + "/service", found[0].getPropertyString( "url" ) );
        }
    }
}
