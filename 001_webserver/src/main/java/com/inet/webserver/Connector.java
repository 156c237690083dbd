package com.inet.webserver;

import java.net.URL;

import javax.annotation.Nullable;

/**
 * A plain or, with certificate and private key, an SSL listener of the web server.
 */
public class Connector implements ListenerConnector
{
    private int port;

    private final boolean autodetectPort;

    private final String bindAddress;

    private final URL certificate;

    private final URL privateKey;

    /**
     * Create a plain connector.
     *
     * @param port the port
     * @param autodetectPort if true another port is used if the port is not free
     * @param bindAddress the address to bind, or null for all
     */
    public Connector( int port, boolean autodetectPort, @Nullable String bindAddress )
    {
        this( port, autodetectPort, bindAddress, null, null );
    }

    /**
     * Create an SSL connector.
     *
     * @param port the port
     * @param autodetectPort if true another port is used if the port is not free
     * @param bindAddress the address to bind, or null for all
     * @param certificate the URL of the PEM certificate
     * @param privateKey the URL of the PEM private key
     */
    public Connector( int port, boolean autodetectPort, @Nullable String bindAddress, URL certificate, URL privateKey )
    {
        this.port = port;
        this.autodetectPort = autodetectPort;
        this.bindAddress = bindAddress == null || bindAddress.trim().isEmpty() ? null : bindAddress.trim();
        this.certificate = certificate;
        this.privateKey = privateKey;
    }

    @Override
    public int getPort()
    {
        return port;
    }

    /**
     * Set the port that was detected as free.
     *
     * @param port the port
     */
    void setPort( int port )
    {
        this.port = port;
    }

    /**
     * @return true if another port is used if the port is not free
     */
    public boolean isAutodetectPort()
    {
        return autodetectPort;
    }

    @Override
    public String getBindAddress()
    {
        return bindAddress;
    }

    /**
     * @return true for an SSL connector
     */
    public boolean isSsl()
    {
        return certificate != null;
    }

    /**
     * @return the URL of the PEM certificate, or null for a plain connector
     */
    public URL getCertificate()
    {
        return certificate;
    }

    /**
     * @return the URL of the PEM private key, or null for a plain connector
     */
    public URL getPrivateKey()
    {
        return privateKey;
    }

    /**
     * Get the URL of this connector, without a trailing slash.
     *
     * @param local true for a URL that reaches the connector from this machine also if it listens on the wildcard
     *            address, false for the bind address as it is
     * @return the URL
     */
    public String getUrl( boolean local )
    {
        String host = bindAddress;
        if( host == null || local && ( "0.0.0.0".equals( host ) || "::".equals( host ) ) )
        {
            host = "localhost";
        }
        else if( host.indexOf( ':' ) >= 0 )
        {
            host = '[' + host + ']';
        }
        return ( isSsl() ? "https://" : "http://" ) + host + ':' + port;
    }
}
