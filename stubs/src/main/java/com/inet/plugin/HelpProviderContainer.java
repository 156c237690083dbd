/* Stand-in for the plugin host, which is not part of this project. */
package com.inet.plugin;

import com.inet.plugin.help.HelpProviderImpl;

import java.util.HashMap;
import java.util.Map;

public class HelpProviderContainer
{
    private final Map<String, HelpProviderImpl> providers = new HashMap<>();

    public void add( HelpProviderImpl provider, String... parents )
    {
        providers.put( provider.getName(), provider );
    }

    public HelpProviderImpl get( String name )
    {
        return providers.get( name );
    }
}
