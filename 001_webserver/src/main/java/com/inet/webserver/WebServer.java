package com.inet.webserver;

import com.inet.http.PluginServlet;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.eclipse.jetty.ee8.servlet.FilterHolder;
import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * The Jetty server with one listener per connector of the settings, serving the registered plugin servlets and
 * filters.
 */
public class WebServer
{
    /** The password of the in-memory key store; the key never leaves the process. */
    private static final String KEY_PASSWORD = "webserver";

    private final Server server = new Server();

    private final List<SslContextFactory.Server> sslContextFactories = new ArrayList<>();

    private final String baseUrl;

    /**
     * Creates and starts the server.
     *
     * @param settings the connectors
     * @throws IOException if the server could not be started
     */
    public WebServer( ListenerSettings settings ) throws IOException
    {
        ServerPluginManager manager = ServerPluginManager.getInstance();
        HttpConfiguration httpConfig = new HttpConfiguration();
        List<Connector> connectors = settings.getConnectors();
        for( Connector connector : connectors )
        {
            if( connector.isAutodetectPort() )
            {
                connector.setPort( findFreePort( connector ) );
            }
            ServerConnector serverConnector;
            if( connector.isSsl() )
            {
                SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
                sslContextFactory.setKeyStore( loadKeyStore( connector.getCertificate(), connector.getPrivateKey() ) );
                sslContextFactory.setKeyStorePassword( KEY_PASSWORD );
                sslContextFactories.add( sslContextFactory );
                HttpConfiguration httpsConfig = new HttpConfiguration( httpConfig );
                // the certificate's names need not match the host name a client uses
                httpsConfig.addCustomizer( new SecureRequestCustomizer( false ) );
                serverConnector = new ServerConnector( server, sslContextFactory, new HttpConnectionFactory( httpsConfig ) );
                for( Http3ConnectorFactory factory : manager.get( Http3ConnectorFactory.class ) )
                {
                    factory.addHttp3Connector( server, connector, httpsConfig, sslContextFactory );
                }
            }
            else
            {
                serverConnector = new ServerConnector( server, new HttpConnectionFactory( httpConfig ) );
            }
            serverConnector.setPort( connector.getPort() );
            serverConnector.setHost( connector.getBindAddress() );
            server.addConnector( serverConnector );
        }

        ServletContextHandler context = new ServletContextHandler();
        for( PluginServlet servlet : manager.get( PluginServlet.class ) )
        {
            context.addServlet( new ServletHolder( servlet ), servlet.getPathSpec() );
        }
        for( Filter filter : manager.get( Filter.class ) )
        {
            context.addFilter( new FilterHolder( filter ), "/*", EnumSet.of( DispatcherType.REQUEST ) );
        }
        server.setHandler( context );
        try
        {
            server.start();
        }
        catch( Exception ex )
        {
            stop();
            throw ex instanceof IOException ? (IOException)ex : new IOException( ex );
        }
        baseUrl = connectors.isEmpty() ? "" : connectors.get( 0 ).getUrl( true );
        WebServerSetup.setServer( this );
        Log.LOGGER.info( "Web server started on " + baseUrl );
    }

    /**
     * The port of the connector if it is free, else the next free port above it.
     */
    private static int findFreePort( Connector connector ) throws IOException
    {
        for( int port = connector.getPort(); port <= 65535; port++ )
        {
            try( ServerSocket socket = new ServerSocket() )
            {
                String host = connector.getBindAddress();
                socket.bind( host == null ? new InetSocketAddress( port ) : new InetSocketAddress( host, port ) );
                return port;
            }
            catch( IOException ex )
            {
                // busy, try the next
            }
        }
        throw new IOException( "No free port from " + connector.getPort() );
    }

    /**
     * Loads a PEM certificate with its chain and the PEM private key, either a key pair or a PKCS#8 key, into a key
     * store.
     */
    private static KeyStore loadKeyStore( URL certificate, URL privateKey ) throws IOException
    {
        try( InputStream in = certificate.openStream();
                        PEMParser parser = new PEMParser( new InputStreamReader( privateKey.openStream(), StandardCharsets.US_ASCII ) ) )
        {
            Certificate[] chain = CertificateFactory.getInstance( "X.509" ).generateCertificates( in ).toArray( new Certificate[0] );
            Object pem = parser.readObject();
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            PrivateKey key = pem instanceof PEMKeyPair ? converter.getKeyPair( (PEMKeyPair)pem ).getPrivate() : converter.getPrivateKey( (PrivateKeyInfo)pem );
            KeyStore keyStore = KeyStore.getInstance( "PKCS12" );
            keyStore.load( null, null );
            keyStore.setKeyEntry( "webserver", key, KEY_PASSWORD.toCharArray(), chain );
            return keyStore;
        }
        catch( GeneralSecurityException ex )
        {
            throw new IOException( "Could not load the certificate " + certificate + " and the key " + privateKey, ex );
        }
    }

    /**
     * Installs another certificate and key in the running SSL connectors.
     *
     * @param config the certificate and key
     * @throws IOException if they could not be loaded
     */
    void setSslCertificate( SslCertificateConfig config ) throws IOException
    {
        KeyStore keyStore = loadKeyStore( config.getCertificate(), config.getPrivateKey() );
        for( SslContextFactory.Server sslContextFactory : sslContextFactories )
        {
            try
            {
                sslContextFactory.reload( factory -> factory.setKeyStore( keyStore ) );
            }
            catch( Exception ex )
            {
                throw new IOException( ex );
            }
        }
    }

    /**
     * Get the URL of the first connector.
     *
     * @return the URL without a trailing slash, or an empty string if there is no connector
     */
    public String getBaseUrl()
    {
        return baseUrl;
    }

    /**
     * Stops the server and frees its ports.
     */
    public void stop()
    {
        WebServerSetup.setServer( null );
        try
        {
            server.stop();
        }
        catch( Exception ex )
        {
            Log.LOGGER.error( ex );
        }
    }
}
