/* Stand-in for the plugin host, which is not part of this project. */
package com.inet.config;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The configurations are properties files. The system properties name them: "configuration" the current one,
 * "recoveryConfiguration" the one recovery mode probes; "recoveryMode" and "helpCenterMode" set those modes. A
 * configuration without a file is empty.
 */
public class ConfigurationManager
{
    private static final ConfigurationManager INSTANCE = new ConfigurationManager();

    public static ConfigurationManager getInstance()
    {
        return INSTANCE;
    }

    public Configuration getCurrent()
    {
        return get( System.getProperty( "configuration" ) );
    }

    /**
     * @param file the path of the properties file, or null
     * @return the configuration of that file
     */
    public Configuration get( String file )
    {
        Properties values = new Properties();
        if( file != null )
        {
            try( Reader reader = new FileReader( file ) )
            {
                values.load( reader );
            }
            catch( IOException e )
            {
                throw new UncheckedIOException( e );
            }
        }
        return new Configuration( values );
    }

    public static String getRecoveryConfiguration()
    {
        return System.getProperty( "recoveryConfiguration" );
    }

    public static boolean isRecoveryMode()
    {
        return Boolean.getBoolean( "recoveryMode" );
    }

    public static boolean isHelpCenterMode()
    {
        return Boolean.getBoolean( "helpCenterMode" );
    }
}
