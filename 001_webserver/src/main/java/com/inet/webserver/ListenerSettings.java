package com.inet.webserver;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.lib.util.IOFunctions;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.webserver.acme.AcmeClient;
import com.inet.webserver.structure.SslConfigKeys;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import javax.annotation.Nullable;

/**
 * The configuration of the listener. In fact, the class is a data container for all parameters that are needed to
 * create a Connector.
 */
@InternalApi
public class ListenerSettings
{

    /** Connection type plain */
    public static final String CONNECTIONTYPE_PLAIN = "plain";

    /** Connection type plain and secure */
    public static final String CONNECTIONTYPE_PLAIN_AND_SECURE = "plain_and_secure";

    /** Connection type secure */
    public static final String CONNECTIONTYPE_SECURE = "secure";

    /**
     * Filled in the order connectors are added; a port and bind address pair is rejected if it is
     * already present, unless the new connector autodetects its port.
     */
    private ArrayList<Connector> connectors = new ArrayList<>();

    /**
     * Create a settings object without a configuration.
     */
    public ListenerSettings()
    {
        // No configuration is read, so the connector list starts empty.
        this(false, false, null);
    }

    /**
     * Create a settings object that is optionally filled by the current configuration.
     *
     * @param loadFromConfiguration if true the connectors of the current configuration are added.
     * @param autodetectPort if true the port gets autodetected if free port is needed.
     * @param bindAddresses the addresses used for binding as comma or semicolon separated list
     */
    public ListenerSettings( boolean loadFromConfiguration, boolean autodetectPort, @Nullable String bindAddresses )
    {
        if( loadFromConfiguration )
        {
            applyConfiguration( ConfigurationManager.getInstance().getCurrent(), autodetectPort, bindAddresses );
        }
    }

    /**
     * Create a settings based on a configuration.
     *
     * @param config current configuration
     */
    public ListenerSettings( Configuration config )
    {
        // A null configuration leaves the connector list empty.
        applyConfiguration( config, false, null );
    }

    /**
     * Set the current configuration to these settings.
     *
     * @param config current configuration
     * @param autodetectPort if true the port gets autodetected if free port is needed.
     * @param bindAddress the addresses used for binding as comma or semicolon separated list
     */
    private void applyConfiguration( Configuration config, boolean autodetectPort, String bindAddress )
    {
        if( config == null )
        {
            return;
        }
        String connType = config.get( ConfigKey.LISTENER_CONNECTION_TYPE.getKey(), ConfigKey.LISTENER_CONNECTION_TYPE.getDefault() );
        int port = getPlainPort( config );
        int sslport = getSslPort( config );
        // An explicit bind address list overrides the configured one; an empty value from either
        // source becomes null.
        if( bindAddress == null )
        {
            bindAddress = config.get( ConfigKey.LISTENER_BIND_ADDRESS.getKey() );
        }
        if(bindAddress != null && bindAddress.isEmpty() ) {
            bindAddress = null;
        }

        // A failed plain connector is only logged, so the secure connector below is still tried.
        if( ListenerSettings.CONNECTIONTYPE_PLAIN.equals( connType )
                || ListenerSettings.CONNECTIONTYPE_PLAIN_AND_SECURE.equals( connType ) )
        {
            try
            {
                addPlainConnector( port, shouldAutodetectPort( autodetectPort, config, false ), bindAddress );
            }
            catch( IOException ioe )
            {
                Log.LOGGER.error( "Could not create plain connector." );
                Log.LOGGER.error( ioe );
            }
        }
        if( ListenerSettings.CONNECTIONTYPE_SECURE.equals( connType )
                || ListenerSettings.CONNECTIONTYPE_PLAIN_AND_SECURE.equals( connType ) )
        {
            String certFile;
            String keyFile;
            // An unknown certificate source leaves both paths null, so no SSL connector is created
            // and nothing is logged.
            switch( config.get( SslConfigKeys.CERTIFICATE_SOURCE.getKey(), SslConfigKeys.CERTIFICATE_SOURCE.getDefault() ) )
            {
                case "fix" :
                    certFile = config.get( ConfigKey.LISTENER_SSL_CERTIFICATE.getKey() );
                    keyFile = config.get( ConfigKey.LISTENER_SSL_PRIVATEKEY.getKey() );
                    break;
                case "letsencrypt" :
                    certFile = AcmeClient.getCertificatePath();
                    keyFile = AcmeClient.getPrivateKeyPath();
                    break;
                default :
                    certFile = null;
                    keyFile = null;
                    break;
            }
            URL cert = null;
            URL key = null;
            try
            {
                // An empty path is skipped like a missing one; only an unreadable path is logged.
                if( certFile != null && certFile.length() > 0 )
                {
                    cert = IOFunctions.getFileURL( certFile );
                }
            }
            catch( IOException e )
            {
                Log.LOGGER.error( "Could not open ssl certificate at '" + certFile + "'" );
                Log.LOGGER.error( e );
            }
            try
            {
                if( keyFile != null && keyFile.length() > 0 )
                {
                    key = IOFunctions.getFileURL( keyFile );
                }
            }
            catch( IOException e )
            {
                Log.LOGGER.error( "Could not open ssl private key at '" + keyFile + "'" );
                Log.LOGGER.error( e );
            }
            try
            {
                // The SSL connector needs both the certificate and the key; if either is missing,
                // plain-only operation continues.
                if( cert != null && key != null )
                {
                    addSSLConnector( sslport, shouldAutodetectPort( autodetectPort, config, true ), bindAddress, cert, key );
                }
            }
            catch( IOException ioe )
            {
                Log.LOGGER.error( "Could not create ssl connector." );
                Log.LOGGER.error( ioe );
            }
        }
    }

    /**
     * Get the connectors for this configuration.
     *
     * @return the list of connectors.
     */
    ArrayList<Connector> getConnectors()
    {
        // This is the internal list itself, so changes made by the caller affect these settings.
        return connectors;
    }

    /**
     * Add a plain connector for a port.
     *
     * @param port the port
     * @throws IOException if the connection could not be created
     */
    public void addPlainConnector( int port ) throws IOException
    {
        addPlainConnector( port, false, null );
    }

    /**
     * Add a plain connector for a port.
     *
     * @param port the port
     * @param bindAddresses the addresses used for binding as comma or semicolon separated list
     * @throws IOException if the connection could not be created
     */
    public void addPlainConnector( int port, @Nullable String bindAddresses ) throws IOException
    {
        addPlainConnector( port, false, bindAddresses );
    }

    /**
     * Add a plain connector for a port.
     *
     * @param port the port
     * @param autodetectPort if true a port is autodetected if the port is not free
     * @throws IOException if the connection could not be created
     */
    public void addPlainConnector( int port, boolean autodetectPort ) throws IOException
    {
        addPlainConnector( port, autodetectPort, null );
    }

    /**
     * Add a plain connector for a port.
     *
     * @param port the port
     * @param autodetectPort if true a port is autodetected if the port is not free
     * @param bindAddresses the addresses used for binding as comma or semicolon separated list
     * @throws IOException if the connection could not be created
     */
    public void addPlainConnector( int port, boolean autodetectPort, @Nullable String bindAddresses ) throws IOException
    {
        // Port 0 means the configured plain port, or its default if the configured value is
        // missing or invalid.
        if( port == 0 )
        {
            port = getPlainPort( ConfigurationManager.getInstance().getCurrent() );
        }
        for( String bindAddress : bindAddresses == null ? new String[] { null } : bindAddresses.split( "[,;]" ) )
        {
            Connector connector = new Connector( port, autodetectPort, bindAddress );
            verifyNotDuplicate( connector );
            connectors.add( connector );
        }
    }

    /**
     * Add a ssl connector.
     *
     * @param port the port
     * @param autodetectPort if true a port is autodetected if the port is not free
     * @param bindAddresses the addresses used for binding as comma or semicolon separated list
     * @param certificate the URL of the certificate
     * @param privateKey the URL of the private key
     * @throws IOException if the connection could not be created
     */
    public void addSSLConnector( int port, boolean autodetectPort, @Nullable String bindAddresses, URL certificate, URL privateKey )
            throws IOException
    {
        // Port 0 means the configured SSL port, or the default derived from the plain port.
        if( port == 0 )
        {
            port = getSslPort( ConfigurationManager.getInstance().getCurrent() );
        }
        for( String bindAddress : bindAddresses == null ? new String[] { null } : bindAddresses.split( "[,;]" ) )
        {
            Connector connector = new Connector( port, autodetectPort, bindAddress, certificate, privateKey );
            verifyNotDuplicate( connector );
            connectors.add( connector );
        }
    }

    /**
     * Throws if a connector with the same port and bind address was already added, unless the port is autodetected.
     *
     * @param connector the new connector
     * @throws IOException if a duplicate exists
     */
    private void verifyNotDuplicate( Connector connector ) throws IOException
    {
        for( Connector listener : connectors )
        {
            // Only the new connector's autodetect flag exempts it; existing connectors that
            // autodetect are still compared by their port.
            if( !connector.isAutodetectPort() && connector.getPort() == listener.getPort() )
            {
                if( connector.getBindAddress() == null ? listener.getBindAddress() == null : connector.getBindAddress().equals( listener.getBindAddress() ) )
                {
                    throw new IOException( "A connector with the port '" + connector.getPort()
                            + "' was already added for bindAddress '" + connector.getBindAddress() + "'." );
                }
            }
        }
    }

    /**
     * Get the current non ssl port.
     *
     * @param config configuration
     * @return port
     */
    public static int getPlainPort( Configuration config )
    {
        return getPort( false, config );
    }

    /**
     * Get the current ssl port.
     *
     * @param config configuration
     * @return port
     */
    public static int getSslPort( Configuration config )
    {
        return getPort( true, config );
    }

    /**
     * Get the current port.
     *
     * @param ssl true=ssl port, false=non ssl port
     * @param config configuration
     * @return port
     */
    public static int getPort( boolean ssl, Configuration config )
    {
        String port = config.get( ( ssl ? ConfigKey.LISTENER_SSL_PORT : ConfigKey.LISTENER_PORT ).getKey() );
        try
        {
            int i = Integer.parseInt( port );
            // Only 1 to 65535 is accepted; 0, negative, missing or non-numeric values fall through
            // to the default.
            if( i > 0 && i <= 65535 )
            {
                return i;
            }
        }
        catch( Exception e )
        {
            // invalid or missing port, the default is used
        }
        // The plain default comes from the application description.
        int defaultPort = ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class ).getDefaultPort();
        if( ssl )
        {
            // The SSL default keeps the thousands of the plain port and adds 443: plain 9000 gives
            // 9443, 8080 gives 8443, 80 gives 443.
            defaultPort = ( getPort( false, config ) / 1000 * 1000 ) + 443;
        }
        return defaultPort;
    }

    /**
     * Autodetection is forced if the configured port is missing or invalid.
     */
    private static boolean shouldAutodetectPort( boolean autodetectPort, Configuration configuration, boolean ssl )
    {
        // A missing or out-of-range configured port forces autodetection; the caller's flag only
        // counts when the configured port is valid.
        String port = configuration.get( ( ssl ? ConfigKey.LISTENER_SSL_PORT : ConfigKey.LISTENER_PORT ).getKey() );
        try
        {
            int i = Integer.parseInt( port );
            if( i <= 0 || i > 65535 )
            {
                return true;
            }
        }
        catch( Exception e )
        {
            return true;
        }
        return autodetectPort;
    }

}
