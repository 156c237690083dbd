/*
 * Builds a Jetty QUIC connector that serves HTTP/3 through the native quiche library, attaches it
 * to the given server and returns it. It returns null instead if the quiche classes cannot be
 * loaded. First it switches the thread's context class loader to the plugin's loader and forces
 * the quiche classes to initialize, recording any failure as this plugin's load error. Then it
 * prepares a PEM work directory under the user's home, builds a QUIC configuration with HTTP/3
 * settings, and wraps the given HTTP configuration in an HTTP/3 connection factory. Finally it
 * copies the port and any non-empty bind address from the listener.
 */
package com.inet.webserver.http3;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.ServerPluginManager;
import com.inet.webserver.Http3ConnectorFactory;
import com.inet.webserver.ListenerConnector;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.eclipse.jetty.http3.server.HTTP3ServerConnectionFactory;
import org.eclipse.jetty.http3.server.HTTP3ServerQuicConfiguration;
import org.eclipse.jetty.quic.quiche.Quiche;
import org.eclipse.jetty.quic.quiche.QuicheConnection;
import org.eclipse.jetty.quic.quiche.server.QuicheServerConnector;
import org.eclipse.jetty.quic.quiche.server.QuicheServerQuicConfiguration;
import org.eclipse.jetty.server.AbstractConnector;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Create HTTP3 {@link AbstractConnector} which is used by jetty.
 */
public class QuicheHttp3ConnectorFactory implements Http3ConnectorFactory
{
    private static final Logger logger = LogManager.getLogger( "Webserver" );

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public AbstractConnector addHttp3Connector( @Nonnull Server server, @Nonnull ListenerConnector listenerConnector, @Nonnull HttpConfiguration httpConfig, @Nonnull SslContextFactory.Server sslContextFactory ) throws IOException
    {
        // Uses the plugin's own loader, because the Jetty QUIC and JNA classes come from jars
        // bundled with the plugin. Library code that resolves classes through the context loader
        // can therefore find them.
        ClassLoader classLoader = getClass().getClassLoader();
        Thread.currentThread().setContextClassLoader( classLoader );
        try
        {
            // Passing true runs the static initializers now. A native library that cannot be
            // linked then fails here, not later while the connector starts. Catching Throwable
            // also covers Errors, not only exceptions.
            Class.forName( QuicheConnection.class.getName(), true, classLoader );
            Class.forName( Quiche.class.getName(), true, classLoader );
        }
        catch( Throwable e )
        {
            // On failure the server is left unchanged and the caller gets null instead of a
            // connector.
            ServerPluginManager.getInstance().setPluginLoadError( Http3ServerPlugin.PLUGIN_ID, e );
            logger.error( e );
            // failure to create a QuicheConnector
            return null;
        }

        // The work directory is <user.home>/.ssh/inet. The quiche configuration is given it as the
        // directory for its PEM files.
        Path pemWorkDirectory = Path.of( System.getProperty( "user.home" ), ".ssh", "inet" );
        // Does nothing if the directory already exists. An IOException here propagates to the
        // caller before any connector is built.
        Files.createDirectories( pemWorkDirectory );

        // configure applies the HTTP3 settings to the configuration passed in and returns it.
        QuicheServerQuicConfiguration http3Configuration = HTTP3ServerQuicConfiguration.configure( new QuicheServerQuicConfiguration( pemWorkDirectory ) );
        // HTTP/3 requests share the HttpConfiguration the caller passed in.
        ConnectionFactory http3 = new HTTP3ServerConnectionFactory( httpConfig );


        // The SSL context factory supplies the TLS certificate that QUIC requires.
        QuicheServerConnector result = new QuicheServerConnector( server, sslContextFactory, http3Configuration, http3 );
        result.setPort( listenerConnector.getPort() );
        String bindAddress = listenerConnector.getBindAddress();
        // A null or empty bind address leaves the connector's host at Jetty's default.
        if( bindAddress != null && bindAddress.length() > 0 )
        {
            result.setHost( bindAddress );
        }
        // The connector is registered on the server here, so the returned object is already among
        // the server's connectors.
        server.addConnector( result );

        return result;
    }

}
