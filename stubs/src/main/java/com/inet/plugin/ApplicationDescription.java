/* Stand-in for the plugin host, which is not part of this project. */
package com.inet.plugin;

public class ApplicationDescription
{
    /** The port the host listens on when nothing else is configured. */
    public int getDefaultPort()
    {
        return 9000;
    }
}
