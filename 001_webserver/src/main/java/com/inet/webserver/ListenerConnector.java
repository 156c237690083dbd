package com.inet.webserver;

/**
 * A listener of the web server: its port and the address it binds to.
 */
public interface ListenerConnector
{
    /**
     * @return the port
     */
    int getPort();

    /**
     * @return the bind address, or null for all addresses
     */
    String getBindAddress();
}
