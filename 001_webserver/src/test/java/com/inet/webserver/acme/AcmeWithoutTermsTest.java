/*
 * Serves a minimal ACME directory from the JDK's built-in HttpServer and checks that AcmeClient
 * reports empty terms of service yet still counts as available.
 */
package com.inet.webserver.acme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

/**
 * An ACME server whose directory names no terms of service; in its own class, as AcmeClient caches the outcome.
 */
public class AcmeWithoutTermsTest
{
    @Test
    void serverWithoutTermsIsAvailable() throws Exception
    {
        // Port 0 lets the system pick a free port, read back below through getAddress; backlog 0
        // takes the system default.
        HttpServer server = HttpServer.create( new InetSocketAddress( "localhost", 0 ), 0 );
        server.createContext( "/dir", exchange -> {
            // The directory holds only newNonce, with no meta entry that could name terms of
            // service.
            byte[] body = "{\"newNonce\": \"http://localhost/nonce\"}".getBytes();
            exchange.getResponseHeaders().add( "Content-Type", "application/json" );
            // The declared length must match the bytes written next.
            exchange.sendResponseHeaders( 200, body.length );
            exchange.getResponseBody().write( body );
            exchange.close();
        } );
        server.start();
        try
        {
            AcmeClient client = new AcmeClient( "http://localhost:" + server.getAddress().getPort() + "/dir" );
            assertEquals( "", client.getTermsOfService() );
            assertTrue( client.isAvailable() );
        }
        finally
        {
            // stop(0) closes at once without waiting for open exchanges.
            server.stop( 0 );
        }
    }
}
