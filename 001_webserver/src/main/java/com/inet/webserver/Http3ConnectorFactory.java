package com.inet.webserver;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.eclipse.jetty.server.AbstractConnector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Adds an HTTP3 connector beside an SSL connector of the web server.
 */
public interface Http3ConnectorFactory
{
    /**
     * Creates an HTTP3 connector on the port of the listener and adds it to the server.
     *
     * @param server the server
     * @param listenerConnector the SSL listener
     * @param httpConfig the HTTP configuration of the SSL listener
     * @param sslContextFactory the SSL context of the SSL listener
     * @return the added connector, or null if none could be created
     * @throws IOException if the connector could not be created
     */
    @Nullable
    AbstractConnector addHttp3Connector( @Nonnull Server server, @Nonnull ListenerConnector listenerConnector, @Nonnull HttpConfiguration httpConfig,
                                         @Nonnull SslContextFactory.Server sslContextFactory )
            throws IOException;
}
