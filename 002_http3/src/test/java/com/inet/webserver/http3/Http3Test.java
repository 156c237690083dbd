/*
 * Checks that the SSL port is taken over UDP only when the HTTP/3 plugin starts with the web
 * server plugin. With the web server plugin alone a DatagramSocket can still bind that port. After
 * a reset and a start with both plugins, binding fails.
 */
package com.inet.webserver.http3;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.inet.webserver.PluginTestBase;
import com.inet.webserver.WebServerPlugin;

import java.net.BindException;
import java.net.DatagramSocket;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

public class Http3Test extends PluginTestBase
{
    @Test
    void quicListensOnTheSslPortOnlyWithThePlugin() throws Exception
    {
        Path[] pem = certificate( folder );
        int sslPort = freePort();
        configure( "listener.connectionType", "secure", "listener.sslPort", String.valueOf( sslPort ), "listener.sslCertificate", pem[0].toString(),
                   "listener.sslPrivateKey", pem[1].toString() );
        start();
        // Closed at once so that the port is free again for the second start.
        new DatagramSocket( sslPort ).close();
        // Stops the first server before both plugins are started.
        plugins.get( 0 ).reset();

        start( List.of( WebServerPlugin.class.getName(), Http3ServerPlugin.class.getName() ) );
        assertThrows( BindException.class, () -> new DatagramSocket( sslPort ).close() );
    }
}
