/* Stand-in for the plugin host, which is not part of this project. */
package com.inet.mdns;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/** Publishes services through jmdns. */
public class MulticastDNS
{
    private JmDNS jmdns;

    public void publishService( String type, String name, int port, String url ) throws IOException
    {
        if( jmdns == null )
        {
            jmdns = JmDNS.create( InetAddress.getLocalHost() );
        }
        jmdns.registerService( ServiceInfo.create( type, name, port, "url=" + url ) );
    }

    public void close()
    {
        if( jmdns != null )
        {
            try
            {
                jmdns.close();
            }
            catch( IOException e )
            {
                // closing anyway
            }
        }
    }
}
