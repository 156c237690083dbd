/* Stand-in for the plugin host, which is not part of this project. */
package com.inet.plugin.help;

public class HelpPage
{
    private final String key;

    public HelpPage( String key )
    {
        this.key = key;
    }

    public String getKey()
    {
        return key;
    }
}
