/* Stand-in for the plugin host, which is not part of this project. */
package com.inet.logging;

import java.util.logging.Level;

/** Logs messages and throwables through java.util.logging. */
public class Logger
{
    private final java.util.logging.Logger logger;

    Logger( java.util.logging.Logger logger )
    {
        this.logger = logger;
    }

    private void log( Level level, Object message )
    {
        if( message instanceof Throwable )
        {
            logger.log( level, message.toString(), (Throwable)message );
        }
        else
        {
            logger.log( level, String.valueOf( message ) );
        }
    }

    public void debug( Object message )
    {
        log( Level.FINE, message );
    }

    public void info( Object message )
    {
        log( Level.INFO, message );
    }

    public void warn( Object message )
    {
        log( Level.WARNING, message );
    }

    public void error( Object message )
    {
        log( Level.SEVERE, message );
    }

    public void fatal( Object message )
    {
        log( Level.SEVERE, message );
    }
}
