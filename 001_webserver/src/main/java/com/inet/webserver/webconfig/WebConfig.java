package com.inet.webserver.webconfig;

import java.util.UUID;

/**
 * Where the web server runs: protocol, host and port, with a UUID of this start.
 */
public class WebConfig
{
    private final String protocol;

    private final String host;

    private final int port;

    private final UUID uuid;

    /**
     * @param protocol the protocol
     * @param host the host
     * @param port the port
     * @param uuid the UUID of this start
     */
    public WebConfig( String protocol, String host, int port, UUID uuid )
    {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.uuid = uuid;
    }

    @Override
    public String toString()
    {
        return "protocol=" + protocol + "\nhost=" + host + "\nport=" + port + "\nuuid=" + uuid + '\n';
    }
}
