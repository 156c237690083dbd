/*
 * Starts and stops the embedded web server of a standalone installation and registers its help
 * pages, configuration structure, ACME servlet, request filters and, when the task planner plugin
 * is loaded, its job factories. During init the listener settings come either from a serverPort
 * start property or from the current configuration; the server is then started, its base URL is
 * written to the web config file and to the start properties, and the URL is published over
 * multicast DNS. The server and mDNS fields are shared by init, reset and restart: reset clears
 * them, and restart only starts again once server is null.
 */
package com.inet.webserver;

import com.inet.config.ConfigurationManager;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.http.MDNSServletService;
import com.inet.http.PluginServlet;
import com.inet.http.security.TrustAllTrustManager;
import com.inet.mdns.MulticastDNS;
import com.inet.permissions.Permission;
import com.inet.persistence.RecoveryEnabledPersistence;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.webserver.acme.AcmeServlet;
import com.inet.webserver.acme.taskplanner.AcmeJobFactory;
import com.inet.webserver.structure.SslConfigKeys;
import com.inet.webserver.structure.WebServerConfigStructure;
import com.inet.webserver.taskplanner.TaskPlannerJobFactory;
import com.inet.webserver.webconfig.WebConfig;
import com.inet.webserver.webconfig.WebConfigFileManager;

import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;

import javax.servlet.Filter;

@PluginInfo( //
        id = "webserver", //
        description = "This is the webserver for standalone installation. This plugin can not used together with third party webserver implementations like Tomcat, JBoss etc.", //
        description_de = "Dies ist der Webserver für eine Standalone-Installation. Dieses Plugin kann nicht zusammen mit Webserver-Implementierungen von Drittanbietern wie Tomcat, JBoss usw. verwendet werden.", //
        internal = "jetty-http.jar;jetty-client.jar;jetty-io.jar;jetty-security.jar;jetty-server.jar;jetty-servlet.jar;jetty-servlets.jar;jetty-util.jar;javax.websocket-api.jar;javax-websocket-server-impl.jar;javax-websocket-client-impl.jar;websocket-api.jar;websocket-client.jar;websocket-common.jar;websocket-server.jar;websocket-servlet.jar;acme4j-client.jar;jose4j.jar;bcprov-jdk15on.jar;bcpkix-jdk15on.jar", //
        group = "system", //
        flags = "core", //
        version = "4.1", //
        packages = "org.eclipse.jetty.websocket;com.inet.webserver", //
        optionalDependencies = "remotegui;taskplanner" //
)
/**
 * This is the webserver for standalone installation. This plugin can not used together with third party webserver implementations like Tomcat, JBoss etc.
 */
public class WebServerPlugin implements ServerPlugin
{
    /**
     * Set by init and cleared by reset; restart uses null here to decide whether a new start is
     * needed.
     */
    private WebServer server;

    /**
     * Created only when at least one MDNSServletService is registered, so it may stay null after a
     * successful init.
     */
    private MulticastDNS multicastDns;

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public void registerHelp( HelpProviderContainer help )
    {
        help.add( new ConfigHelpProvider( "configuration", 9910, Permission.CONFIGURATION )
        {
        }, "configuration" );
        // Task planner help hides the ACME job page unless the ACME job factory can be found and
        // reports itself available.
        help.add( new HelpProviderImpl( "taskplanner", 9130, Permission.valueOfExistingOrCreate( "taskplanner" ) )
        {
            @Override
            public boolean isVisible( HelpPage searchPage )
            {
                if( !super.isVisible( searchPage ) )
                {
                    return false;
                }
                if( "taskplanner.job.acme".equals( searchPage.getKey() ) )
                {
                    try
                    {
                        JobFactory factory = ServerPluginManager.getInstance().getSingleInstanceByName( JobFactory.class,
                                                                                                        "job.acme", false );
                        // If the lookup throws IllegalStateException, the catch below hides the
                        // page instead of failing the help view.
                        return factory.isAvailable();
                    }
                    catch( IllegalStateException ex )
                    {
                        return false;
                    }
                }
                return true;
            }
        }, "configuration", "taskplanner" );
    }

    @Override
    public void registerExtension( ServerPluginManager manager )
    {
        manager.register( ConfigStructureProvider.class, new WebServerConfigStructure() );
        manager.register( PluginServlet.class, new AcmeServlet() );
        manager.register( Filter.class, new AccessFilter() );
        manager.register( Filter.class, new RequestFilter() );
        // The task planner is only an optional dependency, so the job factories are registered
        // just when that plugin is present.
        if( manager.isPluginLoaded( "taskplanner" ) )
        {
            manager.register( JobFactory.class, new AcmeJobFactory() );
            manager.register( JobFactory.class, new TaskPlannerJobFactory() );
        }
    }

    @Override
    public void init( ServerPluginManager manager )
    {
        try
        {
            // ensures the SSL config keys are initialized
            new SslConfigKeys();
            Properties properties = manager.getStartProperties();

            boolean autodetectPort = Boolean.parseBoolean( properties.getProperty( "autodetectPort", "false" ) );
            String bindAddress = properties.getProperty( "bindAddress" );
            // A positive serverPort overrides the configuration: with serverPort=9000 and
            // bindAddress "a;b", exactly two plain connectors on port 9000 are added and no
            // configured connector. Zero, a negative value or a missing property loads the
            // configured connectors instead.
            int port = Integer.parseInt( properties.getProperty( "serverPort", "0" ) );
            boolean useConfiguration = port <= 0;
            ListenerSettings settings = new ListenerSettings( useConfiguration, autodetectPort, bindAddress );
            if( !useConfiguration )
            {
                settings.addPlainConnector( port, autodetectPort, bindAddress );
            }
            // In recovery mode each connector of the recovery configuration is probed; if a server
            // answers with the same X-Server-UID as this persistence, the same server is already
            // running and startup is aborted.
            if( ConfigurationManager.isRecoveryMode() && !ConfigurationManager.isHelpCenterMode() )
            {
                ListenerSettings recoverySettings =
                        new ListenerSettings( ConfigurationManager.getInstance().get( ConfigurationManager.getRecoveryConfiguration() ) );
                for( Connector c : recoverySettings.getConnectors() )
                {
                    URL url = new URL( c.getUrl( true ) );
                    URLConnection urlc = url.openConnection();
                    // Five second limits keep a silent port from blocking startup; a timeout ends
                    // up in the IOException catch like a refused connection.
                    urlc.setConnectTimeout( 5000 );
                    urlc.setReadTimeout( 5000 );
                    // Certificate checks are switched off for this probe so that an SSL connector
                    // with a certificate that would not validate can still be reached.
                    TrustAllTrustManager.trustAllCerticates( urlc, false );
                    try( InputStream in = urlc.getInputStream() )
                    {
                        if( Objects.equals( urlc.getHeaderField( "X-Server-UID" ),
                                            RecoveryEnabledPersistence.getInstance().getUID() ) )
                        {
                            // An Error is not caught by the IOException handler below or the outer
                            // one, so it leaves init and stops the start.
                            throw new Error(
                                    "Server is running on " + url + ". Please stop the server first before starting the recovery mananger." );
                        }
                    }
                    catch( IOException e )
                    {
                        // there is no running server. It is ok to start the server in recovery mode.
                    }
                }
            }
            // The web server is built from the collected listener settings; its base URL is used
            // for the web config file, the start properties and mDNS.
            server = new WebServer( settings );
            String baseUrl = server.getBaseUrl();
            // The web config file is not written in recovery mode.
            if( !ConfigurationManager.isRecoveryMode() )
            {
                saveWebConfig( baseUrl );
            }
            properties.setProperty( "UrlString", baseUrl );

            try
            {
                List<MDNSServletService> mdnsServices = manager.get( MDNSServletService.class );
                if( !mdnsServices.isEmpty() )
                {
                    int localHostIndex = baseUrl.indexOf( "localhost" );
                    if( localHostIndex != -1 )
                    {
                        String hostName = InetAddress.getLocalHost().getCanonicalHostName();
                        baseUrl = baseUrl.substring( 0, localHostIndex ) + hostName + baseUrl.substring( localHostIndex + 9 );
                    }
                    multicastDns = new MulticastDNS();
                    // One random identifier per start, e.g. "n1a2b3c", is shared by every
                    // published service and prefixed to each service type to form the instance
                    // name.
                    String serviceUID = "n" + Long.toHexString( new Random().nextLong() );
                    for( MDNSServletService service : mdnsServices )
                    {
                        String serviceType = service.getMDNSServiceType();
                        multicastDns.publishService( serviceType, serviceUID + '.' + serviceType, new URL( baseUrl ).getPort(),
                                                     baseUrl + service.getPathSpec() );
                    }
                }
            }
            catch( Throwable ex )
            {
                // publishing of the services failed
                Log.LOGGER.warn( ex );
            }
        }
        catch( IOException ex )
        {
            // also printed to the console
            Log.LOGGER.fatal( ex );
            ex.printStackTrace();
            throw new IOError( ex );
        }
    }

    @Override
    public void reset()
    {
        // Stops the server and closes mDNS, nulling both fields so a later restart runs init
        // again.
        if( server != null )
        {
            server.stop();
            server = null;
        }
        if( multicastDns != null )
        {
            multicastDns.close();
            multicastDns = null;
        }
    }

    @Override
    public void restart()
    {
        // Does nothing while a server is running; reset must have been called first.
        if( server == null )
        {
            init( ServerPluginManager.getInstance() );
        }
    }

    private static void saveWebConfig( String baseUrl )
    {
        try
        {
            // A new random UUID is generated on every call, so each start writes a fresh identity
            // together with protocol, host and port of the base URL.
            UUID uuid = UUID.randomUUID();

            URL url = new URL( baseUrl );
            WebConfig webConfig = new WebConfig( url.getProtocol(), url.getHost(), url.getPort(), uuid );
            WebConfigFileManager manager = new WebConfigFileManager();
            manager.write( webConfig );
        }
        catch( IOException | SecurityException e )
        {
            // Write failures are only logged; server startup continues without the web config
            // file.
            Log.LOGGER.error( e );
        }
    }

}
