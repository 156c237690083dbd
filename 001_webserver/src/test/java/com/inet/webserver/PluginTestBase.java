/*
 * Base of the web server plugin tests. Each test gets a fresh temporary folder whose data
 * subfolder becomes the persistence folder. A test starts plugins through Launcher with start
 * properties and may first write a configuration file, which is selected through the configuration
 * system property. After each test, the listed plugins are reset and the mode and configuration
 * system properties are cleared. Helpers send HTTP and HTTPS requests, create a self-signed
 * localhost certificate and pick a free port.
 */
package com.inet.webserver;

import com.inet.http.security.TrustAllTrustManager;
import com.inet.plugin.Launcher;
import com.inet.plugin.ServerPlugin;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the plugins through the host stand-in's launcher, as the start command does, each test on its own data.
 */
public abstract class PluginTestBase
{
    @TempDir
    protected Path folder;

    protected final List<ServerPlugin> plugins = new ArrayList<>();

    @BeforeEach
    void useFolder()
    {
        // This runs before each test, so the plugins keep their data in this test's own folder.
        // The property is overwritten rather than cleared for the next test.
        System.setProperty( "persistenceFolder", folder.resolve( "data" ).toString() );
    }

    @AfterEach
    void stopAll()
    {
        // This resets every plugin in the list, including the ones a test adds directly rather
        // than through start.
        plugins.forEach( ServerPlugin::reset );
        for( String key : new String[] { "configuration", "recoveryConfiguration", "recoveryMode", "helpCenterMode", "permissions" } )
        {
            System.clearProperty( key );
        }
    }

    /** Starts the plugins with the start properties given as key, value, ... */
    protected Properties start( List<String> pluginClasses, String... startProperties ) throws Exception
    {
        Properties properties = new Properties();
        // Arguments come in pairs, so start("serverPort", "8080") sets serverPort=8080. An odd
        // count throws ArrayIndexOutOfBoundsException at the last key.
        for( int i = 0; i < startProperties.length; i += 2 )
        {
            properties.setProperty( startProperties[i], startProperties[i + 1] );
        }
        // The started plugins are kept so that stopAll can reset them. The same Properties object
        // is returned, and tests read UrlString from it after the start.
        plugins.addAll( Launcher.start( properties, pluginClasses.toArray( new String[0] ) ) );
        return properties;
    }

    protected Properties start( String... startProperties ) throws Exception
    {
        // By default only the web server plugin is started.
        return start( List.of( WebServerPlugin.class.getName() ), startProperties );
    }

    /** Writes a configuration of key, value, ... and makes it the current one. */
    protected Path configure( String... values ) throws IOException
    {
        Properties properties = new Properties();
        for( int i = 0; i < values.length; i += 2 )
        {
            properties.setProperty( values[i], values[i + 1] );
        }
        // nanoTime makes a separate file name for each call, so a second configure in one test
        // does not overwrite the first file.
        Path file = folder.resolve( "config" + System.nanoTime() + ".properties" );
        try( FileWriter writer = new FileWriter( file.toFile() ) )
        {
            properties.store( writer, null );
        }
        // The configuration file is chosen by path through this property, which stopAll clears.
        System.setProperty( "configuration", file.toString() );
        return file;
    }

    /** The response body of a GET, or an IOException for an error status. */
    protected static String get( String url ) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection)new URL( url ).openConnection();
        // getInputStream throws an IOException for an error status of 400 or above, so the caller
        // gets an exception instead of a body.
        try( InputStream in = connection.getInputStream() )
        {
            return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
        }
    }

    protected static int status( String url ) throws IOException
    {
        // Unlike get, an error status comes back as a number. Only a failed connection throws, for
        // example a ConnectException when nothing listens.
        return ((HttpURLConnection)new URL( url ).openConnection()).getResponseCode();
    }

    /** Makes a self-signed certificate for localhost with openssl in the folder; returns the certificate and the PKCS#8 key. */
    protected static Path[] certificate( Path folder ) throws Exception
    {
        Path cert = folder.resolve( "cert.pem" );
        Path key = folder.resolve( "key.pem" );
        Process openssl = new ProcessBuilder( "openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-subj", "/CN=localhost", "-addext",
                                              "subjectAltName=DNS:localhost,IP:127.0.0.1", "-keyout", key.toString(), "-out", cert.toString() ).start();
        // waitFor blocks until openssl exits, and a non-zero exit code fails the test.
        if( openssl.waitFor() != 0 )
        {
            throw new IOException( "openssl failed" );
        }
        return new Path[] { cert, key };
    }

    /** An HTTPS connection that trusts every certificate, opened. */
    protected static HttpsURLConnection https( String url ) throws IOException
    {
        HttpsURLConnection connection = (HttpsURLConnection)new URL( url ).openConnection();
        // The self-signed test certificate must be accepted, so every certificate is trusted on
        // this connection.
        TrustAllTrustManager.trustAllCerticates( connection, false );
        connection.connect();
        return connection;
    }

    protected static int freePort() throws IOException
    {
        // Port 0 lets the system choose a free port. The socket is closed before returning, so the
        // port is only likely to still be free when the test binds it.
        try( ServerSocket socket = new ServerSocket( 0 ) )
        {
            return socket.getLocalPort();
        }
    }
}
