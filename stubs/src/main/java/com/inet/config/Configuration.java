/* Stand-in for the plugin host, which is not part of this project. */
package com.inet.config;

import java.util.Properties;

/** A configuration: a properties file. */
public class Configuration
{
    private final Properties values;

    public Configuration( Properties values )
    {
        this.values = values;
    }

    public String get( String key )
    {
        return values.getProperty( key );
    }

    public String get( String key, String defaultValue )
    {
        return values.getProperty( key, defaultValue );
    }
}
