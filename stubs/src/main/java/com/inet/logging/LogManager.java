/* Stand-in for the plugin host, which is not part of this project. */
package com.inet.logging;

public class LogManager
{
    public static Logger getLogger( String name )
    {
        return new Logger( java.util.logging.Logger.getLogger( name ) );
    }
}
