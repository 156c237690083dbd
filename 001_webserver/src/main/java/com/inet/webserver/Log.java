package com.inet.webserver;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;

/**
 * The logger of the web server.
 */
public class Log
{
    /** The "Webserver" logger */
    public static final Logger LOGGER = LogManager.getLogger( "Webserver" );
}
